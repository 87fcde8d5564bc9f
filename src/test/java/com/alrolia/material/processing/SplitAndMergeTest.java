/*
 * Checks that an encrypted file survives splitting and merging, both with FileDivider/FileMerger
 * and with Raid5Divider/Raid5Merger, by decrypting each merged result and comparing it with the
 * bytes first encrypted. Before each test, 100,001 seeded random bytes are encrypted into
 * report.pdf under standInDir, and fileRef keeps the path and the symmetricKey that decrypt later
 * uses. Each test splits that file into cacheDir. A plain merge fails when one part is missing.
 * RAID5 rebuilds one lost part but reports an error when only one part is left.
 */
package com.alrolia.material.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrolia.StandInTest;
import com.alrolia.material.crypto.FileEncryptor;
import com.alrolia.material.util.FileDecryptor;
import com.alrolia.material.util.enums.RAID5_ERROR;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A file encrypted, split, merged back and decrypted is the file it was. */
public class SplitAndMergeTest extends StandInTest {

    private byte[] original;
    private FileVO fileRef;
    private File cacheDir;

    @Before
    public void encryptFile() throws Exception {
        // as FileListBaseActivity does: AES/CBC/PKCS7Padding comes from spongycastle
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        original = new byte[100_001];
        // A fixed seed makes the content the same on every run.
        new Random(7).nextBytes(original);
        cacheDir = standInDir.newFolder("cache");
        File encrypted = new File(standInDir.getRoot(), "report.pdf");
        fileRef = FileVO.mapFile(encrypted);
        fileRef.uuid = "f1";
        fileRef.filesize = original.length;
        // The ciphertext goes to the path that FileVO.mapFile recorded, which the tests read back
        // through fileRef.fileRef.
        new FileEncryptor(null, fileRef).encrypt(new ByteArrayInputStream(original), new FileOutputStream(encrypted));
    }

    @Test
    public void plainSplitMergesBack() throws Exception {
        File encrypted = new File(fileRef.fileRef);
        // Splits the encrypted file into three parts covering all of its bytes.
        List<SplitVO> splits = new FileDivider(fileRef, cacheDir).divide(3, encrypted.length());

        assertEquals(3, splits.size());
        File merged = new FileMerger().mergeFiles(files(splits), new File(cacheDir, "merged"));
        assertArrayEquals(original, decrypt(merged));
    }

    @Test
    public void plainMergeWithoutAPartFails() throws Exception {
        List<File> parts = files(new FileDivider(fileRef, cacheDir).divide(3, new File(fileRef.fileRef).length()));
        // The middle part's file is deleted but stays in the list, so the merger is handed a path
        // that no longer exists and returns null.
        assertTrue(parts.get(1).delete());

        assertNull(new FileMerger().mergeFiles(parts, new File(cacheDir, "merged")));
    }

    @Test
    public void raid5RebuildsALostSplit() throws Exception {
        List<SplitVO> splits = new Raid5Divider(fileRef, cacheDir).divide();
        List<File> parts = files(splits);
        // remove(1) takes the part out of the list and deletes its file, so the merger gets two of
        // the three parts.
        assertTrue(parts.remove(1).delete());

        File merged = new File(cacheDir, "merged");
        assertEquals(RAID5_ERROR.RAID5_MERGE_SUCCESS, new Raid5Merger().mergeFiles(parts, merged));
        assertArrayEquals(original, decrypt(merged));
    }

    @Test
    public void raid5NeedsTwoParts() throws Exception {
        List<File> parts = files(new Raid5Divider(fileRef, cacheDir).divide());

        // Handing over a single part gives RAID5_ERROR_FILE_NOT_EXIST instead of a merge.
        assertEquals(RAID5_ERROR.RAID5_ERROR_FILE_NOT_EXIST,
                new Raid5Merger().mergeFiles(parts.subList(0, 1), new File(cacheDir, "merged")));
    }

    @Test
    public void plainSplitGivesLeftoverBytesToTheLastParts() throws Exception {
        File small = standInDir.newFile("small");
        FileUtils.writeByteArrayToFile(small, new byte[10]);
        fileRef.fileRef = small.getAbsolutePath();

        // 10 bytes in 3 parts: 10 / 3 = 3 bytes each, and the leftover byte goes to the last part,
        // giving 3, 3 and 4.
        List<SplitVO> splits = new FileDivider(fileRef, cacheDir).divide(3, 10);

        long[] sizes = new long[3];
        for (SplitVO split : splits) {
            // Sizes are indexed by splitNumber, so the check does not depend on the order of the
            // returned list.
            sizes[split.splitNumber] = new File(split.split).length();
        }
        assertArrayEquals(new long[] {3, 3, 4}, sizes);
    }

    private static List<File> files(List<SplitVO> splits) {
        List<File> files = new ArrayList<>();
        for (SplitVO split : splits) {
            files.add(new File(split.split));
        }
        return files;
    }

    private byte[] decrypt(File merged) throws Exception {
        File plain = new File(cacheDir, "plain");
        // decryptFile must report success before the plain output is read back.
        assertTrue(new FileDecryptor().decryptFile(plain, merged, fileRef.symmetricKey));
        return FileUtils.readFileToByteArray(plain);
    }
}
