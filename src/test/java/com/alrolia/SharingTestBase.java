package com.alrolia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alrolia.crypto.Secret;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.activities.FileDetailActivity;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.services.FileUploadService;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.model.vo.FileVO;
import com.alrolia.storage.FileListDataSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps of the sharing and chat tests: two accounts on one device, a file uploaded through the
 * app, the contact chooser answered as a user would, and what the app keeps in Firebase.
 */
public abstract class SharingTestBase extends StandInTest {

    /** Signs the current user out, clears the local list as a new login does, and signs in. */
    protected void switchTo(String email) throws Exception {
        new AccountUtil().resetData(app);
        signIn(email);
    }

    /** Signs in another account and keeps the local list (the same device). */
    protected void signInKeepingData(String email) throws Exception {
        FirebaseAuth.getInstance().signOut();
        signIn(email);
    }

    /** Uploads a file of the signed-in account to its Dropbox and Google Drive; returns its uuid. */
    protected String upload(String account, String name, byte[] content) throws IOException {
        connectDropbox(account);
        connectGoogleDrive(account);
        File source = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(source);
        out.write(content);
        out.close();
        FileUploadService.startActionUploadNormalFile(app, Uri.fromFile(source), new Messenger(new Handler(Looper.getMainLooper())));
        runStartedServices();
        FileListDataSource dataSource = new FileListDataSource(app);
        dataSource.open();
        String[] uuid = new String[1];
        for (FileVO file : dataSource.getFilesInDir("/")) {
            uuid[0] = name.equals(file.filename) ? file.uuid : uuid[0];
        }
        dataSource.close();
        waitUntil("metadata of " + name, () -> Long.valueOf(1).equals(firebase("User", hash(account), "files", uuid[0], "status")));
        return uuid[0];
    }

    /** The file list as the launcher opens it, past the first-launch wizard. */
    protected ActivityController<FileListBaseActivity> startList() {
        app.getSharedPreferences("secretbeam-prefs", Context.MODE_PRIVATE).edit().putBoolean("NEW_LOGIN", true).commit();
        app.getSharedPreferences("material.activities.FileListBaseActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("KEY_FIRST_RUN", false).commit();
        ActivityController<FileListBaseActivity> list = Robolectric.buildActivity(FileListBaseActivity.class).setup();
        idle();
        return list;
    }

    protected static RecyclerView fileList(Activity activity) {
        RecyclerView view = activity.findViewById(R.id.file_list);
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        return view;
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

    protected ActivityController<FileDetailActivity> startDetail(Intent intent) {
        ActivityController<FileDetailActivity> detail = Robolectric.buildActivity(FileDetailActivity.class, intent).setup();
        idle();
        return detail;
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
        Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }
}
