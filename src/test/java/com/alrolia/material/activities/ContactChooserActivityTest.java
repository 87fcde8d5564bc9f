package com.alrolia.material.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.SharingTestBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 10: a contact who doesn't use the app gets the invitation mail instead of the file. */
public class ContactChooserActivityTest extends SharingTestBase {

    @Test
    public void contactWithoutTheAppGetsTheInvitation() throws Exception {
        List<String> mails = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/messages", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            mails.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("alrolia.mail.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/messages");
        try {
            signIn("ivy@example.com");
            ActivityController<ContactChooserActivity> chooser = chooseContact(
                    new Intent(app, ContactChooserActivity.class).putExtra("uuid", "f1"), "joe@example.com");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.email_share_dialog) + " joe@example.com?",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("the invitation", () -> !mails.isEmpty());
            assertTrue(mails.get(0), mails.get(0).contains("&to=joe@example.com&subject=ivy@example.com beamed a file to you!"));
            assertEquals(102, shadowOf(chooser.get()).getResultCode());
            assertTrue(chooser.get().isFinishing());
        } finally {
            server.stop(0);
            System.clearProperty("alrolia.mail.url");
        }
    }
}
