/*
 * Tests sharing a file end to end. The owner uploads a file and shares it from the file list
 * through the contact chooser, and Firebase is checked for the contact's file entry and
 * shared_files list. The test then switches to the contact, who gets the notification, clears
 * local data and finds the file in the list. The contact downloads the file and gets the same
 * bytes back. A second test points the backend URL at a port where nothing listens and checks the
 * done callback is not run, though Firebase still records the share.
 */
package com.alrolia.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alrolia.AlroLiaApp;
import com.alrolia.R;
import com.alrolia.SharingTestBase;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.activities.DisplayFileActivity;
import com.alrolia.material.activities.FileDetailActivity;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.services.FileDeletionService;
import com.alrolia.standin.StandInServers;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import me.gujun.android.taggroup.TagGroup;

/** Job 10: share a file with a contact from the list; the contact receives and opens it. */
public class ShareFilePushNotificationTest extends SharingTestBase {

    private static final String ANN = "ann@example.com";
    private static final String BEN = "ben@example.com";

    @Test
    public void sharedFileReachesTheContactWhoOpensIt() throws Exception {
        ownerAfterContact(ANN, BEN);
        byte[] original = new byte[40000];
        // A fixed seed gives the same content on each run, so a mismatch after the download can be
        // repeated.
        new java.util.Random(7).nextBytes(original);
        String uuid = upload("report.bin", original);

        ActivityController<FileListBaseActivity> annList = startFileList();
        fileList(annList.get()).getChildAt(0).findViewById(R.id.shareButton).performClick();
        idle();
        Intent chooser = started(ContactChooserActivity.class);
        Intent result = confirmShare(chooseContact(chooser, BEN));
        // Robolectric does not deliver the chooser's result on its own; receiveResult hands it to
        // the list as onActivityResult would get it.
        shadowOf(annList.get()).receiveResult(chooser, Activity.RESULT_OK, result);
        waitForSharedDialog();
        // Firebase reads whole numbers back as Long, hence 2L.
        assertEquals(2L, firebase("User", hash(BEN), "files", uuid, "status"));
        // Firebase reads a child keyed 1 back as a list, with null at the empty index 0.
        assertEquals(Arrays.asList(null, uuid), firebase("User", hash(BEN), "shared_files"));
        // The owner's list is torn down before the device switches to the contact.
        annList.pause().stop().destroy();

        // Ben's device: the push kept for him arrives when he signs in
        switchTo(BEN);
        waitUntil("the notification", () -> !notifications().isEmpty());
        assertEquals(Collections.singletonList(ANN + " shared a file with you:\nreport.bin"), notifications());
        connectDropboxAndGoogleDrive(BEN);
        // Clearing the local data first means the contact's list below comes from what the sync
        // brings, not from the owner's rows on this same app.
        FileDeletionService.startActionClearLocalData(app);
        runStartedServices();

        ActivityController<FileListBaseActivity> benList = startFileList();
        assertEquals(1, fileList(benList.get()).getAdapter().getItemCount());
        assertEquals(Collections.singletonList("report.bin"), fileTitles(benList.get()));
        ActivityController<FileDetailActivity> detail = openDetailFromList(benList.get(), "report.bin");
        idle();
        // The collaborator tag shows the owner's email cut to six characters plus dots.
        assertArrayEquals(new String[]{"ann@ex..."}, ((TagGroup) detail.get().findViewById(R.id.collaborators)).getTags());

        detail.get().findViewById(R.id.detailTitleLine).performClick();
        // Tapping the title started the download; runDownloadToDisplay runs it on the service the
        // detail screen bound and returns the display's intent, whose FILE_EXTRA path holds the
        // decrypted file.
        Intent display = runDownloadToDisplay();
        assertArrayEquals(original, Files.readAllBytes(new File(display.getStringExtra(DisplayFileActivity.FILE_EXTRA)).toPath()));
    }

    @Test
    public void shareIsNotReportedDoneWhenTheBackendCantBeReached() throws Exception {
        ownerAfterContact(ANN, BEN);
        String uuid = upload("report.bin", new byte[1000]);
        boolean[] told = {false};
        String api = System.getProperty(StandInServers.API_URL);
        // A local port with nothing listening; initAppSettings makes the app read the new URL.
        System.setProperty(StandInServers.API_URL, "http://127.0.0.1:1/");
        AlroLiaApp.initAppSettings();
        try {
            // Creating the object starts the share; the callback records whether it reports done.
            new ShareFilePushNotification(app, uuid, () -> told[0] = true, BEN);
            waitUntil("the share in Firebase", () -> Arrays.asList(null, uuid).equals(firebase("User", hash(BEN), "shared_files")));
            // the refused request's answer comes back on the main looper
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                idle();
            }
        } finally {
            // Restored in finally so that the URL and settings come back even if the wait fails.
            System.setProperty(StandInServers.API_URL, api);
            AlroLiaApp.initAppSettings();
        }
        assertFalse(told[0]);
    }
}
