/*
 * Works against the app's local file list database. Before each test a fresh data source is opened
 * and upgraded, and it is closed afterwards. Tests store a file with its splits and symmetric key,
 * and folders nested by parent id. They check reads, search, path building, and deletes that also
 * remove splits and subfolders. The contact test stores through a second source without calling
 * open.
 */
package com.alrolia.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrolia.StandInTest;
import com.alrolia.enums.FileStatus;
import com.alrolia.model.vo.ContactVO;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/** The local list keeps files, their splits and folders, and gives them back. */
public class FileListDataSourceTest extends StandInTest {

    /**
     * Opened, then upgraded, before every test and closed after it.
     */
    private FileListDataSource dataSource;

    @Before
    public void open() {
        dataSource = new FileListDataSource(app);
        dataSource.open();
        dataSource.upgradeDB();
    }

    @After
    public void close() {
        dataSource.close();
    }

    @Test
    public void keepsFilesWithSplits() {
        FileVO file = fileEntry("f1", "photo.jpg", "/", 1000);
        file.symmetricKey = new SecretKeySpec(new byte[32], "AES");
        dataSource.persistFileVO(file);
        for (int i = 0; i < 2; i++) {
            SplitVO split = new SplitVO();
            split.file_id = file.id;
            split.uuid = file.uuid;
            split.splitNumber = i;
            // Split 0 goes to googleDrive and split 1 to dropBox, so index 1 of the list read back
            // must carry the second split's fields.
            split.cloudType = i == 0 ? "googleDrive" : "dropBox";
            split.cloudLink = "link" + i;
            dataSource.createNewSplit(split);
        }

        FileVO stored = dataSource.getFile("f1");
        assertEquals("photo.jpg", stored.filename);
        assertEquals(FileStatus.ENCRYPTED, stored.filestatus);
        assertEquals(file.filesize, stored.filesize);
        // The symmetric key must come back equal to the one set, so it is stored with the file.
        assertEquals(file.symmetricKey, stored.symmetricKey);
        List<SplitVO> splits = dataSource.getSplitsFromFile("f1");
        assertEquals(2, splits.size());
        assertEquals("dropBox", splits.get(1).cloudType);
        assertEquals("link1", splits.get(1).cloudLink);

        // Deleting the file also removes its splits.
        dataSource.deleteFileVO("f1");
        assertNull(dataSource.getFile("f1"));
        assertTrue(dataSource.getSplitsFromFile("f1").isEmpty());
    }

    @Test
    public void keepsFoldersAndWhatLiesInThem() {
        dataSource.persistFolder(folderEntry("d1", "docs", "/", 1000));
        // d2 lies in d1 and f1 in d2, so the path of d2 is built from its parent chain as
        // /docs/old.
        dataSource.persistFolder(folderEntry("d2", "old", "d1", 1000));
        dataSource.persistFileVO(fileEntry("f1", "a.txt", "d2", 1000));
        dataSource.persistFileVO(fileEntry("f2", "b.txt", "/", 1000));

        // The root holds folder d1 and file f2, so the count of 2 includes the folder.
        assertEquals(2, dataSource.getFilesInDir("/").size());
        assertEquals("a.txt", dataSource.getFilesInDir("d2").get(0).filename);
        HashMap<String, String> dirs = dataSource.getAllDirs();
        assertEquals("/docs/old", dirs.get("d2"));
        assertEquals("/", dirs.get("/"));
        assertEquals("docs", dataSource.getCurrentDirName("d1"));
        // Search matches a partial name.
        assertEquals("b.txt", dataSource.searchForFiles("b.t").get(0).filename);
        // Deleting d1 also drops its subfolder d2 from the folder map.
        dataSource.deleteFileVO("d1");
        assertNull(dataSource.getAllDirs().get("d2"));
    }

    @Test
    public void contactIsStoredWithoutOpeningFirst() {
        ContactVO contact = new ContactVO();
        contact.email = "ben@example.com";
        // persistContactVO returns the stored contact, checked here by its email.
        assertEquals("ben@example.com", new ContactListDataSource(app).persistContactVO(contact).email);
    }
}
