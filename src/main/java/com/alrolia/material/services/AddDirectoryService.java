/*
 * Creates a folder entry on the service's worker thread. A caller queues an intent carrying a
 * name, a parent and an optional Messenger. onHandleIntent unpacks the intent and hands it to
 * handleActionAddDirectory, which builds a directory FileVO, persists it locally, uploads its
 * metadata and saves it through SyncFilesService. After those steps it sends
 * MSG_WHAT_FOLDER_CREATED to the messenger, if there is one. The messenger field is overwritten by
 * each intent just before the handler reads it, so each request's reply goes to that request's own
 * messenger.
 */
package com.alrolia.material.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.alrolia.material.processing.MetadataUploader;
import com.alrolia.material.util.Toolbox;
import com.alrolia.model.vo.FileVO;
import com.alrolia.storage.FileListDataSource;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AddDirectoryService extends IntentService {

    private static final String TAG = AddDirectoryService.class.toString();

    private static final String ACTION_ADD_DIRECTORY = "com.alrolia.material.services.action.ACTION_ADD_DIRECTORY";

    private static final String EXTRA_NAME = "com.alrolia.material.services.extra.EXTRA_NAME";
    private static final String EXTRA_PARENT = "com.alrolia.material.services.extra.EXTRA_PARENT";
    private static final String EXTRA_MESSENGER = "com.alrolia.material.services.extra.EXTRA_MESSENGER";


    /**
     * The value of Message.what that the caller's Handler checks to learn that the folder was
     * persisted, uploaded and synced.
     */
    public static int MSG_WHAT_FOLDER_CREATED = 23525;



    /**
     * Holds the messenger of the intent being handled; it is null when the caller passed none, and
     * then no reply is sent.
     */
    private Messenger messenger;



    public AddDirectoryService() {
        super("AddDirectoryService");
    }

    /**
     * Starts this service to create a folder with the given name inside the given parent.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionAddDirectory(Context context, String name, String parent, Messenger messenger) {
        Intent intent = new Intent(context, AddDirectoryService.class);
        intent.setAction(ACTION_ADD_DIRECTORY);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_PARENT, parent);
        // A Messenger is Parcelable, so it can travel in the intent and lets the service reply to
        // the caller's Handler.
        intent.putExtra(EXTRA_MESSENGER, messenger);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored without a reply.
            if (ACTION_ADD_DIRECTORY.equals(action)) {
                final String name = intent.getStringExtra(EXTRA_NAME);
                final String parent = intent.getStringExtra(EXTRA_PARENT);
                messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
                handleActionAddDirectory(name, parent);
            }
        }
    }

    /**
     * Persists the new folder, uploads its metadata and notifies the messenger, if any.
     */
    private void handleActionAddDirectory(final String name, final String parent) {
        FileVO folder = new FileVO();
        folder.dir = parent;
        folder.isDir = true;
        folder.filename = name;
        folder.uuid = Toolbox.randomUUID();


        FileListDataSource fileListDataSource = new FileListDataSource(getApplicationContext());
        // The data source is opened only when needed, before persistFolder uses it.
        if(!fileListDataSource.isOpen()) {
            fileListDataSource.open();
        }
        fileListDataSource.persistFolder(folder);
        Log.d(TAG, "folder has been added");

        MetadataUploader uploader = new MetadataUploader(getApplicationContext());
        uploader.uploadFolderMetadata(folder);

        SyncFilesService syncFilesService = new SyncFilesService();
        syncFilesService.saveOrUpdateOnFirebase(folder, null, null);

        // The reply is sent only after the persist, upload and sync calls have all returned.
        if(messenger != null) {
            Message m = Message.obtain();
            m.what = MSG_WHAT_FOLDER_CREATED;
            try {
                messenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


}
