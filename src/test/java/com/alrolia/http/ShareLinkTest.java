package com.alrolia.http;

import static com.alrolia.material.upload.CloudSplitTransferTest.download;
import static com.alrolia.material.upload.CloudSplitTransferTest.storedFile;
import static com.alrolia.material.upload.CloudSplitTransferTest.storedSplit;
import static com.alrolia.material.upload.CloudSplitTransferTest.storedSplits;
import static com.alrolia.material.upload.CloudSplitTransferTest.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.alrolia.StandInTest;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.util.List;

/** A shared file's Dropbox split gets a public link; the contact fetches each split with their own accounts. */
public class ShareLinkTest extends StandInTest {

    @Test
    public void contactFetchesEachSplitThroughTheSharedLinks() throws Exception {
        signIn("hal@example.com");
        connectDropbox("hal@example.com");
        connectGoogleDrive("hal@example.com");
        FileVO file = storedFile("f4");
        byte[][] contents = {{1, 2, 3}, {4, 5}};
        upload(Clouds.DROPBOX, file, storedSplit(file, 0, contents[0]));
        upload(Clouds.GOOGLE_DRIVE, file, storedSplit(file, 1, contents[1]));

        boolean[] shared = new boolean[1];
        new ShareFilePushNotification(app, "f4", () -> shared[0] = true, "ida@example.com");
        waitUntil("file shared", () -> shared[0]);

        List<SplitVO> splits = storedSplits("f4");
        assertTrue(splits.get(0).cloudLink, splits.get(0).cloudLink.startsWith("https://www.dropbox.com/s/"));
        connectDropbox("ida@example.com");
        connectGoogleDrive("ida@example.com");
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(contents[i], FileUtils.readFileToByteArray(download(splits.get(i))));
        }
    }
}
