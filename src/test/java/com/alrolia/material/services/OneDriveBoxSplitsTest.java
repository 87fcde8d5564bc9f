package com.alrolia.material.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.material.activities.CloudControlActivityMaterial;
import com.alrolia.material.cloudConnection.PremiumCloudTest;
import com.alrolia.material.download.DownloadRunnableFactory;
import com.alrolia.material.download.FileDownloadRunnable;
import com.alrolia.material.download.SplitDownloadListener;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.http.ShareFilePushNotification;
import com.alrolia.storage.FileListDataSource;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** A file's splits uploaded to OneDrive and Box, downloaded by id and by shared link, and the clouds' quotas. */
public class OneDriveBoxSplitsTest extends PremiumCloudTest {

    @Before
    public void connectBoth() {
        buyOneDriveAndBox();
        connect(new Intent("com.alrolia.onedrive.CHECK_MAT"));
        connect(new Intent("com.alrolia.boxcloud.CHECK_MAT"));
    }

    @Test
    public void splitsGoUpAndComeBackByIdAndByLink() throws Exception {
        signIn("ana@example.com");
        byte[] original = new byte[40_000];
        new Random(3).nextBytes(original);
        File doc = standInDir.newFile("notes.txt");
        FileUtils.writeByteArrayToFile(doc, original);

        List<Integer> events = new ArrayList<>();
        FileUploadService.startActionUploadNormalFile(app, Uri.fromFile(doc), messenger(events, null));
        runStartedServices();
        waitUntil("the upload", () -> events.contains(Messages.UPLOAD_SUCCESS.getValue()));
        assertTrue(events.contains(Messages.ONEDRIVE_SUCCESS.getValue()));
        assertTrue(events.contains(Messages.BOXCLOUD_SUCCESS.getValue()));

        FileVO file = files().get(0);
        List<String> types = new ArrayList<>();
        for (SplitVO split : splits(file)) {
            types.add(split.cloudType);
            assertTrue(split.cloudLink, !split.cloudLink.isEmpty() && !split.cloudLink.contains("://"));
        }
        assertEquals(Arrays.asList("skydrive", "boxCloud"), types);
        assertArrayEquals(original, download(file));

        boolean[] shared = new boolean[1];
        new ShareFilePushNotification(app, file.uuid, () -> shared[0] = true, "bob@example.com");
        waitUntil("the shared links", () -> shared[0]);
        List<SplitVO> linked = splits(file);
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
        assertEquals("5.0 GiB total", ((TextView) control.findViewById(R.id.od_label_total)).getText().toString());
        assertEquals("10.0 GiB total", ((TextView) control.findViewById(R.id.boxcloud_label_total)).getText().toString());
    }

    @Test
    public void aSplitGoneFromTheCloudShowsThatCloudsError() throws Exception {
        List<Enum> errors = new ArrayList<>();
        for (String type : new String[]{"skydrive", "boxCloud"}) {
            SplitVO split = new SplitVO();
            split.cloudType = type;
            split.cloudLink = "404404";
            FileDownloadRunnable runnable = DownloadRunnableFactory.getRunnable(type);
            runnable.injectDependencies(app, split, new SplitDownloadListener() {
                @Override
                public void pushFile(File file) {
                    throw new AssertionError("pushed " + file);
                }

                @Override
                public int progressUpdate(String splitId) {
                    return 0;
                }
            });
            runnable.setListener(errors::add);
            Thread thread = new Thread(runnable);
            thread.start();
            thread.join();
        }
        idle();
        assertEquals(Arrays.asList(Clouds.ONEDRIVE, Clouds.BOXCLOUD), errors);
    }

    private Messenger messenger(List<Integer> events, String[] path) {
        return new Messenger(new Handler(Looper.getMainLooper(), message -> {
            events.add(message.what);
            if (path != null && message.what == DownloadMsgSubject.DOWNLOAD_COMPLETE.getValue()) {
                path[0] = message.getData().getString(FileDownloadService.BUNDLE_EXTRA_FILEPATH);
            }
            return true;
        }));
    }

    /** Downloads the file as a device without its encrypted copy does. */
    private byte[] download(FileVO file) throws Exception {
        assertTrue(new File(app.getFilesDir(), file.filename).delete());
        String[] path = new String[1];
        List<Integer> events = new ArrayList<>();
        FileDownloadService.startActionDownload(app, file.uuid, messenger(events, path));
        runStartedServices();
        waitUntil("the download", () -> path[0] != null);
        return FileUtils.readFileToByteArray(new File(path[0]));
    }

    private List<FileVO> files() {
        FileListDataSource data = new FileListDataSource(app);
        data.open();
        try {
            return data.getAllFiles();
        } finally {
            data.close();
        }
    }

    private List<SplitVO> splits(FileVO file) {
        FileListDataSource data = new FileListDataSource(app);
        data.open();
        try {
            return data.getSplitsFromFile(file.uuid);
        } finally {
            data.close();
        }
    }
}
