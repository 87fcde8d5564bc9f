/*
 * Runs files through the upload path of the file list activity: a document picked with the add
 * button, a shared PDF, camera photos and videos, and files that must be refused or that fail.
 * Documents is a content provider registered under another authority; it serves files from a
 * folder under standInDir, so picker and share intents carry content URIs as another app's would.
 * Each test signs in through signedInList, hands over a file and runs the started services.
 * uploaded then waits for the ENCRYPTED status and checks every split against the cloud folders,
 * Firebase and the backend. Other tests fill the Dropbox folder, expire its token or connect no
 * cloud, to check which clouds are left out and what the user is told.
 */
package com.alrolia.material.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alrolia.FirebaseRefs;
import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.standin.DropboxStandIn;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

/** Job 7: a file added from the picker, a share or the camera is encrypted, split, uploaded and listed. */
public class UploadFileTest extends StandInTest {

    /**
     * Also names the per-user Dropbox folder that fullDropbox fills and assertNothingUploaded
     * inspects.
     */
    private static final String USER = "ann@example.com";

    /** Another app's provider, as the picker and a share hand out its files: content://com.example.documents/name. */
    public static class Documents extends ContentProvider {
        /**
         * Matches the host of the URIs document builds, so the resolver routes them to this
         * provider.
         */
        static final String AUTHORITY = "com.example.documents";
        /**
         * Static because Robolectric creates the provider instance itself; document sets the
         * folder here before registering, and every call reads it at query or open time.
         */
        static File root;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // No existence check: for a missing file, File.length() is 0, so the row still has the
            // name with size 0.
            File file = new File(root, uri.getLastPathSegment());
            // Gives the display name, the size and a direct path in "_data", the columns a reader
            // may take the name, size or file from.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"});
            cursor.addRow(new Object[] {file.getName(), file.length(), file.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // ParcelFileDescriptor.open throws FileNotFoundException for a missing file, which is
            // how a document made with null content cannot be opened.
            return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns no URI, and delete and update affect no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A document of the other app with the given content (null: none, the provider can't open it). */
    private Uri document(String name, byte[] content) throws IOException {
        Documents.root = new File(standInDir.getRoot(), "documents");
        // mkdirs does nothing when the folder already exists, so several documents in one test
        // share it.
        Documents.root.mkdirs();
        // Registers a provider instance for the authority on each call; it reads root, which was
        // just set.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        // With null content no file is written, so query still answers with size 0 while openFile
        // fails.
        if (content != null) {
            Files.write(new File(Documents.root, name).toPath(), content);
        }
        return Uri.parse("content://" + Documents.AUTHORITY + "/" + name);
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // A fixed, varied pattern, for example i = 7 gives 7 * 31 + 1 = 218, stored as the
            // byte -38.
            b[i] = (byte) (i * 31 + i / 7);
        }
        return b;
    }

    private static byte[] jpeg() throws IOException {
        // A 640 by 480 RGB image with one pixel set, so the encoded JPEG is not a uniform image.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO writes real JPEG bytes, from which the upload can make a thumbnail.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The file list of the signed-in user (with Dropbox and Google Drive connected if asked), started by the intent. */
    private FileListBaseActivity signedInList(Intent intent, boolean clouds) throws Exception {
        signIn(USER);
        if (clouds) {
            connectDropboxAndGoogleDrive(USER);
        }
        // Granting these up front keeps the activity from stopping to request permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The intent is passed on to startFileList, so a share intent reaches the activity when it
        // starts.
        return startFileList(intent).get();
    }

    /** Picks the document with the add-file button's picker and runs the upload. */
    private void pick(FileListBaseActivity activity, Uri uri) {
        activity.findViewById(R.id.add_file).performClick();
        // The add button must start the system document picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picker's answer carries the chosen URI as its data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the service the result started, so the upload proceeds in the test thread.
        runStartedServices();
    }

    /** The status the list shows for the named file, or null while it is not listed. */
    private static String status(Activity activity, String name) {
        View row = fileRow(activity, name);
        return row == null ? null : textOf(row, R.id.statusText);
    }

    /** Whether a file with these bytes is kept in the cloud stand-in's folder. */
    private boolean inCloud(String folder, byte[] content) throws IOException {
        // Walks the folder tree breadth first; listFiles returns null for plain files and missing
        // paths, so those are compared by content, and a missing folder gives false.
        List<File> todo = new ArrayList<>(Collections.singletonList(new File(standInDir.getRoot(), folder)));
        while (!todo.isEmpty()) {
            File f = todo.remove(0);
            File[] children = f.listFiles();
            if (children != null) {
                todo.addAll(Arrays.asList(children));
            } else if (f.isFile() && Arrays.equals(content, Files.readAllBytes(f.toPath()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the list shows the file ENCRYPTED, then checks each split kept by its cloud (in the
     * given order of split numbers) and the metadata in Firebase and at the backend; returns the file.
     */
    private FileVO uploaded(Activity activity, String name, String... clouds) throws IOException {
        String encrypted = activity.getString(R.string.file_status_encrypted);
        // Compared through the string resource, because the row shows the localized status text.
        waitUntil(name + " listed as encrypted", () -> encrypted.equals(status(activity, name)));
        FileVO file = storedFileNamed(name);
        assertEquals(FileStatus.ENCRYPTED, file.filestatus);
        List<SplitVO> splits = storedSplits(file.uuid);
        // One split per cloud named, in split-number order.
        assertEquals(clouds.length, splits.size());
        for (int i = 0; i < clouds.length; i++) {
            assertEquals(clouds[i], splits.get(i).cloudType);
            assertNotNull(splits.get(i).cloudLink);
            // Maps the cloud type to its folder under standInDir; any type other than dropBox and
            // googleDrive is looked for under box.
            String folder = clouds[i].equals("dropBox") ? "dropbox" : clouds[i].equals("googleDrive") ? "gdrive" : "box";
            assertTrue(name + " split " + i + " in " + folder, inCloud(folder, Files.readAllBytes(new File(splits.get(i).split).toPath())));
        }
        String uuid = file.uuid;
        // The split metadata reaches Firebase after the list update, so the wait ends only when
        // the map has one entry per cloud.
        waitUntil("metadata of " + name + " in Firebase", () -> firebaseValue(FirebaseRefs.fileSplits(uuid)) instanceof Map
                && ((Map<?, ?>) firebaseValue(FirebaseRefs.fileSplits(uuid))).size() == clouds.length);
        Map<?, ?> metadata = (Map<?, ?>) firebaseValue(FirebaseRefs.file(uuid));
        assertEquals(name, metadata.get("filename"));
        assertEquals("ENCRYPTED", String.valueOf(metadata.get("filestatus")));
        assertNotNull(metadata.get("symmetricKeyString"));
        // The uploader's own entry under the user's files has status 1.
        assertEquals(1L, firebaseValue(FirebaseRefs.userFiles(AccountUtil.obtainEmailHash(app)).child(uuid).child("status")));
        waitUntilBackendRecords("files.json", uuid);
        return file;
    }

    /** The thumbnail made from the file, encrypted with its key, is served at the link Firebase keeps. */
    private void assertThumbnail(FileVO file) throws Exception {
        String link = (String) firebaseValue(FirebaseRefs.file(file.uuid).child("thumbDownloadLink"));
        assertNotNull("thumbnail link of " + file.filename, link);
        // PKCS5Padding with AES decrypts PKCS7-padded data, since both pad to 16-byte blocks. The
        // key is the file's own and the IV is the fixed 16-byte string.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, file.symmetricKey, new IvParameterSpec("1234567890987654".getBytes()));
        // The thumbnail kept in the cache directory as uuid_thumb.jpg must be non-empty and equal
        // to what the link serves once decrypted.
        byte[] thumb = Files.readAllBytes(new File(app.getCacheDir(), file.uuid + "_thumb.jpg").toPath());
        assertTrue(thumb.length > 0);
        assertArrayEquals(thumb, cipher.doFinal(IOUtils.toByteArray(new URL(link))));
    }

    @Test
    public void pickedFileIsUploaded() throws Exception {
        Uri uri = document("beach.jpg", jpeg());
        FileListBaseActivity activity = signedInList(new Intent(), true);

        pick(activity, uri);

        // With two clouds the first split goes to Google Drive and the second to Dropbox.
        FileVO file = uploaded(activity, "beach.jpg", "googleDrive", "dropBox");
        assertThumbnail(file);
    }

    @Test
    public void sharedFileIsUploaded() throws Exception {
        // ISO-8859-1 maps each byte to one char and back, so the PDF header plus 4000 pattern
        // bytes survive the String round trip unchanged.
        byte[] pdf = ("%PDF-1.4\n" + new String(bytes(4000), "ISO-8859-1")).getBytes("ISO-8859-1");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, document("report.pdf", pdf));
        FileListBaseActivity activity = signedInList(share, true);
        // The share intent makes the activity start the upload service on launch, which this runs.
        runStartedServices();

        FileVO file = uploaded(activity, "report.pdf", "googleDrive", "dropBox");
        assertThumbnail(file);
    }

    @Test
    public void cameraPhotoAndVideoAreUploaded() throws Exception {
        String[] actions = {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE};
        for (String action : actions) {
            // Registers a camera activity for both capture actions, so the activity finds one to
            // start for a photo and for a video.
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "com.example.camera.Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        FileListBaseActivity activity = signedInList(new Intent(), true);

        for (int button : new int[] {R.id.add_photo, R.id.add_video}) {
            activity.findViewById(button).performClick();
            ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
            // The photo button must start the image capture action and the video button the video
            // capture action.
            assertEquals(actions[button == R.id.add_photo ? 0 : 1], capture.intent.getAction());
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output URI must belong to the app's own provider, where the photo or video is to
            // be written.
            assertEquals("com.alrolia.files", output.getAuthority());
            // the camera app writes the photo or video where it was told, then answers
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                // A photo is written as JPEG bytes and a video as 6000 pattern bytes.
                out.write(button == R.id.add_photo ? jpeg() : bytes(6000));
            }
            // The camera answers with no data intent; the app must read the file from the output
            // URI it handed out.
            shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
            runStartedServices();

            // The listed name is the output URI's last path segment.
            uploaded(activity, output.getLastPathSegment(), "googleDrive", "dropBox");
        }
    }

    @Test
    public void raid5OnlyForPremiumWithTheSwitchOn() throws Exception {
        Uri plainUri = document("plain.bin", bytes(3000));
        Uri raidUri = document("raid.bin", bytes(3001));
        FileListBaseActivity activity = signedInList(new Intent(), true);
        // Recording this purchase and connecting Box adds a third cloud, so each upload makes
        // three splits.
        recordPurchase("alrolia_fourth_cloud_345");
        connectBox();

        pick(activity, plainUri);
        FileVO plain = uploaded(activity, "plain.bin", "googleDrive", "dropBox", "boxCloud");
        // Plain splits are consecutive slices, so joined in stored order they give back the
        // encrypted file exactly.
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (SplitVO split : storedSplits(plain.uuid)) {
            joined.write(Files.readAllBytes(new File(split.split).toPath()));
        }
        assertArrayEquals(Files.readAllBytes(new File(plain.fileRef).toPath()), joined.toByteArray());
        assertEquals(false, firebaseValue(FirebaseRefs.file(plain.uuid).child("raid5On")));

        // With the switch on, the next upload uses RAID5 parts in place of plain slices.
        PrefsAccessor.setThreeWaySplit(app, true);
        pick(activity, raidUri);
        FileVO raid = uploaded(activity, "raid.bin", "googleDrive", "dropBox", "boxCloud");
        // Each RAID5 part holds half of the encrypted length, rounded up: an encrypted length of
        // 3,009 would give 1,505.
        long half = (new File(raid.fileRef).length() + 1) / 2;
        for (SplitVO split : storedSplits(raid.uuid)) {
            byte[] part = Files.readAllBytes(new File(split.split).toPath());
            // Each part starts with an 11-byte ASCII header: RAID5_PART followed by the 1-based
            // split number.
            assertEquals("RAID5_PART" + (split.splitNumber + 1), new String(part, 0, 11, "US-ASCII"));
            assertEquals(11 + half, part.length);
        }
        assertEquals(true, firebaseValue(FirebaseRefs.file(raid.uuid).child("raid5On")));
    }

    /** Dropbox's folder of the user's files, full but for 100 bytes (a sparse file, full.bin, takes the room). */
    private File fullDropbox() throws IOException {
        // The per-user files folder that the Dropbox quota is counted over.
        File dropboxFiles = new File(standInDir.getRoot(), "dropbox/" + USER + "/files");
        dropboxFiles.mkdirs();
        try (RandomAccessFile full = new RandomAccessFile(new File(dropboxFiles, "full.bin"), "rw")) {
            full.setLength(DropboxStandIn.ALLOCATION - 100);
        }
        return dropboxFiles;
    }

    @Test
    public void cloudWithoutRoomForItsSplitOrWhoseRoomIsUnknownIsLeftOut() throws Exception {
        File dropboxFiles = fullDropbox();
        Uri uri = document("notes.txt", bytes(5000));
        FileListBaseActivity activity = signedInList(new Intent(), true);

        pick(activity, uri);

        // Dropbox is left out, so the only split is on Google Drive and equals the whole encrypted
        // file.
        FileVO file = uploaded(activity, "notes.txt", "googleDrive");
        assertArrayEquals(Files.readAllBytes(new File(file.fileRef).toPath()),
                Files.readAllBytes(new File(storedSplits(file.uuid).get(0).split).toPath()));
        // The Dropbox folder still holds only full.bin.
        assertEquals(1, dropboxFiles.list().length);

        // room again, but the Dropbox token has expired: the quota request fails
        new File(dropboxFiles, "full.bin").delete();
        // The second upload uses another name, so it gets its own listed row.
        new DBUtil().storeToken(app, "dbx-expired");
        pick(activity, document("more.txt", bytes(6000)));
        uploaded(activity, "more.txt", "googleDrive");
    }

    @Test
    public void uploadThatNoCloudTakesIsReportedFailed() throws Exception {
        // No clouds at sign-in; only Dropbox is connected after, and it is filled, so no cloud has
        // room.
        FileListBaseActivity activity = signedInList(new Intent(), false);
        connectDropbox(USER);
        File dropboxFiles = fullDropbox();
        String somethingWrong = activity.getString(R.string.something_wrong);

        pick(activity, document("big.txt", bytes(5000)));
        // The user sees the something_wrong text, and the file is never stored locally.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(somethingWrong, dialog.getContentView().getText().toString());
        dialog.dismiss();
        assertEquals(null, storedFileNamed("big.txt"));

        // room again, but a file takes the name of the app's Dropbox folder: the split's upload fails
        new File(dropboxFiles, "full.bin").delete();
        // createNewFile must succeed, so the name is taken by a plain file rather than a folder.
        assertTrue(new File(dropboxFiles, "alrolia").createNewFile());
        pick(activity, document("notes.txt", bytes(5000)));
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(somethingWrong, dialog.getContentView().getText().toString());
        // This time the file is stored locally with status ERROR, but nothing is written to
        // Firebase.
        assertEquals(FileStatus.ERROR, storedFileNamed("notes.txt").filestatus);
        assertEquals(null, firebaseValue(FirebaseRefs.files()));
    }

    @Test
    public void withoutCloudsTheUserIsTold() throws Exception {
        Uri uri = document("notes.txt", bytes(5000));
        FileListBaseActivity activity = signedInList(new Intent(), false);

        pick(activity, uri);

        // With no cloud connected, an alert dialog is shown with this message and the upload
        // stops.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("You are not logged into any cloud!", shadowOf(dialog).getMessage().toString());
        assertNothingUploaded(activity, "notes.txt");
    }

    @Test
    public void emptyOrUnreadableFileIsRefused() throws Exception {
        // Both are listed with size 0, but only the missing one cannot be opened; each must be
        // refused.
        Uri empty = document("empty.txt", new byte[0]);
        Uri missing = document("gone.txt", null);
        FileListBaseActivity activity = signedInList(new Intent(), true);
        String somethingWrong = activity.getString(R.string.something_wrong);

        for (Uri uri : Arrays.asList(empty, missing)) {
            pick(activity, uri);

            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(somethingWrong, dialog.getContentView().getText().toString());
            dialog.dismiss();
            // The name checked is the URI's last path segment.
            assertNothingUploaded(activity, uri.getLastPathSegment());
        }
    }

    private void assertNothingUploaded(Activity activity, String name) {
        // idle() lets any pending work finish before the checks, so a late upload would still be
        // seen.
        idle();
        assertEquals(null, status(activity, name));
        // The local list's root folder must be empty.
        assertEquals(Collections.emptyList(), readLocalFileList(data -> data.getFilesInDir("/")));
        assertEquals(null, firebaseValue(FirebaseRefs.files()));
        File dropbox = new File(standInDir.getRoot(), "dropbox/" + USER + "/files");
        // The Dropbox folder must be missing or empty.
        assertTrue(!dropbox.exists() || dropbox.list().length == 0);
    }
}
