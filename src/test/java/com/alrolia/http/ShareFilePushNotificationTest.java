package com.alrolia.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.SharingTestBase;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.activities.DisplayFileActivity;
import com.alrolia.material.activities.FileDetailActivity;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.services.FileDeletionService;
import com.alrolia.material.services.FileDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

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
        signIn(BEN);
        switchTo(ANN);
        byte[] original = new byte[40000];
        new java.util.Random(7).nextBytes(original);
        String uuid = upload(ANN, "report.bin", original);

        ActivityController<FileListBaseActivity> annList = startList();
        fileList(annList.get()).getChildAt(0).findViewById(R.id.shareButton).performClick();
        idle();
        Intent chooser = started(ContactChooserActivity.class);
        Intent result = confirmShare(chooseContact(chooser, BEN));
        shadowOf(annList.get()).receiveResult(chooser, Activity.RESULT_OK, result);
        waitForSharedDialog();
        assertEquals(2L, firebase("User", hash(BEN), "files", uuid, "status"));
        assertEquals(Arrays.asList(null, uuid), firebase("User", hash(BEN), "shared_files"));
        annList.pause().stop().destroy();

        // Ben's device: the push kept for him arrives when he signs in
        switchTo(BEN);
        waitUntil("the notification", () -> !notifications().isEmpty());
        assertEquals(Collections.singletonList(ANN + " shared a file with you:\nreport.bin"), notifications());
        connectDropbox(BEN);
        connectGoogleDrive(BEN);
        FileDeletionService.startActionClearLocalData(app);
        runStartedServices();

        ActivityController<FileListBaseActivity> benList = startList();
        RecyclerView list = fileList(benList.get());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("report.bin", ((TextView) list.getChildAt(0).findViewById(R.id.titleLine)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        ActivityController<FileDetailActivity> detail = startDetail(started(FileDetailActivity.class));
        assertArrayEquals(new String[]{"ann@ex..."}, ((TagGroup) detail.get().findViewById(R.id.collaborators)).getTags());

        ServiceController<FileDownloadService> download = Robolectric.buildService(FileDownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.class), download.get().onBind(null));
        detail.get().findViewById(R.id.detailTitleLine).performClick();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(FileDownloadService.class.getName()));
        download.withIntent(start).startCommand(0, 1);
        waitUntil("the downloaded file shown", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent display = started(DisplayFileActivity.class);
        assertArrayEquals(original, Files.readAllBytes(new File(display.getStringExtra("com.alrolia.FILE_EXTRA")).toPath()));
    }
}
