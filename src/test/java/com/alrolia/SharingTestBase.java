package com.alrolia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alrolia.crypto.Secret;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.util.AccountUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps of the sharing and chat tests: two accounts on one device, a file uploaded through the
 * app, the contact chooser answered as a user would, and what the app keeps in Firebase.
 */
public abstract class SharingTestBase extends StandInTest {

    /**
     * The contact registered first (keys and all, as on their own device), then the owner signed in
     * on this device in their place, with Dropbox and Google Drive connected.
     */
    protected void ownerAfterContact(String owner, String contact) throws Exception {
        signIn(contact);
        switchTo(owner);
        connectDropboxAndGoogleDrive(owner);
    }

    /** Signs the current user out, clears the local list as a new login does, and signs in. */
    protected void switchTo(String email) throws Exception {
        new AccountUtil().resetData(app);
        signIn(email);
    }

    /** Uploads a file of the signed-in user through the app; returns its uuid once Firebase lists it as theirs. */
    protected String upload(String name, byte[] content) throws IOException {
        String uuid = uploadThroughService(name, content, null).uuid;
        String account = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        waitUntil("metadata of " + name, () -> Long.valueOf(1).equals(firebase("User", hash(account), "files", uuid, "status")));
        return uuid;
    }

    /** The last activity of that type the app started (those started before it are passed over). */
    protected Intent started(Class<? extends Activity> type) {
        Intent found = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Answers the contact chooser the app started: the user types the address and submits it;
     * the install check runs. Returns the chooser, showing its next dialog.
     */
    protected ActivityController<ContactChooserActivity> chooseContact(Intent chooser, String email) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ContactChooserActivity> controller = Robolectric.buildActivity(ContactChooserActivity.class, chooser).setup();
        SearchView search = controller.get().findViewById(R.id.contact_search);
        search.setQuery(email, true);
        runStartedServices();
        idle();
        return controller;
    }

    /** Confirms the share dialog of the chooser and returns the chooser's result. */
    protected Intent confirmShare(ActivityController<ContactChooserActivity> chooser) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        return shadowOf(chooser.get()).getResultIntent();
    }

    protected void waitForSharedDialog() {
        waitUntil("the shared dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && app.getString(R.string.shared_file).equals(
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
    }

    /** The texts of the notifications shown (big text where there is one). */
    protected List<String> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        }
        return texts;
    }

    protected static String hash(String email) {
        return Secret.getHash(email);
    }

    /** The value at a path of the Firebase tree. */
    protected static Object firebase(String... path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String key : path) {
            ref = ref.child(key);
        }
        return firebaseValue(ref);
    }
}
