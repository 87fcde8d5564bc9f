package com.alrolia.material.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.alrolia.StandInTest;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.enums.FileStatus;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.download.DownloadRunnableFactory;
import com.alrolia.material.download.FileDownloadRunnable;
import com.alrolia.material.download.SplitDownloadListener;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

/** Splits go up to Dropbox and Google Drive through the upload runnables and come back through the download runnables. */
public class CloudSplitTransferTest extends StandInTest {

    @Test
    public void splitsComeBackByteForByteFromEachCloud() throws Exception {
        connectDropbox("fay@example.com");
        connectGoogleDrive("fay@example.com");
        FileVO file = storedFile("f1");
        Clouds[] clouds = {Clouds.DROPBOX, Clouds.GOOGLE_DRIVE};
        Messages[] success = {Messages.DROPBOX_SUCCESS, Messages.GOOGLEDRIVE_SUCCESS};
        for (int i = 0; i < clouds.length; i++) {
            byte[] content = new byte[70_001 + i];
            new Random(i).nextBytes(content);

            assertEquals(Arrays.asList(success[i].getValue()), upload(clouds[i], file, storedSplit(file, i, content)));
            SplitVO stored = storedSplits("f1").get(i);
            assertEquals(i == 0 ? "dropBox" : "googleDrive", stored.cloudType);
            assertArrayEquals(content, FileUtils.readFileToByteArray(download(stored)));
        }
    }

    @Test
    public void refusedDropboxTokenMarksTheUploadFailed() throws Exception {
        new DBUtil().storeToken(app, "dbx-not-issued");
        FileVO file = storedFile("f2");

        List<Integer> messages = upload(Clouds.DROPBOX, file, storedSplit(file, 0, new byte[] {1, 2, 3}));

        assertFalse(messages.contains(Messages.DROPBOX_SUCCESS.getValue()));
        assertTrue(messages.contains(Messages.DROPBOX_FAIL.getValue()));
        assertNull(storedSplits("f2").get(0).cloudLink);
        FileListDataSource data = open();
        assertEquals(FileStatus.ERROR, data.getFile("f2").filestatus);
        data.close();
    }

    @Test
    public void downloadOfSplitsOnCloudsNotConnectedAsksForThem() throws Exception {
        connectDropbox("gus@example.com");
        connectGoogleDrive("gus@example.com");
        FileVO file = storedFile("f3");
        upload(Clouds.DROPBOX, file, storedSplit(file, 0, new byte[] {4}));
        upload(Clouds.GOOGLE_DRIVE, file, storedSplit(file, 1, new byte[] {5}));
        new DBUtil().clearKeys(app);
        new GDUtil().clearKeys(app);

        List<Message> replies = new ArrayList<>();
        FileDownloadService.startActionDownload(app, "f3", new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            replies.add(Message.obtain(msg));
            return true;
        })));
        runStartedServices();
        idle();

        assertEquals(1, replies.size());
        assertEquals(DownloadMsgSubject.CLOUDS_UNAVAILABLE.getValue(), replies.get(0).what);
        assertArrayEquals(new Clouds[] {Clouds.DROPBOX, Clouds.GOOGLE_DRIVE},
                (Clouds[]) replies.get(0).getData().getSerializable(FileDownloadService.BUNDLE_EXTRA_CLOUD_LIST));
    }

    /** Runs a cloud's upload runnable as FileUploadService does; returns the status messages it sent. */
    public static List<Integer> upload(Clouds cloud, FileVO file, SplitVO split) throws InterruptedException {
        List<Integer> messages = Collections.synchronizedList(new ArrayList<>());
        CloudUploadRunnable runnable = UploadRunnableFactory.getRunnable(cloud);
        runnable.injectDependencies(RuntimeEnvironment.getApplication(), file, split,
                new Messenger(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what))));
        runnable.setMode(UploadMode.NORMAL);
        run(runnable);
        return messages;
    }

    /** Runs the download runnable of the split's cloud as FileDownloadService does; returns the file it handed on. */
    public static File download(SplitVO split) throws InterruptedException {
        List<File> pushed = new ArrayList<>();
        FileDownloadRunnable runnable = DownloadRunnableFactory.getRunnable(split.cloudType);
        runnable.injectDependencies(RuntimeEnvironment.getApplication(), split, new SplitDownloadListener() {
            @Override
            public void pushFile(File file) {
                pushed.add(file);
            }

            @Override
            public int progressUpdate(String splitId) {
                return 0;
            }
        });
        runnable.setListener(cloud -> pushed.clear());
        run(runnable);
        assertEquals(1, pushed.size());
        return pushed.get(0);
    }

    private static void run(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
        idle();
    }

    public static FileVO storedFile(String uuid) {
        FileVO file = new FileVO();
        file.uuid = uuid;
        file.filename = uuid + ".bin";
        file.filetype = "bin";
        file.filestatus = FileStatus.BEAMING;
        file.dir = "/";
        file.symmetricKey = new SecretKeySpec(new byte[32], "AES");
        FileListDataSource data = open();
        data.persistFileVO(file);
        data.close();
        return file;
    }

    public static SplitVO storedSplit(FileVO file, int number, byte[] content) throws Exception {
        SplitVO split = new SplitVO();
        split.file_id = file.id;
        split.uuid = file.uuid;
        split.splitNumber = number;
        File part = File.createTempFile("split", ".tmp", RuntimeEnvironment.getApplication().getCacheDir());
        FileUtils.writeByteArrayToFile(part, content);
        split.split = part.getAbsolutePath();
        FileListDataSource data = open();
        data.createNewSplit(split);
        data.close();
        return split;
    }

    public static List<SplitVO> storedSplits(String uuid) {
        FileListDataSource data = open();
        List<SplitVO> splits = data.getSplitsFromFile(uuid);
        data.close();
        Collections.sort(splits, SplitVO.COMPARATOR);
        return splits;
    }

    private static FileListDataSource open() {
        FileListDataSource data = new FileListDataSource(RuntimeEnvironment.getApplication());
        data.open();
        return data;
    }
}
