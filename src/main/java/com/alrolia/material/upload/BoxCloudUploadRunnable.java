/*
 * Uploads one split of a file to Box, then writes the outcome to the local file list database and
 * posts a status message through the injected Messenger. Callers must call injectDependencies and
 * setMode with non-null values before run, or run returns without doing anything. A failed attempt
 * makes run call itself again, and the shared tries counter allows five retries, six attempts in
 * all. Only after the last one fails is the split's parent file marked as errored and a failure
 * message sent.
 */
package com.alrolia.material.upload;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.alrolia.AlroLiaApp;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BoxCloudUploadRunnable implements CloudUploadRunnable {

    private static final String TAG = BoxCloudUploadRunnable.class.toString();
    private BoxApiFile fileApi;

    private Context context;
    private FileVO fileRef;
    private SplitVO split;
    private Messenger messenger;

    private Clouds type = Clouds.BOXCLOUD;
    private UploadMode mode = null;

    /**
     * Retry count kept on the instance, so recursive calls to run share it and one instance never
     * makes more than six attempts.
     */
    private int tries = 0;

    @Override
    public void injectDependencies(Context context, FileVO fileRef, SplitVO split, Messenger messenger) {
        // Builds the Box file API from the app's session for this context at injection time, so
        // every attempt in run reuses that session.
        fileApi = new BoxApiFile(AlroLiaApp.getBoxSession(context));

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

        // Stays null when either exception is caught, which is what sends control to the retry
        // branch below.
        BoxFile uploadFileInfo = null;
        try {
            String destinationFolderId = "0";

            File file = new File(split.split);
            InputStream uploadStream = new FileInputStream(file);

            BoxRequestsFile.UploadFile request = fileApi.getUploadRequest(uploadStream, file.getName(), destinationFolderId);
            uploadFileInfo = request.send();

            Log.i(TAG, uploadFileInfo.getName());

        } catch (BoxException | FileNotFoundException e) {
            e.printStackTrace();
        }


        if (uploadFileInfo != null) {
            updateDataSource(uploadFileInfo.getId());
        } else if (tries < 5) {
            // retry, as the Dropbox upload does, before the failure is reported
            tries++;
            // Trace: the attempts with tries at 0 to 4 each fail and raise it by one, and the
            // attempt at 5 fails into the else branch, so failure is reported once.
            run();
        } else {
            updateDataSource(null);
        }

    }

    private void updateDataSource(String result) {
        FileListDataSource dataSource = new FileListDataSource(context);
        dataSource.open();

        if (result != null) {
            updateOnSuccess(dataSource, result);
            sendStatus(Messages.BOXCLOUD_SUCCESS.getValue());
        } else {
            updateOnFailure(dataSource);
            sendStatus(Messages.BOXCLOUD_FAIL.getValue());
        }

        dataSource.close();
    }

    private void updateOnSuccess(FileListDataSource dataSource, String result) {
        // The link stored for Box is the uploaded file's id, not a URL.
        split.cloudLink = result;
        split.cloudType = BCUtil.CLOUD_TYPE;

        dataSource.updateSplit(split);
    }

    private void updateOnFailure(FileListDataSource dataSource) {
        dataSource.updateSplit(split);

        fileRef.filestatus = FileStatus.ERROR;
        dataSource.updateFile(fileRef);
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
        // Messages.values() is indexed by the value, so each message value must equal its ordinal
        // for this log line not to throw.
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
