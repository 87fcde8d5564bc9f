package com.alrolia.material.services;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alrolia.R;
import com.alrolia.SharingTestBase;
import com.alrolia.http.ShareFilePushNotification;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.fragments.FileListFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** Job 15 with Job 10: shared files come into the receiver's list as their status in Firebase has it. */
public class FirebaseFilesSyncTest extends SharingTestBase {

    private static final String EVE = "eve@example.com";
    private static final String FAY = "fay@example.com";

    @Test
    public void sharedStatusFollowsTheDeletes() throws Exception {
        ownerAfterContact(EVE, FAY);
        String kept = upload("kept.txt", "kept".getBytes("UTF-8"));
        String gone = upload("gone.txt", "gone".getBytes("UTF-8"));
        // one share after the other, as the user makes them: each appends to Fay's shared_files
        for (String uuid : Arrays.asList(kept, gone)) {
            boolean[] shared = new boolean[1];
            new ShareFilePushNotification(app, uuid, () -> shared[0] = true, FAY);
            waitUntil("the share", () -> shared[0]
                    && String.valueOf(firebase("User", hash(FAY), "shared_files")).contains(uuid));
        }

        // the owner deletes one of them: her entry goes to 0, Fay's stays shared (2)
        ActivityController<FileListBaseActivity> list = startFileList();
        delete(list.get(), "gone.txt");
        assertEquals(0L, firebase("User", hash(EVE), "files", gone, "status"));
        assertEquals(2L, firebase("User", hash(FAY), "files", gone, "status"));
        list.pause().stop().destroy();

        // Fay's device gets only the file still shared
        switchTo(FAY);
        waitUntil("the shared file", () -> !notifications().isEmpty());
        list = startFileList();
        assertEquals(Collections.singletonList("kept.txt"), fileTitles(list.get()));

        // her delete marks only her entry (-1), and a pull to refresh doesn't bring it back
        delete(list.get(), "kept.txt");
        assertEquals(-1L, firebase("User", hash(FAY), "files", kept, "status"));
        assertEquals(1L, firebase("User", hash(EVE), "files", kept, "status"));
        ((FileListFragment) list.get().getSupportFragmentManager().findFragmentById(R.id.listFragment)).refreshDataWithSync();
        idle();
        assertEquals(Collections.emptyList(), fileTitles(list.get()));
        assertEquals(Arrays.asList(null, kept, gone), firebase("User", hash(FAY), "shared_files"));
    }

    private static void delete(Activity list, String title) {
        fileRow(list, title).findViewById(R.id.deleteButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
