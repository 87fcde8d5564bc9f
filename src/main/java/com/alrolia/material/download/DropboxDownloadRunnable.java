/*
 * Downloads one split from Dropbox into the app cache directory and passes the file to the
 * download listener. run builds a client from the token stored by the Dropbox helper. A link
 * containing the Dropbox domain is fetched as a shared link; any other link is fetched as a file
 * path. The stream is written to the cache file. Token, Dropbox and I/O failures all post a
 * message to a main-thread handler, which shows the Dropbox error dialog when a listener is set.
 */
package com.alrolia.material.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.services.UploadServiceException;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.UploadErrors;
import com.alrolia.model.vo.SplitVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DropboxDownloadRunnable implements FileDownloadRunnable {
    private static final String TAG = DropboxDownloadRunnable.class.toString();

    private Context context;
    private SplitVO split;
    private SplitDownloadListener downloadListener;
    private Clouds.OnCloudError listener;
    private Handler handler;

    public void injectDependencies(Context context, SplitVO split, SplitDownloadListener downloadListener) {
        this.context = context;
        this.split = split;
        this.downloadListener = downloadListener;
    }

    public void setListener(Clouds.OnCloudError listener) {
        this.listener = listener;
    }

    public void run() {
        // Created on the main looper so that errors raised on the worker thread surface as a
        // dialog on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (listener != null) {
                    listener.showErrorDialog(Clouds.DROPBOX);
                }
            }
        };

        Log.i(TAG, "Download split " + split.splitNumber + " from URL: " + split.cloudLink);

        File filesDir = context.getCacheDir();
        Log.i(TAG, "Downloading file " + split.file_id + "-" + split.id+" to dir: "+filesDir);

        File fileOut = new File(filesDir, ""+split.file_id + "-" + split.id);
        // The cache path is recorded on the split before downloading, so it is set even if the
        // download fails.
        split.split = fileOut.getAbsolutePath();


        try {
            // Create Dropbox client
            String dropboxToken = acquireToken();
            // acquireToken already throws on null, so this check only catches an empty token. For
            // an empty token it starts the Dropbox OAuth flow.
            if (TextUtils.isEmpty(dropboxToken)) {acquireDropboxSession();}
            DbxRequestConfig config = new DbxRequestConfig("alrolia");
            DbxClientV2 dbxClient = new DbxClientV2(config, dropboxToken);
            DbxDownloader<?> downloader;

            if (split.cloudLink.contains("dropbox.com")) {
                downloader = dbxClient.sharing().getSharedLinkFile(split.cloudLink);

            } else {
                // An empty link returns without pushing a file or posting an error message.
                if (TextUtils.isEmpty(split.cloudLink)) {
                    Log.e(TAG, "Download error");
                    return;
                }

                downloader = dbxClient.files().download(split.cloudLink);
            }

            FileOutputStream out = new FileOutputStream(fileOut.getAbsolutePath());
            // The downloader writes the whole body into the stream. The downloader and the stream
            // are both closed before the size is logged and the file is pushed.
            downloader.download(out);
            downloader.close();
            out.close();
            Log.i(TAG, "Downloaded " + fileOut.length() + " bytes.");
            downloadListener.pushFile(fileOut);

        } catch (UploadServiceException | DbxException | IOException e) {
            e.printStackTrace();
            handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
        }
    }

    /**
     * Gets the dropbox token from the storage
     * @return token String with dropbox token
     * @throws UploadServiceException when token is null
     */
    private String acquireToken() throws UploadServiceException{
        DBUtil dbUtil = new DBUtil();
        String token = dbUtil.getToken(context);

        if (token == null) {
            throw new UploadServiceException(UploadErrors.UPLOAD_FAILED);
        }
        return token;
    }

    /**
     * Starts Dropbox OAuth2 sign-in with the app key, using the injected context.
     */
    private void acquireDropboxSession() {
        Auth.startOAuth2Authentication(context, DBUtil.APP_KEY);
    }
}
