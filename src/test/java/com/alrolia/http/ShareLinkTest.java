/*
 * Sharing end to end: under hal's accounts, split 0 of file f4 goes to Dropbox and split 1 to
 * Google Drive. A ShareFilePushNotification to ida is built, and the test waits for its callback.
 * The stored split records are then read back. The Dropbox one must carry a public Dropbox link,
 * and ida, connected with her own accounts, must download each split byte for byte.
 */
package com.alrolia.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.alrolia.StandInTest;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import org.junit.Test;

import java.nio.file.Files;
import java.util.List;

/** A shared file's Dropbox split gets a public link; the contact fetches each split with their own accounts. */
public class ShareLinkTest extends StandInTest {

    @Test
    public void contactFetchesEachSplitThroughTheSharedLinks() throws Exception {
        signIn("hal@example.com");
        connectDropboxAndGoogleDrive("hal@example.com");
        FileVO file = newStoredFile("f4");
        byte[][] contents = {{1, 2, 3}, {4, 5}};
        uploadSplit(Clouds.DROPBOX, file, newStoredSplit(file, 0, contents[0]));
        uploadSplit(Clouds.GOOGLE_DRIVE, file, newStoredSplit(file, 1, contents[1]));

        // A one-element array lets the lambda set the flag, since a lambda may only capture
        // effectively final locals; waitUntil polls it.
        boolean[] shared = new boolean[1];
        new ShareFilePushNotification(app, "f4", () -> shared[0] = true, "ida@example.com");
        waitUntil("file shared", () -> shared[0]);

        List<SplitVO> splits = storedSplits("f4");
        assertTrue(splits.get(0).cloudLink, splits.get(0).cloudLink.startsWith("https://www.dropbox.com/s/"));
        connectDropboxAndGoogleDrive("ida@example.com");
        // Pairs splits.get(i) with contents[i], so storedSplits must list the splits by index, 0
        // then 1.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(contents[i], Files.readAllBytes(downloadSplit(splits.get(i)).toPath()));
        }
    }
}
