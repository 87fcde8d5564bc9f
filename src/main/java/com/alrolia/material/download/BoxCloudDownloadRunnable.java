/*
 * Downloads one split from Box into the app cache directory, then hands the finished file to the
 * download listener. A link with a scheme is copied straight over HTTP. Any other link goes
 * through the Box SDK using the app's Box session. injectDependencies must be called before run,
 * since run reads the context, split and listener it stores; setListener is optional. Any I/O or
 * Box failure posts a message to a main-thread handler, which shows the Box error dialog when a
 * listener is set.
 */
package com.alrolia.material.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxSession;
import com.alrolia.AlroLiaApp;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.vo.SplitVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class BoxCloudDownloadRunnable implements FileDownloadRunnable {
    private static final String TAG = BoxCloudDownloadRunnable.class.toString();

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
        // The handler is bound to the main looper, so the error dialog appears on the UI thread
        // even though run executes elsewhere. handleMessage ignores the message's what value.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (listener != null) {
                    listener.showErrorDialog(Clouds.BOXCLOUD);
                }
            }
        };

        File filesDir = context.getCacheDir();
        // The cache file name joins file_id and the split id. For example, file 12 with split 7
        // gives "12-7". The leading empty string makes the pieces join as text.
        final File fileOut = new File(filesDir, ""+split.file_id + "-" + split.id);

        // Links with a scheme are downloaded directly over HTTP
        if (split.cloudLink.contains("://")) {
            try {
                String url = split.cloudLink;
                URL httpUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
                InputStream is = urlConnection.getInputStream();
                FileUtils.copyInputStreamToFile(is, fileOut);
                is.close();
                downloadListener.pushFile(fileOut);
            } catch (IOException e) {
                e.printStackTrace();
                handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
            }
        } else {
            // Without a scheme, cloudLink is used as a Box file ID, and the download request
            // streams that file's content into the cache file.
            BoxSession session = AlroLiaApp.getBoxSession(context);
            BoxApiFile api = new BoxApiFile(session);
            try {
                FileOutputStream os = new FileOutputStream(fileOut);
                BoxDownload fileDownload = api.getDownloadRequest(os, split.cloudLink).send();
                os.close();
                downloadListener.pushFile(fileOut);
            } catch (BoxException | IOException e) {
                e.printStackTrace();
                handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
            }
        }
    }
}
