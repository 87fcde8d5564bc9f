/*
 * Uploads splits of a locally stored file to each cloud through uploadSplit, which returns the
 * message codes that were posted. Each stored split is then read back and downloaded, and its
 * bytes are compared with the original. Failure tests use a refused token, no Dropbox sign-in or a
 * deleted split file, and check the fail messages, the missing link and the file's ERROR status.
 * The last test clears both clouds' keys after uploading and starts the download service, which
 * must answer with one message listing the clouds to connect.
 */
package com.alrolia.material.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.alrolia.StandInTest;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.enums.FileStatus;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import com.dropbox.core.android.AuthActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Splits go up to Dropbox and Google Drive through the upload runnables and come back through the download runnables. */
public class CloudSplitTransferTest extends StandInTest {

    @Test
    public void splitsComeBackByteForByteFromEachCloud() throws Exception {
        connectDropboxAndGoogleDrive("fay@example.com");
        FileVO file = newStoredFile("f1");
        Clouds[] clouds = {Clouds.DROPBOX, Clouds.GOOGLE_DRIVE};
        Messages[] success = {Messages.DROPBOX_SUCCESS, Messages.GOOGLEDRIVE_SUCCESS};
        // Cloud i gets split i of the same file, so index i of the stored split list is the split
        // just uploaded.
        for (int i = 0; i < clouds.length; i++) {
            // Sizes 70,001 and 70,002 bytes with seeds 0 and 1 give each cloud distinct,
            // reproducible content.
            byte[] content = new byte[70_001 + i];
            new Random(i).nextBytes(content);

            // The upload must post exactly one message: that cloud's success code.
            assertEquals(Arrays.asList(success[i].getValue()), uploadSplit(clouds[i], file, newStoredSplit(file, i, content)));
            SplitVO stored = storedSplits("f1").get(i);
            // The stored cloudType names the cloud: dropBox for index 0, googleDrive for index 1.
            assertEquals(i == 0 ? "dropBox" : "googleDrive", stored.cloudType);
            assertArrayEquals(content, Files.readAllBytes(downloadSplit(stored).toPath()));
        }
    }

    @Test
    public void refusedDropboxTokenMarksTheUploadFailed() throws Exception {
        // Stores a token the server never issued, so the Dropbox upload is attempted and refused.
        new DBUtil().storeToken(app, "dbx-not-issued");
        FileVO file = newStoredFile("f2");

        List<Integer> messages = uploadSplit(Clouds.DROPBOX, file, newStoredSplit(file, 0, new byte[] {1, 2, 3}));

        assertFalse(messages.contains(Messages.DROPBOX_SUCCESS.getValue()));
        assertTrue(messages.contains(Messages.DROPBOX_FAIL.getValue()));
        // A refused upload leaves no cloud link on the split and marks the whole file ERROR in the
        // local list.
        assertNull(storedSplits("f2").get(0).cloudLink);
        assertEquals(FileStatus.ERROR, readLocalFileList(data -> data.getFile("f2")).filestatus);
    }

    @Test
    public void missingTokensAndSplitsAreReportedAsFailures() throws Exception {
        AuthActivity.result = null; // no Dropbox sign-in answered in this process
        FileVO file = newStoredFile("f4");
        SplitVO split = newStoredSplit(file, 0, new byte[] {6});
        assertTrue(uploadSplit(Clouds.DROPBOX, file, split).contains(Messages.DROPBOX_FAIL.getValue()));

        connectGoogleDrive("hal@example.com");
        // Drive is connected but the split file is gone from disk, so the upload reports
        // GOOGLEDRIVE_FAIL.
        assertTrue(new File(split.split).delete());
        assertTrue(uploadSplit(Clouds.GOOGLE_DRIVE, file, split).contains(Messages.GOOGLEDRIVE_FAIL.getValue()));

        // With Drive's keys cleared, downloading a split marked as on Drive returns no files and
        // records GOOGLE_DRIVE once in the error list.
        new GDUtil().clearKeys(app);
        split.cloudType = "googleDrive";
        split.cloudLink = "0";
        List<Enum> errors = new ArrayList<>();
        assertEquals(Collections.emptyList(), runSplitDownload(split, errors));
        assertEquals(Arrays.asList(Clouds.GOOGLE_DRIVE), errors);
    }

    @Test
    public void downloadOfSplitsOnCloudsNotConnectedAsksForThem() throws Exception {
        connectDropboxAndGoogleDrive("gus@example.com");
        FileVO file = newStoredFile("f3");
        uploadSplit(Clouds.DROPBOX, file, newStoredSplit(file, 0, new byte[] {4}));
        uploadSplit(Clouds.GOOGLE_DRIVE, file, newStoredSplit(file, 1, new byte[] {5}));
        // Both splits were uploaded while connected; both clouds are now disconnected, so the
        // download needs both.
        new DBUtil().clearKeys(app);
        new GDUtil().clearKeys(app);

        List<Message> replies = new ArrayList<>();
        FileDownloadService.startActionDownload(app, "f3", mainLooperMessenger(msg -> {
            replies.add(Message.obtain(msg));
            return true;
        }));
        runStartedServices();
        idle();

        // Exactly one reply, CLOUDS_UNAVAILABLE, whose bundle lists Dropbox and then Google Drive.
        assertEquals(1, replies.size());
        assertEquals(DownloadMsgSubject.CLOUDS_UNAVAILABLE.getValue(), replies.get(0).what);
        assertArrayEquals(new Clouds[] {Clouds.DROPBOX, Clouds.GOOGLE_DRIVE},
                (Clouds[]) replies.get(0).getData().getSerializable(FileDownloadService.BUNDLE_EXTRA_CLOUD_LIST));
    }
}
