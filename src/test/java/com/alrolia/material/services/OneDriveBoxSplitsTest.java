/*
 * Tests the OneDrive and Box paths of the upload and download services; before each test,
 * buyOneDriveAndBox and the two connect helpers set up both clouds. The main test uploads 40,000
 * seeded random bytes and checks that both splits carry bare ids as links. It downloads the file
 * back, shares it so the links become https share links, downloads again, and then reads the quota
 * labels of the cloud control screen. The other tests use split records whose id or link leads
 * nowhere, and a split whose local file is gone, to check each cloud's error and fail messages.
 * replies records every message a service sends and picks up a finished download's path.
 */
package com.alrolia.material.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.activities.CloudControlActivityMaterial;
import com.alrolia.material.cloudConnection.PremiumCloudTest;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.http.ShareFilePushNotification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** A file's splits uploaded to OneDrive and Box, downloaded by id and by shared link, and the clouds' quotas. */
public class OneDriveBoxSplitsTest extends PremiumCloudTest {

    @Before
    public void connectBoth() {
        buyOneDriveAndBox();
        connectThroughLoginHandler(new Intent("com.alrolia.onedrive.CHECK_MAT"));
        connectBox();
    }

    @Test
    public void splitsGoUpAndComeBackByIdAndByLink() throws Exception {
        signIn("ana@example.com");
        byte[] original = new byte[40_000];
        new Random(3).nextBytes(original);
        List<Integer> events = new ArrayList<>();
        // No path array is passed, because only the upload messages matter here.
        FileVO file = uploadThroughService("notes.txt", original, replies(events, null));
        waitUntil("the upload", () -> events.contains(Messages.UPLOAD_SUCCESS.getValue()));
        assertTrue(events.contains(Messages.ONEDRIVE_SUCCESS.getValue()));
        assertTrue(events.contains(Messages.BOXCLOUD_SUCCESS.getValue()));

        List<String> types = new ArrayList<>();
        for (SplitVO split : splits(file)) {
            types.add(split.cloudType);
            // Before sharing, each link must be a bare id: not empty and not a URL. The link is
            // used as the assertion message, so a failure shows it.
            assertTrue(split.cloudLink, !split.cloudLink.isEmpty() && !split.cloudLink.contains("://"));
        }
        // The first split goes to OneDrive and the second to Box.
        assertEquals(Arrays.asList("skydrive", "boxCloud"), types);
        assertArrayEquals(original, download(file));

        boolean[] shared = new boolean[1];
        // Sharing the file replaces each split's id with a share link, which the next download
        // must also resolve.
        new ShareFilePushNotification(app, file.uuid, () -> shared[0] = true, "bob@example.com");
        waitUntil("the shared links", () -> shared[0]);
        List<SplitVO> linked = splits(file);
        // Each link now begins with its own cloud's https share prefix.
        assertTrue(linked.get(0).cloudLink, linked.get(0).cloudLink.startsWith("https://onedrive.standin/"));
        assertTrue(linked.get(1).cloudLink, linked.get(1).cloudLink.startsWith("https://box.standin/"));
        assertArrayEquals(original, download(file));

        CloudControlActivityMaterial control = Robolectric.buildActivity(CloudControlActivityMaterial.class).setup().get();
        TextView odUsed = (TextView) control.findViewById(R.id.od_label_used);
        TextView boxUsed = (TextView) control.findViewById(R.id.boxcloud_label_used);
        waitUntil("the quotas", () -> odUsed.getText().toString().endsWith(" used")
                && boxUsed.getText().toString().endsWith(" used"));
        // each holds one split of the 40,000 bytes encrypted
        assertEquals("19.5 KiB used", odUsed.getText().toString());
        assertEquals("19.5 KiB used", boxUsed.getText().toString());
        // Each total comes from that cloud's own quota answer, so the two clouds show different
        // totals.
        assertEquals("5.0 GiB total", textOf(control, R.id.od_label_total));
        assertEquals("10.0 GiB total", textOf(control, R.id.boxcloud_label_total));
    }

    @Test
    public void aSplitGoneFromTheCloudShowsThatCloudsError() throws Exception {
        List<Enum> errors = new ArrayList<>();
        // One pair per cloud: a bare id and a share link, both ending in an id under which nothing
        // is stored.
        String[][] gone = {{"skydrive", "404404"}, {"boxCloud", "404404"},
                {"skydrive", "https://onedrive.standin/s/ana/404404"}, {"boxCloud", "https://box.standin/shared/static/ana/404404"}};
        for (String[] link : gone) {
            SplitVO split = new SplitVO();
            split.cloudType = link[0];
            split.cloudLink = link[1];
            // Each download returns no data; the link is the assertion message, so a failure shows
            // which case broke.
            assertEquals(link[1], Collections.emptyList(), runSplitDownload(split, errors));
        }
        // Each failed download adds its cloud to errors, in the same order as the cases.
        assertEquals(Arrays.asList(Clouds.ONEDRIVE, Clouds.BOXCLOUD, Clouds.ONEDRIVE, Clouds.BOXCLOUD), errors);
    }

    @Test
    public void aSplitMissingOnUploadIsReportedFailed() throws Exception {
        FileVO file = newStoredFile("f1");
        SplitVO split = newStoredSplit(file, 0, new byte[] {1});
        // The split record stays, but its local file is deleted before the upload is tried.
        assertTrue(new File(split.split).delete());

        assertTrue(uploadSplit(Clouds.ONEDRIVE, file, split).contains(Messages.ONEDRIVE_FAIL.getValue()));
        assertTrue(uploadSplit(Clouds.BOXCLOUD, file, split).contains(Messages.BOXCLOUD_FAIL.getValue()));
        // Besides the fail message from each cloud, the file's entry in the local list is set to
        // ERROR.
        assertEquals(FileStatus.ERROR, readLocalFileList(data -> data.getFile("f1")).filestatus);
    }

    /** Records the service's messages, and the path a finished download names. */
    private static Handler.Callback replies(List<Integer> events, String[] path) {
        // Returning true marks each message as handled.
        return message -> {
            events.add(message.what);
            // Only DOWNLOAD_COMPLETE carries the output path, and only when the caller passed an
            // array for it.
            if (path != null && message.what == DownloadMsgSubject.DOWNLOAD_COMPLETE.getValue()) {
                path[0] = message.getData().getString(FileDownloadService.BUNDLE_EXTRA_FILEPATH);
            }
            return true;
        };
    }

    /** Downloads the file as a device without its encrypted copy does. */
    private byte[] download(FileVO file) throws Exception {
        // Deleting the local encrypted copy forces the service to fetch the splits from the
        // clouds; assertTrue also proves the copy was there.
        assertTrue(new File(app.getFilesDir(), file.filename).delete());
        String[] path = new String[1];
        List<Integer> events = new ArrayList<>();
        FileDownloadService.startActionDownload(app, file.uuid, mainLooperMessenger(replies(events, path)));
        // Runs the service the start call queued, so the download actually takes place in the test
        // thread.
        runStartedServices();
        waitUntil("the download", () -> path[0] != null);
        return Files.readAllBytes(new File(path[0]).toPath());
    }

    private static List<SplitVO> splits(FileVO file) {
        // Splits are read from the local file list, so they show the links the services last
        // stored.
        return readLocalFileList(data -> data.getSplitsFromFile(file.uuid));
    }
}
