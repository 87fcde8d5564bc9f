/*
 * Uploads one split to Dropbox under a random name in the /AlroLia/ folder, saves the returned
 * display path as the split's cloud link and posts a status through the Messenger. run needs
 * injectDependencies and setMode first. It takes a token from local storage or from the Dropbox
 * Auth helper, and starts a new sign-in when neither has one. Each failed attempt updates the
 * database and sends a failure message before retrying, so up to six failure messages can go out
 * for one split.
 */
package com.alrolia.material.upload;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.services.UploadServiceException;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.material.util.enums.UploadErrors;
import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

class DropboxUploadRunnable implements CloudUploadRunnable {

    private static final String TAG = DropboxUploadRunnable.class.toString();

    private Context context;
    private FileVO fileRef;
    private SplitVO split;
    private Messenger messenger;
    private UploadMode mode;

    /**
     * Shared by the nested runs that updateDatasource starts, so one instance makes at most six
     * attempts.
     */
    private int tries = 0;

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

        try {

            String token = acquireToken();
            if (TextUtils.isEmpty(token)) {
                acquireDropboxSession();
                token = acquireToken();
                // the sign-in just started answers later, so this upload fails
                if (TextUtils.isEmpty(token)) {
                    throw new UploadServiceException(UploadErrors.UPLOAD_FAILED);
                }
            }

            DbxRequestConfig config = new DbxRequestConfig("alrolia");
            DbxClientV2 client = new DbxClientV2(config, token);

            File file = new File(split.split);

            // A random UUID without hyphens gives a 32-character hex name; withAutorename lets
            // Dropbox rename instead of failing if that path is taken.
            String name = UUID.randomUUID().toString().replace("-", "");
            FileMetadata metadata = client.files().uploadBuilder("/AlroLia/" + name).withAutorename(true)
                    .uploadAndFinish(new FileInputStream(file));

            // Stores the Dropbox display path of the uploaded file as the link, not a file id.
            updateDatasource(metadata.getPathDisplay());

        } catch (UploadServiceException | DbxException | IOException e) {
            e.printStackTrace();
            updateDatasource(null);
        }

    }

    /**
     * Prefers the stored token; only when none is stored does it read the token from the Auth
     * helper and store it, even when that is null.
     */
    private String acquireToken() throws UploadServiceException {
        DBUtil dbUtil = new DBUtil();
        String token = dbUtil.getToken(context);

        if (token == null) {
            token = Auth.getOAuth2Token();
            dbUtil.storeToken(context, token);
        }
        return token;
    }

    private void acquireDropboxSession() {
        // Starts the sign-in activity and returns at once; a token becomes available only after
        // the user finishes it.
        Auth.startOAuth2Authentication(context, DBUtil.APP_KEY);
    }

    private void updateDatasource(String link) {
        FileListDataSource dataSource = new FileListDataSource(context);
        dataSource.open();

        if (link != null) {
            updateOnSuccess(dataSource, link);
            sendStatus(Messages.DROPBOX_SUCCESS.getValue());
        } else {

            updateOnFailure(dataSource);
            sendStatus(Messages.DROPBOX_FAIL.getValue());

            // The retry runs inside this call, before close, so each nested attempt opens its own
            // data source while this one is still open.
            if (tries < 5) {
                tries++;
                this.run();
            }
        }

        dataSource.close();
    }

    private void updateOnSuccess(FileListDataSource dataSource, String link) {
        split.cloudLink = link;
        split.cloudType = DBUtil.CLOUD_TYPE;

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
