/*
 * Runs one queued file upload at a time on the IntentService worker thread: the source is opened
 * and checked, encrypted into the app's files directory, recorded in the local file list, split
 * into one part per cloud with enough free space, and the parts are sent to the clouds on parallel
 * threads. The instance fields carry the current upload's state between these steps and are handed
 * on to the encryptor, the thumbnail uploader and the per-cloud runnables. Progress and errors go
 * back to the caller's Messenger as Messages whose what is a Messages value and whose data holds
 * the file reference or an UploadErrors value. The stored file status moves from ENCRYPTING to
 * BEAMING to ENCRYPTED, or to ERROR when a step of the cloud upload fails.
 */
package com.alrolia.material.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.SpaceUsage;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.firebase.database.FirebaseDatabase;
import com.onedrive.sdk.core.ClientException;
import com.alrolia.AlroLiaApp;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.enums.FileStatus;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.crypto.FileEncryptor;
import com.alrolia.material.processing.FileDivider;
import com.alrolia.material.processing.MetadataUploader;
import com.alrolia.material.processing.Raid5Divider;
import com.alrolia.material.upload.CloudUploadRunnable;
import com.alrolia.material.upload.ThumbUploader;
import com.alrolia.material.upload.UploadRunnableFactory;
import com.alrolia.material.util.AvailabilityUtil;
import com.alrolia.material.util.AvailabilityUtilFactory;
import com.alrolia.material.util.PathUtil;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.material.util.enums.UploadErrors;
import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.premium.PremiumData;
import com.alrolia.storage.FileHelper;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileUploadService extends IntentService {
    /**
     * Only this action is handled by onHandleIntent; intents with any other action are ignored.
     */
    private static final String ACTION_UPLOAD_FILE = "com.alrolia.material.action.ACTION_UPLOAD_FILE";

    private static final String EXTRA_FILE_URI = "com.alrolia.material.action.EXTRA_FILE_URI";
    private static final String EXTRA_MODE = "com.alrolia.material.action.EXTRA_MODE";
    private static final String EXTRA_MESSENGER = "com.alrolia.material.action.EXTRA_MESENGER";

    private static final String EXTRA_DIR = "com.alrolia.material.action.EXTRA_DIR";

    /**
     * Public keys under which receivers read the file reference or the error from each Message's
     * data bundle.
     */
    public static final String EXTRA_FILEREF = "com.alrolia.material.action.EXTRA_FILEREF";
    public static final String EXTRA_UPLOAD_ERROR = "com.alrolia.material.action.EXTRA_UPLOAD_ERROR";

    private static final String TAG = FileUploadService.class.toString();

    /**
     * Set fresh for each intent; every use opens it and closes it again around one write.
     */
    private FileListDataSource dataSource;
    /**
     * File reference for the current upload, shared by reference with the encryptor, thumbnail
     * uploader and upload runnables, so their changes to it are what later gets persisted.
     */
    private FileVO fileRef;
    /**
     * Reply channel to the caller; it may be null, in which case deliverMessage drops every
     * message.
     */
    private Messenger messenger;
    private File filesDir;
    /**
     * Encrypted copy kept in the app's files directory under the original display name; its
     * length, not originalSize, sizes the normal split.
     */
    private File encryptedFile;
    /**
     * Opened once in accessAndCheckFile and consumed by the encryptor; it is also stored on
     * fileRef as fileIS.
     */
    private InputStream originalFileInputStream;
    private String originalName;
    /**
     * Plaintext size in bytes, always at least 1 once accessAndCheckFile returns; it is used to
     * check free space per cloud.
     */
    private long originalSize;
    /**
     * Forwarded unchanged to each upload runnable.
     */
    private UploadMode mode;


    /**
     * Starts this service to upload the given file. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUploadNormalFile(Context context, Uri filePath, Messenger messenger) {
        // Queues an upload into the root directory "/"; IntentService runs queued intents one
        // after another, so a second call waits until the first upload has finished.
        Intent intent = new Intent(context, FileUploadService.class);
        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(EXTRA_FILE_URI, filePath);
        intent.putExtra(EXTRA_MODE, UploadMode.NORMAL);
        intent.putExtra(EXTRA_MESSENGER, messenger);
        intent.putExtra(EXTRA_DIR, "/");
        context.startService(intent);
    }

    /**
     * Same as the overload above but with a target directory; a null dir keeps whatever dir
     * FileVO.mapFile set on the reference.
     */
    public static void startActionUploadNormalFile(Context context, Uri filePath, String dir, Messenger messenger) {
        Intent intent = new Intent(context, FileUploadService.class);
        intent.setAction(ACTION_UPLOAD_FILE);
        intent.putExtra(EXTRA_FILE_URI, filePath);
        intent.putExtra(EXTRA_MODE, UploadMode.NORMAL);
        intent.putExtra(EXTRA_MESSENGER, messenger);
        intent.putExtra(EXTRA_DIR, dir);
        context.startService(intent);
    }

    public FileUploadService() {
        super("FileUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resolved on every intent, before the action check, so it is in place for
        // createEncryptedFileAndFileref.
        filesDir = PathUtil.getFileDirectory(this);
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD_FILE.equals(action)) {
                dataSource = new FileListDataSource(getApplicationContext());
                mode = (UploadMode) intent.getSerializableExtra(EXTRA_MODE);
                messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
                Uri fileUri = intent.getParcelableExtra(EXTRA_FILE_URI);
                String dir = intent.getStringExtra(EXTRA_DIR);
                // Only failures before the cloud step arrive here, because
                // handleActionUploadFileToClouds catches its own UploadServiceException and marks
                // the file as ERROR itself.
                try {
                    prepareFiles(fileUri, dir);
                } catch (UploadServiceException ex) {
                    ex.printStackTrace();
                    sendErrorMessage(ex.getUploadError());
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorMessage(UploadErrors.FILE_NOT_FOUND);
                }
            }
        }

    }

    /**
     * Blocks the worker thread, polling the connection every 8 seconds, and starts the cloud
     * upload only once a network is connected; later intents stay queued for the whole wait.
     */
    private void addToQueue(Uri fileUri) {
        while (!isNetworkAvailable()) {
            //wait
            try {
                Thread.sleep(8000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        handleActionUploadFileToClouds(fileUri);
    }

    /**
     * Order matters: the clouds are fixed before encryption because the part count equals the
     * cloud count, and the file is saved to the data source before splitting so that the splits
     * and later updates refer to an existing record.
     */
    private void handleActionUploadFileToClouds(Uri fileUri) {
        try {
            // A cloud counts as available when its AvailabilityUtil says so; this does not yet
            // look at free space.
            List<Clouds> availableClouds = checkAvailableClouds();
            if (availableClouds.isEmpty()) {
                throw new UploadServiceException(UploadErrors.NO_CLOUDS_AVAILABLE);
            }
            HashMap<Clouds, Long> availableEmptySpace = checkEmptySpace(availableClouds);
            // May shrink the list further and throws UPLOAD_FAILED when no cloud has room for its
            // part.
            availableClouds = updateAvailableClouds(availableClouds, availableEmptySpace);
            Log.d(TAG, "handleActionUploadFileToClouds: available Clouds:" + availableClouds.toString());
            encryptFile();
            saveFileToDatasource();
            createAndUploadThumb(fileUri);
            // One part per remaining cloud, for example three parts for Google Drive, Dropbox and
            // OneDrive.
            List<SplitVO> splits = splitFile(availableClouds.size());
            // uploadSplits pairs part i with cloud i, so the two lists must have the same length.
            if (availableClouds.size() != splits.size()) {
                throw new UploadServiceException(UploadErrors.CLOUD_SPLIT_INEQUAL);
            }
            List<Thread> threads = uploadSplits(availableClouds, splits);
            // Runs while the upload threads are still working, so it stores the BEAMING state
            // together with whatever the threads have already changed on fileRef.
            updateFilerefInDatasource();
            // Returns only after every started thread has ended, so the cloudLink checks below see
            // each thread's final result.
            waitForThreadsToFinish(threads);
            // a split that no cloud took (no network, or its upload failed) leaves the file unreadable
            for (SplitVO split : splits) {
                if (TextUtils.isEmpty(split.cloudLink)) {
                    throw new UploadServiceException(UploadErrors.UPLOAD_FAILED);
                }
            }
            // ENCRYPTED marks the finished upload; the metadata is uploaded only after this status
            // is saved.
            fileRef.filestatus = FileStatus.ENCRYPTED;
            updateFilerefInDatasource();
            MetadataUploader metadataUploader = new MetadataUploader(getApplicationContext());
            metadataUploader.uploadMetadata(fileRef, splits);

            sendUploadCompleteMsg();
            Log.d(TAG, "FILE UPLOAD FINISHED - SERVICE EXITING");
        } catch (UploadServiceException ex) {
            ex.printStackTrace();
            sendErrorMessage(ex.getUploadError());
            // fileRef is built in prepareFiles before this method runs, so a failure here leaves a
            // stored record to mark as ERROR.
            if (fileRef != null) {
                fileRef.filestatus = FileStatus.ERROR;
                updateFilerefInDatasource();
            }
        }
    }

    /**
     * Reads the same URI again rather than the already consumed input stream.
     */
    private void createAndUploadThumb(Uri fileUri) {
        ThumbUploader thumbUploader =  new ThumbUploader(fileRef, fileUri, getApplicationContext());
        thumbUploader.uploadEncryptedThumb();
    }

    /**
     * Keeps only the clouds whose free space holds an equal share of the file and recomputes the
     * share after each removal. Example: 900 bytes over 3 clouds gives 300 per cloud; Dropbox with
     * 200 free is dropped; the next call checks 450 per cloud on the other two, and the recursion
     * stops once a pass removes nothing.
     */
    private List<Clouds> updateAvailableClouds(List<Clouds> availableClouds, HashMap<Clouds, Long> availableEmptySpace) throws UploadServiceException {
        // no cloud has room for its share of the file
        if (availableClouds.isEmpty()) {
            throw new UploadServiceException(UploadErrors.UPLOAD_FAILED);
        }
        int removed = 0;
        // Integer division rounds down; a file smaller than the cloud count gives a share of 0,
        // which every cloud passes.
        long splitSize = originalSize / availableClouds.size();
        // iterate over a copy, clouds without enough space are removed from the list
        for (Clouds cloud : new ArrayList<>(availableClouds)) {
            switch (cloud) {
                case GOOGLE_DRIVE:
                    if (availableEmptySpace.get(Clouds.GOOGLE_DRIVE) < splitSize) {
                        availableClouds.remove(Clouds.GOOGLE_DRIVE);
                        removed++;
                    }
                    break;
                case DROPBOX:
                    if (availableEmptySpace.get(Clouds.DROPBOX) < splitSize) {
                        availableClouds.remove(Clouds.DROPBOX);
                        removed++;
                    }
                    break;
                case BOXCLOUD:
                    if (availableEmptySpace.get(Clouds.BOXCLOUD) < splitSize) {
                        availableClouds.remove(Clouds.BOXCLOUD);
                        removed++;
                    }
                    break;
                case ONEDRIVE:
                    if (availableEmptySpace.get(Clouds.ONEDRIVE) < splitSize) {
                        availableClouds.remove(Clouds.ONEDRIVE);
                        removed++;
                    }
                    break;

            }
        }
        // A smaller list means a larger share, so the clouds that were kept must be checked again.
        if (removed > 0) {
            return updateAvailableClouds(availableClouds, availableEmptySpace);
        }
        return availableClouds;
    }

    /**
     * Asks each listed cloud for its free bytes; every case puts an entry for its cloud, using 0
     * when the query fails or the account is not set up, so updateAvailableClouds then drops that
     * cloud whenever the share is at least 1 byte.
     */
    private HashMap<Clouds, Long> checkEmptySpace(List<Clouds> availableClouds) {
        // Takes the application context from the default Firebase app instance.
        Context context = FirebaseDatabase.getInstance().getReference().getDatabase().getApp().getApplicationContext();
        HashMap<Clouds, Long> emptySpace = new HashMap<>();
        for (Clouds cloud : availableClouds) {
            switch (cloud) {
                case GOOGLE_DRIVE: {
                    GDUtil gdUtil = new GDUtil();
                    // A null result means no stored Google Drive login for this device.
                    GDAuthVO authVO = gdUtil.getToken(context);
                    if (authVO != null) {
                        String accountName = authVO.getAccountName();
                        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                                context, Collections.singletonList(DriveScopes.DRIVE));
                        // Set the saved account name
                        mCredential.setSelectedAccountName(accountName);
                        com.google.api.services.drive.Drive mService = new com.google.api.services.drive.Drive.Builder(
                                AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential)
                                .setApplicationName("AlroLia")
                                .build();

                        // Query the storage quota
                        try {
                            About result = mService.about().get().setFields("storageQuota").execute();
                            // Free space is the quota limit minus usage. If the request throws, it
                            // counts as 0 free bytes.
                            emptySpace.put(Clouds.GOOGLE_DRIVE, (result.getStorageQuota().getLimit() - result.getStorageQuota().getUsage()));
                        } catch (IOException e) {
                            e.printStackTrace();
                            emptySpace.put(Clouds.GOOGLE_DRIVE, 0L);
                        }


                    } else {
                        // Google Drive settings not found
                        emptySpace.put(Clouds.GOOGLE_DRIVE, 0L);
                    }
                    break;


                }
                case DROPBOX: {
                    DBUtil dbUtil = new DBUtil();
                    String accessToken = dbUtil.getToken(context);
                    // Check if token has been read successfully
                    if (TextUtils.isEmpty(accessToken)) {
                        accessToken = Auth.getOAuth2Token();
                        // store the token
                        dbUtil.storeToken(context, Auth.getOAuth2Token());
                    }


                    DbxRequestConfig config = new DbxRequestConfig("alrolia");
                    DbxClientV2 client = new DbxClientV2(config, accessToken);

                    try {
                        SpaceUsage spaceUsage = client.users().getSpaceUsage();
                        if (spaceUsage != null) {
                            // Free space is the individual allocation minus the bytes used; a null
                            // reply counts as 0.
                            emptySpace.put(Clouds.DROPBOX, spaceUsage.getAllocation().getIndividualValue().getAllocated() - spaceUsage.getUsed());
                        } else {
                            emptySpace.put(Clouds.DROPBOX, 0L);
                        }
                    } catch (DbxException e) {
                        // A failed request counts as 0 free bytes.
                        e.printStackTrace();
                        emptySpace.put(Clouds.DROPBOX, 0L);
                    }
                    break;
                }
                // Box has no catch here, so any runtime failure from the session goes past the
                // 0-byte fallback used by the other clouds.
                case BOXCLOUD:
                    long max = AlroLiaApp.getBoxSession(getApplicationContext()).getUser().getSpaceAmount();
                    long used = AlroLiaApp.getBoxSession(getApplicationContext()).getUser().getSpaceUsed();
                    emptySpace.put(Clouds.BOXCLOUD, (max - used));
                    break;
                case ONEDRIVE:
                    // A null OneDrive client means no signed-in OneDrive session, which counts as
                    // 0 free bytes.
                    if (AlroLiaApp.getOneDriveClient() != null) {
                        try {
                            com.onedrive.sdk.extensions.Drive results = AlroLiaApp.getOneDriveClient().getDrive().buildRequest().get();
                            emptySpace.put(Clouds.ONEDRIVE, (results.quota.total - results.quota.used));
                        } catch (ClientException e) {
                            e.printStackTrace();
                            emptySpace.put(Clouds.ONEDRIVE, 0L);
                        }
                    } else {
                        emptySpace.put(Clouds.ONEDRIVE, 0L);
                    }
                    break;
            }
        }
        return emptySpace;
    }

    /**
     * Keeps the order of Clouds.values(), which decides which cloud gets which part index.
     */
    private List<Clouds> checkAvailableClouds() {
        List<Clouds> availableClouds = new ArrayList<>();
        for (Clouds cloud : Clouds.values()) {
            if (cloudAvailable(cloud)) {
                availableClouds.add(cloud);
            }
        }
        return availableClouds;
    }

    private boolean cloudAvailable(Clouds cloud) {
        AvailabilityUtil availabilityUtil = AvailabilityUtilFactory.getAvailabilityUtil(cloud);
        return availabilityUtil.isAvailable(getApplicationContext());
    }

    /**
     * Runs the steps in order: the file is checked, the reference is built, the file descriptor is
     * attached, and the upload runs at once when online or otherwise waits in addToQueue for a
     * network.
     */
    private void prepareFiles(Uri fileUri, String dir) throws UploadServiceException, IOException {
        sendProcessingStartedMsg();
        accessAndCheckFile(fileUri);
        createEncryptedFileAndFileref();
        setFileDescriptorFromUri(fileUri);
        // ENCRYPTING is only set on the object here; it is first written to storage by
        // saveFileToDatasource.
        if (dir != null) {
            fileRef.dir = dir;
        }
        fileRef.filestatus = FileStatus.ENCRYPTING;
        if (isNetworkAvailable()) {
            handleActionUploadFileToClouds(fileUri);
        } else {
            addToQueue(fileUri);
        }
    }

    /**
     * Fills originalFileInputStream, originalName and originalSize, or throws FILE_NOT_FOUND when
     * the stream cannot be opened, no usable name is found or the size is below 1 byte.
     */
    private void accessAndCheckFile(Uri fileUri) throws UploadServiceException, IOException, NumberFormatException {
        originalFileInputStream = getContentResolver().openInputStream(fileUri);
        File file = new File(fileUri.getPath());
        if (originalFileInputStream == null) {
            throw new UploadServiceException(UploadErrors.FILE_NOT_FOUND);
        }
        // Only the last path part of the display name is kept, for example "a/b/report.pdf"
        // becomes "report.pdf", so that the encrypted copy built from it stays directly inside
        // filesDir.
        originalName = FileHelper.getDisplayNameFromURI(getApplicationContext(),fileUri);
        if (!TextUtils.isEmpty(originalName)) {
            originalName = new File(originalName).getName();
        }
        // With no display name the last segment of the URI path is used instead.
        if (TextUtils.isEmpty(originalName)) {
            originalName = file.getName();
        }
        // "." and ".." would name a directory rather than a file inside filesDir.
        if (TextUtils.isEmpty(originalName) || ".".equals(originalName) || "..".equals(originalName)) {
            throw new UploadServiceException(UploadErrors.FILE_NOT_FOUND);
        }
        // For a content URI the path usually is not a local file, so length returns 0 and the size
        // comes from the content provider instead; a size string that is not a number throws
        // NumberFormatException.
        long fileSize = file.length();
        if (fileSize == 0) {
            String sizeFromURI = FileHelper.getSizeFromURI(getApplicationContext(), fileUri);
            if (!TextUtils.isEmpty(sizeFromURI)) {
                fileSize = Long.parseLong(sizeFromURI);
            }
        }
        if (fileSize < 1) {
            throw new UploadServiceException(UploadErrors.FILE_NOT_FOUND);
        }
        originalSize = fileSize;
    }

    /**
     * Must run after accessAndCheckFile, since it needs originalName, originalSize and the opened
     * stream.
     */
    private void createEncryptedFileAndFileref() throws FileNotFoundException {
        encryptedFile = new File(filesDir, originalName);
        fileRef = FileVO.mapFile(encryptedFile);
        FileListDataSource dataSource = new FileListDataSource(getApplicationContext());
        dataSource.open();
        // The id is the number of files already stored, for example 5 stored files give id 5.
        fileRef.id = dataSource.getAllFiles().size();
        dataSource.close();
        fileRef.filesize = originalSize;
        // A random UUID without its hyphens, 32 hex characters.
        fileRef.uuid = UUID.randomUUID().toString().replaceAll("-", "");
        fileRef.fileIS = originalFileInputStream;
    }

    /**
     * A null descriptor from the resolver leaves fileRef.fileDescriptor unset without any error.
     */
    private void setFileDescriptorFromUri(Uri fileUri) throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor =
                getApplicationContext().getContentResolver().openFileDescriptor(fileUri, "r");
        if (parcelFileDescriptor != null) {
            fileRef.fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        }
    }

    /**
     * Any exception from the encryptor, including a failed output stream, is reported as
     * ENCRYPTION_FAILED, which sets the file status to ERROR.
     */
    private void encryptFile() throws UploadServiceException {
        sendEncryptionStartedMsg();
        FileEncryptor fileEncryptor = new FileEncryptor(messenger, fileRef);
        try {
            fileEncryptor.encrypt(originalFileInputStream, new FileOutputStream(encryptedFile));
        } catch (Exception e) {
            e.printStackTrace();
            throw new UploadServiceException(UploadErrors.ENCRYPTION_FAILED);
        }
        // Setting progress to 100 here makes the finished message show completion whatever the
        // encryptor reported last.
        fileRef.progressEncrypt = 100;
        sendEncryptionFinishedMsg();
    }

    /**
     * The first write of this upload's record; later writes go through updateFilerefInDatasource.
     */
    private void saveFileToDatasource() {
        dataSource.open();
        dataSource.persistFileVO(fileRef);
        // The index value joins size and added time, for example "2048-" followed by addedOn's
        // text.
        dataSource.addFileToIndex(fileRef.filename, fileRef.filesize + "-" + fileRef.addedOn.toString());
        dataSource.close();
    }


    /**
     * Overwrites the stored record with the current state of fileRef, including changes made by
     * other threads.
     */
    private void updateFilerefInDatasource() {
        dataSource.open();
        dataSource.updateFile(fileRef);
        dataSource.close();
    }

    /**
     * Splits are saved before the FILE_SPLIT event, and an IOException from splitting or saving
     * becomes SPLITTING_FAILED.
     */
    private List<SplitVO> splitFile(int numberOfClouds) throws UploadServiceException {
        sendEvent(Messages.SPLITTING_STARTED);
        List<SplitVO> splits = null;
        try {
            splits = splitUpFile(numberOfClouds);
            addSplitsToDatasource(splits);
            sendEvent(Messages.FILE_SPLIT);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UploadServiceException(UploadErrors.SPLITTING_FAILED);
        }
        return splits;

    }

    private List<SplitVO> splitUpFile(int numberOfClouds) throws IOException {
        List<SplitVO> splits;
        // The RAID 5 layout is used only with exactly three clouds, the setting turned on and a
        // premium user; otherwise the plain divider makes numberOfClouds parts.
        if (numberOfClouds == 3 && PrefsAccessor.isRaid5Enabled(getApplicationContext()) && PremiumData.getInstance().isPremiumUser(null)) {
            fileRef.raid5On = true;
            Raid5Divider raid5Divider = new Raid5Divider(fileRef, getCacheDir());
            splits = raid5Divider.divide();
        } else {
            FileDivider fileDivider = new FileDivider(fileRef, getCacheDir());
            // Sized from the encrypted file, which may differ from originalSize.
            splits = fileDivider.divide(numberOfClouds, encryptedFile.length());
        }
        return splits;
    }

    /**
     * Saves every part in one open session of the data source.
     */
    private void addSplitsToDatasource(List<SplitVO> splits) {
        dataSource.open();
        for (SplitVO split : splits) {
            dataSource.createNewSplit(split);
        }
        dataSource.close();
    }


    /**
     * Marks the file as BEAMING before any thread starts, then starts one thread per part and
     * returns the started threads without waiting for them.
     */
    public List<Thread> uploadSplits(List<Clouds> availableClouds, List<SplitVO> splits) {
        setStatusAndUpdateUI();
        List<Thread> uploadThreads = new ArrayList<>();
        // Offline, no thread is started and the list stays empty, so no part gets a cloudLink and
        // the caller then fails with UPLOAD_FAILED.
        if (isNetworkAvailable()) {
            // Index i links split i to cloud i; the lengths were checked as equal by the caller.
            for (int i = 0; i < splits.size(); i++) {
                Clouds cloud = availableClouds.get(i);
                SplitVO split = splits.get(i);
                Thread cloudThread = resolveCloudAndUpload(cloud, split);
                if (cloudThread != null) {
                    uploadThreads.add(cloudThread);
                }
            }
        }
        return uploadThreads;
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void setStatusAndUpdateUI() {
        fileRef.filestatus = FileStatus.BEAMING;
        updateFilerefInDatasource();
        sendEvent(Messages.UPLOAD_STARTED);
    }

    /**
     * Returns null when the factory has no runnable for the cloud; that part is then never
     * uploaded and later fails the cloudLink check.
     */
    private Thread resolveCloudAndUpload(Clouds cloud, SplitVO split) {
        Thread thread = null;
        CloudUploadRunnable runnable = UploadRunnableFactory.getRunnable(cloud);
        if (runnable != null) {
            runnable.injectDependencies(getApplicationContext(), fileRef, split, messenger);
            runnable.setMode(mode);
            thread = new Thread(runnable);
            thread.start();
        }
        return thread;
    }

    /**
     * Joins the threads one after another; an interrupt while waiting stops the wait and fails the
     * upload, and UPLOAD_FINISHED is sent only when every join returns.
     */
    public void waitForThreadsToFinish(List<Thread> threads) throws UploadServiceException {
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                throw new UploadServiceException(UploadErrors.UPLOAD_FAILED);
            }
        }
        sendEvent(Messages.UPLOAD_FINISHED);
    }


    /**
     * Every progress event carries the current fileRef so the receiver can show per-file state.
     */
    private void sendEvent(Messages event) {
        Bundle data = getBundleWithFileref();
        sendMessageToUI(data, event.getValue());
    }

    private void sendProcessingStartedMsg() {
        Bundle data = getBundleWithFileref();
        sendMessageToUI(data, Messages.PROCESSING_FILE_STARTED.getValue());
    }

    private void sendEncryptionStartedMsg() {
        Bundle data = getBundleWithFileref();
        sendMessageToUI(data, Messages.ENCRYPTION_STARTED.getValue());
    }

    private void sendEncryptionFinishedMsg() {
        Bundle data = getBundleWithFileref();
        sendMessageToUI(data, Messages.FILE_ENCRYPTED.getValue());


    }

    private void sendUploadCompleteMsg() {
        Bundle data = getBundleWithFileref();
        sendMessageToUI(data, Messages.UPLOAD_SUCCESS.getValue());
    }

    /**
     * Holds whatever fileRef points to when called, so the processing-started message can go out
     * before this intent's reference is built.
     */
    private Bundle getBundleWithFileref() {
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_FILEREF, fileRef);
        return data;
    }

    /**
     * Error messages carry only the error value, not the file reference.
     */
    private void sendErrorMessage(UploadErrors error) {
        Bundle data = new Bundle();
        data.putSerializable(EXTRA_UPLOAD_ERROR, error);
        sendMessageToUI(data, Messages.UPLOAD_ERROR.getValue());
    }

    private void sendMessageToUI(Bundle data, int event) {
        // The log line finds the event's name by using the value as an index into
        // Messages.values().
        Log.d(TAG, "delivering to ui: " + Messages.values()[event]);
        Message msg = createMessage(data, event);
        deliverMessage(msg);
    }

    /**
     * Message.obtain reuses a pooled Message instead of allocating a new one.
     */
    private Message createMessage(Bundle data, int event) {
        Message msg = Message.obtain();
        msg.setData(data);
        msg.what = event;
        return msg;
    }

    /**
     * A RemoteException, raised when the receiving side no longer exists, is logged and the upload
     * goes on without reporting.
     */
    private void deliverMessage(Message msg) {
        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d(TAG, "remote end not found");
            }
        }
    }

}
