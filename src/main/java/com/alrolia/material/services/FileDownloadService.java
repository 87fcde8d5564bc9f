package com.alrolia.material.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.alrolia.material.download.DownloadRunnableFactory;
import com.alrolia.material.download.FileDownloadRunnable;
import com.alrolia.material.download.SplitDownloadListener;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.processing.FileMerger;
import com.alrolia.material.processing.Raid5Merger;
import com.alrolia.material.util.AvailabilityUtil;
import com.alrolia.material.util.AvailabilityUtilFactory;
import com.alrolia.material.util.CloudTypeToEnumMapper;
import com.alrolia.material.util.FileDecryptor;
import com.alrolia.material.util.PathUtil;
import com.alrolia.material.util.SplitFileComparator;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.RAID5_ERROR;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloadService extends IntentService implements SplitDownloadListener {

    private static final String ACTION_DOWNLOAD = "com.alrolia.material.services.action.DOWNLOAD";

    private static final String TAG = FileDownloadService.class.toString();

    private static final String EXTRA_UUID = "com.alrolia.material.services.extra.FILE_UUID";
    private static final String EXTRA_MESSENGER = "com.alrolia.material.services.extra.FILE_MESSENGER";
    private static final String EXTRA_THUMB = "com.alrolia.material.services.extra.FILE_THUMB";

    public static final String BUNDLE_EXTRA_CLOUD_LIST = "com.alrolia.material.services.extra.CLOUD_LIST";
    public static final String BUNDLE_EXTRA_FILEPATH = "com.alrolia.material.services.extra.FILE_PATH";

    public static final int ERROR = 666;

    private Messenger messenger;
    private List<File> splitFiles;
    private List<SplitVO> splits;
    private FileVO fileRef;
    private Boolean thumb;
    private File encryptedFile;
    private Clouds.OnCloudError listener;


    public FileDownloadService() {
        super("FileDownloadService");
    }

    /**
     * Starts this service to download the file with the given uuid and binds to it.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDownload(Context context, String uuid, Messenger messenger, ServiceConnection serviceConnection) {
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_UUID, uuid);
        intent.putExtra(EXTRA_MESSENGER, messenger);
        // The same intent is used both to start and to bind. While bound, the client can reach
        // this instance through the binder, for example to call registerClient.
        context.startService(intent);

        context.bindService(intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public static void startActionDownload(Context context, String uuid, Messenger messenger) {
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_UUID, uuid);
        intent.putExtra(EXTRA_MESSENGER, messenger);
        context.startService(intent);
    }

    public static void startActionDownloadAndCreateThumb(Context context, String uuid, Messenger messenger) {
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_UUID, uuid);
        intent.putExtra(EXTRA_MESSENGER, messenger);
        intent.putExtra(EXTRA_THUMB, true);
        context.startService(intent);
    }
    /**
     * f must implement Clouds.OnCloudError, otherwise the cast throws ClassCastException. The
     * listener is not reset between intents, so it is passed to every later download.
     */
    public void registerClient(Fragment f){
        listener = (Clouds.OnCloudError)f;
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                final String uuid = intent.getStringExtra(EXTRA_UUID);
                messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
                //if thumb was not put in bundle, it will be false
                thumb = intent.getBooleanExtra(EXTRA_THUMB, false);

                // A new synchronized list is created for each request because pushFile may be
                // called from several download threads at once.
                splitFiles = Collections.synchronizedList(new ArrayList<File>());
                handleActionDownload(uuid);
            }
        }
    }

    /**
     * Downloads the splits of the file with the given uuid, unless the encrypted
     * file is already on disk, and then decrypts it.
     */
    private void handleActionDownload(final String uuid) {

        //set File reference from fileRef UUID
        fileRef = getFileFromUUID(uuid);


        if(fileRef != null) {

            //check whether fileRef is set in FileVO
            if (fileRef.fileRef == null) {
                // When no path is stored, the file directory plus the filename is used. This path
                // is set only on the in-memory object.
                fileRef.fileRef = PathUtil.getFileDirectory(getApplicationContext()).getAbsolutePath() + "/"
                        + fileRef.filename;
            }
            encryptedFile = new File(fileRef.fileRef);


            Log.d(TAG, "fileref size before start: " + fileRef.filesize);



            //check whether encrypted file already exists
            if(encryptedFile.exists() && encryptedFile.length() != 0){
                Log.d(TAG, "handleActionDownload: found encrypted file on disk");

                //TODO: VALIDATE ENCRYPTED FILE
            }
            //encrypted file does not exist; get splits from database
            else{
                //get splits
                splits = getSplitsFromUUID(uuid);

                //check cloud availability before starting the downloads
                List<Clouds> unavailableClouds = checkCloudAvailability(splits);

                //if there are unavailable clouds do not attempt the downloads
                //inform user and request cloud reconnection
                if(!unavailableClouds.isEmpty()) {
                    // Returns before any download or decryption, so the client gets only
                    // CLOUDS_UNAVAILABLE for this request.
                    sendUnavailableCloudsError(unavailableClouds);
                    return;
                }


                //start spawning a thread for each download
                ArrayList<Thread> threads = new ArrayList<>();
                for(SplitVO split : splits) {

                    // Splits with no cloudType start no thread, but splits.size() in pushFile
                    // still counts them.
                    if(split != null && split.cloudType != null) {
                        FileDownloadRunnable fdr = DownloadRunnableFactory.getRunnable(split.cloudType);
                        // The assert runs only when assertions are enabled. Otherwise a null
                        // runnable throws on the next line.
                        assert fdr != null;
                        fdr.injectDependencies(this, split, this);
                        fdr.setListener(listener);
                        Thread t = new Thread(fdr);
                        threads.add(t);
                        t.start();
                    }

                }


                // Every download thread is joined before openCompleteFile reads encryptedFile. An
                // interrupted join is only logged, and the remaining threads are still joined.
                for(Thread t : threads) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // pushFile merges only when every split came: a RAID 5 file rebuilds the split
                // of a cloud that failed from the two others
                if (fileRef.raid5On && splitFiles.size() == splits.size() - 1) {
                    sortSplitFiles();
                    tryRaidMerge(encryptedFile);
                }
            }

            openCompleteFile();
        }

    }

    private void openCompleteFile() {

        // The plaintext goes to the cache directory under the file's own name, where the
        // clear-cache action of FileDeletionService deletes it.
        final File decryptedFile = new File(getCacheDir(), fileRef.filename);

        // If the encrypted file is missing or empty (a split failed), the client is told the download failed.
        if(encryptedFile.length() > 0){
            FileDecryptor decryptor = new FileDecryptor();
            boolean decryptionSuccess = decryptor.decryptFile(decryptedFile, encryptedFile, fileRef.symmetricKey);

            Log.d(TAG, "Original Filesize: " + fileRef.filesize + "\nMerged Size: " + encryptedFile.length() + "\nDecrypted Size: " + decryptedFile.length());


            //clean temp files
            for(File temp : splitFiles) {
                boolean res = temp.delete();
                Log.d(TAG, "clean tmp file: " + res);
            }

            if(decryptionSuccess) {
                sendDownloadComplete(decryptedFile);
            } else  {
                // The partial output is removed so a failed decryption leaves no file behind in
                // the cache.
                decryptedFile.delete();
                sendDownloadFailed();
            }


        } else {
            sendDownloadFailed();
        }

    }

    private void sendDownloadFailed() {
        Log.d(TAG, "download failed! Decryption incomplete");
        sendMessage(DownloadMsgSubject.DOWNLOAD_FAILED);
    }

    /**
     * Returns the FileVO with the given uuid from the database
     * @param uuid
     * */
    private FileVO getFileFromUUID(String uuid) {
        FileVO result;

        // Each lookup opens and closes its own data source.
        FileListDataSource fListDS = new FileListDataSource(this.getApplicationContext());
        fListDS.open();
        result = fListDS.getFile(uuid);
        fListDS.close();
        return result;
    }

    /**
     * This method lists the splits from a file with the given UUID
     * @param uuid
     * */
    private List<SplitVO> getSplitsFromUUID(String uuid) {
        List<SplitVO> result;

        FileListDataSource fListDS = new FileListDataSource(this.getApplicationContext());
        fListDS.open();
        result = fListDS.getSplitsFromFile(uuid);
        fListDS.close();

        return result;
    }

    private List<Clouds> checkCloudAvailability(List<SplitVO> splits) {
        List<Clouds> unavailClouds = new ArrayList<>();
        AvailabilityUtil au;

        //loop to check cloud availability
        Clouds cloud;
        for(SplitVO split : splits) {

            //we don't want to check cloud if file does not have any splits there.
            if(!TextUtils.isEmpty(split.cloudLink)) {
                cloud = CloudTypeToEnumMapper.mapCloud(split.cloudType);
                au = AvailabilityUtilFactory.getAvailabilityUtil(cloud);
                assert au != null;
                if(!au.isAvailable(getApplicationContext())) {
                    // One entry is added per split, so the same cloud can appear more than once.
                    unavailClouds.add(cloud);
                }
            }


        }

        return unavailClouds;
    }

    /**
     * Sorts the downloaded split files with the SplitFileComparator
     * */
    private void sortSplitFiles() {
        // The merge steps expect the files in the order SplitFileComparator gives.
        Collections.sort(splitFiles, new SplitFileComparator());
    }

    private boolean tryRaidMerge(File mergedFile) {
        Raid5Merger raidMerger = new Raid5Merger();

        boolean success = false;
        RAID5_ERROR result = raidMerger.mergeFiles(splitFiles, mergedFile);
        // Only RAID5_MERGE_SUCCESS counts as success; every other RAID5_ERROR value gives false.
        if(result == RAID5_ERROR.RAID5_MERGE_SUCCESS) {
            success = true;
        }
        return success;
    }

    @Override
    public synchronized void pushFile(File file) {
        splitFiles.add(file);


        //check that number of splits was downloaded by comparing the ArrayLists size
        if(splitFiles.size() == splits.size()){
            //get FileMerger
            FileMerger merger = new FileMerger();

            //sort the downloaded files and merge them together
            sortSplitFiles();
            if(fileRef.raid5On) {
                //means that the files are raid encoded so we try to decode
                tryRaidMerge(encryptedFile);
            }
            else {
                //else we will just merge them
                merger.mergeFiles(splitFiles, encryptedFile);
            }
        }
    }

    /**
     * Sends a list of CloudType in a Bundle to the Client through the Messenger
     *
     * @params cloudTypes
     * */
    private void sendUnavailableCloudsError(List<Clouds> cloudTypes) {
        /*Creating clouds errors bundle */
        Bundle b = new Bundle();

        /*Turning the cloudTypes list into a CloudType array ***/
        Clouds[] cloudArr = cloudTypes.toArray(new Clouds[cloudTypes.size()]);

        /*Putting the cloud array in the bundle. It can be serialized**/
        b.putSerializable(BUNDLE_EXTRA_CLOUD_LIST, cloudArr);
        /*Sending the message */
        sendMessageWithData(DownloadMsgSubject.CLOUDS_UNAVAILABLE, b);
    }

    /**
     * Packs the path to the decrypted file inside a Bundle and
     * sends it to the Client through the Messenger
     *
     * @params decryptedFile
     */
    private void sendDownloadComplete(File decryptedFile) {
        Bundle b = new Bundle();
        b.putString(BUNDLE_EXTRA_FILEPATH, decryptedFile.getAbsolutePath());
        sendMessageWithData(DownloadMsgSubject.DOWNLOAD_COMPLETE, b);
    }

    /**
     * Always returns 0.
     */
    @Override
    public int progressUpdate(String cloudType) {
        return 0;
    }

    /**
     * Method that just sends a message through the Messenger connection with the subject
     * we want the Client to get
     *
     * @params subject
     * */
    private void sendMessage(DownloadMsgSubject subject) {
        sendMessageWithData(subject, null);
    }

    /**
     * This method takes a bundle and a subject and fires away a Message through the
     * Messenger connection
     *
     * @params subject bundle
     */
    private void sendMessageWithData(DownloadMsgSubject subject, Bundle bundle) {
        Message m = Message.obtain();
        // The client tells messages apart by the numeric value of the subject.
        m.what = subject.getValue();
        if(bundle != null){
            m.setData(bundle);
        }
        try {
            // messenger must be non-null here, since it comes from the intent without a check.
            messenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /*****************************
     * Binding related stuff *
     *****************************/


    // Binder given to clients
    private final IBinder binder = new FileDownloadServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands out this object directly, so it works only for clients in the same
        // process.
        return binder;
    }

    public class FileDownloadServiceBinder extends Binder {
        public FileDownloadService getServiceInstance() {
            return FileDownloadService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
