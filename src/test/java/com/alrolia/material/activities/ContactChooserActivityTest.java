/*
 * Exercises the contact chooser when the chosen contact does not use the app: the invitation mail,
 * an answer arriving after the chooser is gone, the key lookup run on its own, and a key server
 * that cannot be reached. Mails are observed as .json files written to the mail folder under
 * standInDir. The last test points HttpsRedirect at a dead port and restores it in a finally
 * block, because the redirect outlives the test.
 */
package com.alrolia.material.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.SharingTestBase;
import com.alrolia.async.GetPublicKeyParam;
import com.alrolia.async.GetPublicKeyTask;
import com.alrolia.standin.HttpsRedirect;
import com.alrolia.standin.StandInServers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 10: a contact who doesn't use the app gets the invitation mail instead of the file. */
public class ContactChooserActivityTest extends SharingTestBase {

    @Test
    public void contactWithoutTheAppGetsTheInvitation() throws Exception {
        signIn("ivy@example.com");
        ActivityController<ContactChooserActivity> chooser = chooseContact(
                new Intent(app, ContactChooserActivity.class).putExtra("uuid", "f1"), "joe@example.com");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.email_share_dialog) + " joe@example.com?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File[][] mails = new File[1][];
        // The File[][] holder lets the lambda keep the listing it polled; listFiles returns null
        // while the mail folder does not exist, and the wait ends once at least one .json file is
        // there.
        waitUntil("the invitation", () -> (mails[0] = new File(standInDir.getRoot(), "mail")
                .listFiles((dir, name) -> name.endsWith(".json"))) != null && mails[0].length > 0);
        JsonObject mail = new JsonParser().parse(new String(Files.readAllBytes(mails[0][0].toPath()), "UTF-8"))
                .getAsJsonObject();
        // Exactly one mail, so a repeated invitation for one confirmation would fail here.
        assertEquals(1, mails[0].length);
        assertEquals("joe@example.com", mail.get("to").getAsString());
        assertTrue(mail.get("subject").getAsString(), mail.get("subject").getAsString().startsWith("ivy@example.com beamed a file"));
        assertEquals(102, shadowOf(chooser.get()).getResultCode());
        assertTrue(chooser.get().isFinishing());
    }

    @Test
    public void installCheckAnsweredAfterTheChooserWasLeft() throws Exception {
        signIn("ivy@example.com");
        // Contacts permission is granted so the chooser can search. The submitted query starts the
        // lookup, and the chooser is destroyed before any started service has run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ContactChooserActivity> chooser = Robolectric.buildActivity(ContactChooserActivity.class).setup();
        ((SearchView) chooser.get().findViewById(R.id.contact_search)).setQuery("joe@example.com", true);
        chooser.pause().stop().destroy();
        // Only now do the started services run and the looper idle, so any answer reaches a
        // destroyed chooser, and no dialog may appear.
        runStartedServices();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void keyLookupOfAContactWithoutTheAppSendsTheInvitation() {
        // The key lookup runs without the chooser; its callback ignores the key, and the test only
        // waits until the mail folder holds exactly one entry.
        new GetPublicKeyTask(key -> { }, app, "ivy@example.com").execute(new GetPublicKeyParam("joe@example.com", "r1"));
        File mail = new File(standInDir.getRoot(), "mail");
        waitUntil("the invitation", () -> mail.list() != null && mail.list().length == 1);
    }

    @Test
    public void keyServerOutOfReachIsNotTakenForAnInstall() throws Exception {
        signIn("ivy@example.com");
        // nothing listens on port 1: the install check fails to connect
        HttpsRedirect.to(1);
        // try/finally points the redirect back at the port in the StandInServers.PORT system
        // property even if chooseContact throws, so later tests reach the servers again.
        try {
            chooseContact(new Intent(app, ContactChooserActivity.class).putExtra("uuid", "f1"), "joe@example.com");
        } finally {
            HttpsRedirect.to(Integer.parseInt(System.getProperty(StandInServers.PORT)));
        }
        // After the failed connection the chooser must still leave an AlertDialog as the latest
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
