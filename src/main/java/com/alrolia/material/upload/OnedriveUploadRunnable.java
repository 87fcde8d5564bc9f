/*
 * Uploads one split to OneDrive as a child of the drive root named after the local file, then
 * records the item id as the split's cloud link and posts a status message. The upload is
 * asynchronous: run returns once the request is sent, and the callback later writes success or
 * failure to the database. injectDependencies and setMode must come first. There are no retries,
 * and each outcome sends one message from the update helpers.
 */
package com.alrolia.material.upload;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;
import com.alrolia.AlroLiaApp;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class OnedriveUploadRunnable implements CloudUploadRunnable {

    private static final String TAG = OnedriveUploadRunnable.class.toString();

    private Context context;
    private FileVO fileRef;
    private SplitVO split;
    private Messenger messenger;

    /**
     * Reported through getType and defaults to ONEDRIVE; nothing else in this class reads it.
     */
    private Clouds type = Clouds.ONEDRIVE;
    private UploadMode mode = null;

    @Override
    public void injectDependencies(Context context, FileVO fileRef, SplitVO split, Messenger messenger) {
        this.context = context;
        this.fileRef = fileRef;
        this.split = split;
        this.messenger = messenger;
    }

    @Override
    public void setMode(UploadMode mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        if (!hasDependencies()) return;

        IProgressCallback<Item> callback = new IProgressCallback<Item>() {
            // Progress updates are ignored.
            @Override
            public void progress(final long current, final long max) {
            }

            @Override
            public void success(final Item item) {
                writeResultToDatasource(item);
            }

            @Override
            public void failure(final ClientException ex) {
                Log.e("onedrive", "" + ex.getMessage());
                writeResultToDatasource(null);
            }
        };

        File file = new File(split.split);
        try {
            InputStream uploadStream = new FileInputStream(file);
            // Reads the whole split into memory, so the largest uploadable split is bounded by
            // available heap.
            byte[] fileContents = IOUtils.toByteArray(uploadStream);

            // The child is addressed by the local file name, so the remote name equals the split
            // file's name.
            AlroLiaApp.getOneDriveClient().getDrive()
                    .getItems("root")
                    .getChildren()
                    .byId(file.getName())
                    .getContent()
                    .buildRequest()
                    .put(fileContents, callback);

        } catch (IOException e) {
            e.printStackTrace();
            // A read error takes the failure path right away, without the callback.
            writeResultToDatasource(null);
        }
    }

    /**
     * Null means failure; the status message is sent by the success or failure helper before the
     * data source is closed.
     */
    private void writeResultToDatasource(Item result) {
        FileListDataSource dataSource = new FileListDataSource(context);
        dataSource.open();

        if (result != null) {
            updateOnSuccess(dataSource, result);
        } else {
            updateOnFailure(dataSource);
        }

        dataSource.close();
    }

    private void updateOnSuccess(FileListDataSource dataSource, Item item) {
        // The link is the OneDrive item id, not a URL.
        split.cloudLink = item.id;
        split.cloudType = OneDriveUtil.CLOUD_TYPE;

        dataSource.updateSplit(split);
        sendStatus(Messages.ONEDRIVE_SUCCESS.getValue());
    }

    private void updateOnFailure(FileListDataSource dataSource) {
        dataSource.updateSplit(split);

        fileRef.filestatus = FileStatus.ERROR;
        dataSource.updateFile(fileRef);

        // Sent after the split and file rows are saved, so a receiver sees the error status
        // already stored.
        sendStatus(Messages.ONEDRIVE_FAIL.getValue());
    }

    private boolean hasDependencies() {
        return this.context != null &&
                this.fileRef != null &&
                this.split != null &&
                this.mode != null;
    }

    public Clouds getType() {
        return type;
    }

    public void setType(Clouds type) {
        this.type = type;
    }

    private void sendStatus(int subject) {
        Log.d(TAG, "Sending: " + Messages.values()[subject]);
        Message m = Message.obtain();
        m.what = subject;
        try {
            messenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
