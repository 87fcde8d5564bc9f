/*
 * Drives the file detail screen end to end. A file is uploaded through the upload service and the
 * local data is cleared. The list is started and synced and the row tapped, and the View button
 * starts a download whose result is handed to DisplayFileActivity. The content field keeps the
 * bytes of the latest upload, so each test can compare the decrypted file with them. Tests cover a
 * two-cloud split, a three-cloud split read after Dropbox lost its parts, the download service's
 * replies, tablet thumbnails and collaborators, reconnecting clouds, a file deleted remotely, and
 * an answer arriving after the screen closed.
 */
package com.alrolia.material.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alrolia.FirebaseRefs;
import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.chat.ChatCryptoUtil;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.material.cloudConnection.boxcloud.BoxCloudLoginHandler;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.services.FileDeletionService;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.model.ChatUsersModel;
import com.alrolia.model.vo.FileVO;
import com.google.firebase.database.FirebaseDatabase;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import me.gujun.android.taggroup.TagGroup;

/** Job 8: a file of the list opened on its detail screen, downloaded, merged, decrypted and shown. */
public class FileDetailActivityTest extends StandInTest {

    private static final String ME = "ann@example.com";

    /**
     * Bytes of the most recent upload, set by upload(String, byte[]) and compared with what the
     * download decrypts.
     */
    private byte[] content;

    @Before
    public void signedInWithDropboxAndGoogleDrive() throws Exception {
        // Registers txt and png on Robolectric's MimeTypeMap shadow; the handed-over intent's
        // text/plain type is checked against this mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        signIn(ME);
        connectDropboxAndGoogleDrive(ME);
    }

    @Test
    public void plainSplitComesBackEqualAndGoesToAnotherApp() throws Exception {
        // An odd length, 70_001 bytes, so the two splits cannot hold equal halves, yet both clouds
        // show 50% and the merged file must still equal content exactly.
        upload("notes.txt", 70_001);

        Activity detail = openFromList("notes.txt");
        assertEquals("notes.txt", textOf(detail, R.id.detailTitleLine));
        assertEquals("50%", textOf(detail, R.id.gdSplitPercent));
        assertEquals("50%", textOf(detail, R.id.dropboxSplitPercent));
        // With only two clouds connected the Box row is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.boxcloudSplit).getVisibility());
        detail.findViewById(R.id.buttonView).performClick();
        Intent shown = runDownloadToDisplay();

        // A viewer app is registered for ACTION_VIEW of text/plain, so DisplayFileActivity finds a
        // handler for the decrypted file.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, text);
        // Finishing right after setup means DisplayFileActivity handed the file on instead of
        // showing it itself.
        assertTrue(Robolectric.buildActivity(DisplayFileActivity.class, shown).setup().get().isFinishing());
        Intent handed = shadowOf(app).getNextStartedActivity();
        File decrypted = new File(shown.getStringExtra(DisplayFileActivity.FILE_EXTRA));
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        // The file goes out as a content URI from the FileProvider with authority
        // com.alrolia.files.
        assertEquals(FileProvider.getUriForFile(app, "com.alrolia.files", decrypted), handed.getData());
        assertEquals("text/plain", handed.getType());
        assertArrayEquals(content, Files.readAllBytes(decrypted.toPath()));
    }

    @Test
    public void raid5RebuildsTheSplitOfACloudThatLostIt() throws Exception {
        // Box is recorded as bought and connected and the three-way split is switched on, so the
        // upload spreads over three clouds at 33% each.
        recordThirdCloudPurchase(BCUtil.CLOUD_TYPE);
        connectBox();
        PrefsAccessor.setThreeWaySplit(app, true);
        upload("photo.png", 50_000);
        // Dropbox's parts are removed after the upload, so the download has to rebuild the file
        // from the other two clouds.
        deleteDropboxSplits();

        Activity detail = openFromList("photo.png");
        assertEquals("33%", textOf(detail, R.id.gdSplitPercent));
        assertEquals("33%", textOf(detail, R.id.dropboxSplitPercent));
        assertEquals("33%", textOf(detail, R.id.boxcloud_split_percent));
        detail.findViewById(R.id.buttonView).performClick();
        Intent shown = runDownloadToDisplay();
        // The Dropbox failure is still reported in a MaterialDialog titled with the Dropbox text,
        // while the rebuilt file is shown.
        MaterialDialog dropboxError = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cc_dropbox_txt), dropboxError.getTitleView().getText().toString());
        assertArrayEquals(content, Files.readAllBytes(new File(shown.getStringExtra(DisplayFileActivity.FILE_EXTRA)).toPath()));
        Activity display = Robolectric.buildActivity(DisplayFileActivity.class, shown).setup().get();
        // A PNG is shown in DisplayFileActivity's own thumb view rather than handed to another
        // app.
        assertEquals(View.VISIBLE, display.findViewById(R.id.thumb).getVisibility());
    }

    @Test
    public void downloadServiceAnswersOnceTheSplitsAreInOrOneFailed() throws Exception {
        FileVO file = upload("notes.txt", 70_001);
        startList();
        waitUntil("the synced file", () -> storedFileNamed("notes.txt") != null);
        // The first download gives a single DOWNLOAD_COMPLETE reply, sent before the service
        // stopped itself.
        assertEquals(Arrays.asList(DownloadMsgSubject.DOWNLOAD_COMPLETE + ", running"), downloadAnswers(file.uuid));

        // The local copy must exist to be deleted; with it and Dropbox's splits gone, a fresh
        // download fails and gives a single DOWNLOAD_FAILED reply, again before the stop.
        assertTrue(new File(app.getFilesDir(), "notes.txt").delete());
        deleteDropboxSplits();
        assertEquals(Arrays.asList(DownloadMsgSubject.DOWNLOAD_FAILED + ", running"), downloadAnswers(file.uuid));
    }

    /** Downloads the file on a service of its own; returns its answers, each with whether the service had stopped itself. */
    private List<String> downloadAnswers(String uuid) {
        // Built by hand, so the test decides when startCommand runs and can read the shadow's
        // stopped-by-self flag while replies are sent.
        ServiceController<FileDownloadService> service = Robolectric.buildService(FileDownloadService.class).create();
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        // Every Message sent through a Messenger reaches Handler.sendMessageAtTime, so overriding
        // it records each reply at send time; ', running' means the service replied before
        // stopping itself.
        FileDownloadService.startActionDownload(app, uuid, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // msg.what is used as an ordinal of DownloadMsgSubject, so a value outside the
                // enum would throw here.
                answers.add(DownloadMsgSubject.values()[msg.what] + (shadowOf(service.get()).isStoppedBySelf() ? ", stopped" : ", running"));
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        }));
        // Feeds the start intent that startActionDownload queued on the application to the
        // hand-built service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Returns once the service stops itself; the synchronized list accepts adds from whichever
        // thread sends.
        waitUntil("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
        return answers;
    }

    /** Deletes the splits kept in the Dropbox stand-in, as if deleted in the cloud. */
    private void deleteDropboxSplits() throws Exception {
        try (Stream<java.nio.file.Path> stored = Files.walk(new File(standInDir.getRoot(), "dropbox").toPath())) {
            // Only regular files with /files/ in their path are deleted, so the folders stay; the
            // check assumes '/' as the path separator.
            stored.filter(p -> p.toString().contains("/files/") && Files.isRegularFile(p)).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsCollaboratorsAndTheThumbnailFromTheCloud() throws Exception {
        // The thumbnail made at upload is kept, then the local cache is cleared, so the detail
        // screen has to fetch it from the cloud again.
        FileVO file = uploadPhoto();
        File thumb = new File(app.getCacheDir(), file.uuid + "_thumb.jpg");
        byte[] made = Files.readAllBytes(thumb.toPath());
        FileDeletionService.startActionClearLocalCache(app);
        runStartedServices();
        // shared with bob, as sharing lists the users of the file's chat
        for (String user : new String[] {ME, "bob@example.com"}) {
            ChatUsersModel model = new ChatUsersModel();
            // Each user name is encrypted with the file's symmetric key, so the screen shows a
            // collaborator only if it decrypts with that key.
            model.setUser(new ChatCryptoUtil().encrypt(user, file.symmetricKey, "1234567890987654"));
            model.setTimestamp("1");
            // Keys 1 for ann and 2 for bob; the signed-in user ann is not listed as a
            // collaborator.
            FirebaseDatabase.getInstance().getReference().child("Chat").child(file.uuid).child("users")
                    .child(user.equals(ME) ? "1" : "2").setValue(model);
        }

        Activity detail = openFromList("photo.png");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sharedWith).getVisibility());
        assertArrayEquals(new String[] {"bob@ex..."}, ((TagGroup) detail.findViewById(R.id.collaborators)).getTags());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.thumb_fragment).getVisibility());
        waitUntil("the thumbnail", () -> thumb.length() > 0);
        // The thumbnail fetched again must equal the one made at upload, byte for byte.
        assertArrayEquals(made, Files.readAllBytes(thumb.toPath()));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletFetchesAFileWithoutThumbnailToMakeOneNotOverAndOver() throws Exception {
        upload("notes.txt", 3_000);
        openFromList("notes.txt");
        // the thumb fragment fetches the file to make a thumbnail, then shows what it made
        int downloads = 0;
        // quiet moves 3000 ms ahead each time a download starts, so the loop, polling every 20 ms,
        // ends after 3 s without a new download or at the fifth download.
        for (long quiet = System.currentTimeMillis() + 3000; System.currentTimeMillis() < quiet && downloads < 5; Thread.sleep(20)) {
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                downloads++;
                // Each queued download runs on a fresh service, so the file really arrives and the
                // fragment can make its thumbnail from it.
                Robolectric.buildService(FileDownloadService.class, started).create().startCommand(0, 1);
                quiet = System.currentTimeMillis() + 3000;
            }
        }
        assertTrue(downloads + " downloads", downloads <= 2);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletMakesTheThumbnailAnewWhenTheStoredOneIsGone() throws Exception {
        FileVO file = uploadPhoto();
        FileDeletionService.startActionClearLocalCache(app);
        runStartedServices();
        // Removing the firebase-storage folder takes the stored thumbnail away; deleteQuietly
        // returns false when there was nothing to delete, which fails the test.
        assertTrue(FileUtils.deleteQuietly(new File(standInDir.getRoot(), "firebase-storage")));

        openFromList("photo.png");
        File thumb = new File(app.getCacheDir(), file.uuid + "_thumb.jpg");
        // Services run inside the poll because making the thumbnail starts a download after the
        // screen has opened.
        waitUntil("the thumbnail", () -> {
            runStartedServices();
            return thumb.length() > 0;
        });
    }

    @Test
    public void cloudsNotConnectedAreConnectedFirst() throws Exception {
        recordThirdCloudPurchase(BCUtil.CLOUD_TYPE);
        connectBox();
        upload("notes.txt", 30_000);
        // Dropbox and Box lose their keys after the upload, leaving only Google Drive connected,
        // while the file needs all three.
        new DBUtil().clearKeys(app);
        new BCUtil().clearKeys(app);

        Activity detail = openFromList("notes.txt");
        detail.findViewById(R.id.buttonView).performClick();
        runStartedDownload();
        waitUntil("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.download_clouds_unavailable_dialog), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Logins come one cloud at a time: Dropbox first, and Box only after Dropbox's result.
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.alrolia.dropbox.CHECK_MAT", login.getAction());
        // Dropbox is connected before RESULT_OK is delivered, so the screen finds its keys when it
        // goes on.
        connectDropbox(ME);
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        login = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.alrolia.boxcloud.CHECK_MAT", login.getAction());
        // Box's login handler runs on a copy of the login intent and stores its keys before the
        // result is delivered.
        Robolectric.buildActivity(BoxCloudLoginHandler.class, new Intent(login)).setup();
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);

        Intent shown = runDownloadToDisplay();
        assertArrayEquals(content, Files.readAllBytes(new File(shown.getStringExtra(DisplayFileActivity.FILE_EXTRA)).toPath()));
    }

    @Test
    public void fileDeletedInTheCloudIsRemovedAndReported() throws Exception {
        FileVO file = upload("notes.txt", 1_000);
        // the list starts offline, so it doesn't sync; meanwhile another device deleted the file
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        Activity list = startList();
        waitUntil("the file in the list", () -> fileRow(list, "notes.txt") != null);
        // Status 0 in the user's Firebase files marks the file deleted after the list was loaded;
        // the tap must notice it.
        FirebaseRefs.userFiles(AccountUtil.obtainEmailHash(app)).child(file.uuid).child("status").setValue(0);
        fileRow(list, "notes.txt").performClick();
        waitUntil("the report", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(app.getString(R.string.file_deleted),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // Nothing is opened, and the file leaves both the list and the local database.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(fileRow(list, "notes.txt"));
        assertNull(readLocalFileList(data -> data.getFile(file.uuid)));
    }

    @Test
    public void answerAfterTheDetailScreenWasLeftIsDropped() throws Exception {
        upload("notes.txt", 1_000);
        // Without Dropbox keys the download would end in a question; the screen is destroyed
        // before the download runs, so no dialog may appear.
        new DBUtil().clearKeys(app);
        ActivityController<FileDetailActivity> detail = openDetailFromList(startList(), "notes.txt");
        detail.get().findViewById(R.id.buttonView).performClick();
        detail.pause().stop().destroy();
        runStartedDownload();
        // Waits until the service has stopped itself, then idles the looper so any answer is
        // delivered before the check.
        waitUntil("the download's answer", () -> shadowOf(downloadService.get()).isStoppedBySelf());
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Uploads a small picture, photo.png, as the app does. */
    private FileVO uploadPhoto() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 bitmap compressed to PNG; the quality 100 is ignored for the lossless PNG
        // format.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return upload("photo.png", png.toByteArray());
    }

    /** Uploads a new file of random bytes as the app does, then clears the local data (settings). */
    private FileVO upload(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(bytes);
        return upload(name, bytes);
    }

    private FileVO upload(String name, byte[] bytes) throws Exception {
        content = bytes;
        FileVO file = uploadThroughService(name, content, null);
        // Local data is cleared after the upload, so the file the tests open comes from the sync
        // rather than from what the upload left behind.
        FileDeletionService.startActionClearLocalData(app);
        runStartedServices();
        return file;
    }

    /** The file list, past the first launch and its setup wizard, with the services it started run. */
    private Activity startList() {
        Activity list = startFileList().get();
        // Robolectric only records started services; running them here lets the list's launch work
        // take effect before the test reads the list.
        runStartedServices();
        return list;
    }

    /** Taps the file in the list and brings up the detail screen it opens, its download service bound. */
    private Activity openFromList(String name) {
        return openDetailFromList(startList(), name).get();
    }
}
