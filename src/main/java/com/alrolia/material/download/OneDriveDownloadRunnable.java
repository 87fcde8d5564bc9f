/*
 * Downloads one split from OneDrive into the app cache directory and passes the file to the
 * download listener. A link with a scheme is treated as a shared short link: expandUrl reads its
 * redirect target, "redir" is replaced by "download", and the content is copied over HTTP. Any
 * other link is an item ID fetched through the app's OneDrive client, whose callback writes and
 * pushes the file. I/O and client failures post a message to a main-thread handler that shows the
 * OneDrive error dialog when a listener is set.
 */
package com.alrolia.material.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.alrolia.AlroLiaApp;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.vo.SplitVO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.apache.commons.io.FileUtils;

class OneDriveDownloadRunnable implements FileDownloadRunnable {
    private static final String TAG = OneDriveDownloadRunnable.class.toString();

    private Context context;
    private SplitVO split;
    private SplitDownloadListener downloadListener;
    private Clouds.OnCloudError listener;
    private Handler handler;
    /**
     * Held as a field so the item-ID callback can write the downloaded content into it.
     */
    private File fileOut;

    public void injectDependencies(Context context, SplitVO split, SplitDownloadListener downloadListener) {
        this.context = context;
        this.split = split;
        this.downloadListener = downloadListener;
    }

    public void setListener(Clouds.OnCloudError listener) {
        this.listener = listener;
    }

    public void run() {

        Log.d(TAG, "Split " + split.splitNumber + " of type onedrive -> downloading");

        // The handler is bound to the main looper so the error dialog is shown on the UI thread.
        // It ignores the message content.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (listener != null) {
                    listener.showErrorDialog(Clouds.ONEDRIVE);
                }
            }
        };

        File filesDir = context.getCacheDir();
        fileOut = new File(filesDir, ""+split.file_id + "-" + split.id);

        // Shared links are resolved and downloaded directly over HTTP
        if (split.cloudLink.contains("://")) {
            try {
                String url = expandUrl(split.cloudLink).replace("redir", "download");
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
            // getContent requests the item's raw bytes. The callback either copies them into the
            // cache file and pushes it, or posts the error message.
            AlroLiaApp.getOneDriveClient().getDrive().getItems(split.cloudLink).getContent().buildRequest().get(new ICallback<InputStream>() {
                @Override
                public void success(final InputStream inputStream) {
                    // Written and pushed in this thread, which FileDownloadService joins before it merges
                    try {
                        FileUtils.copyInputStreamToFile(inputStream, fileOut);
                        inputStream.close();
                        downloadListener.pushFile(fileOut);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
                    }
                }

                @Override
                public void failure(ClientException ex) {
                    handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
                }
            });
        }
    }

    /**
     * Resolves a single redirect hop. Because redirects are not followed, reading the header
     * performs the request and returns the first response's Location. A response without one
     * throws IOException, which run reports as an error.
     */
    private String expandUrl(String shortenedUrl) throws IOException {
        URL url = new URL(shortenedUrl);

        // NO_PROXY sends the request straight to the host, bypassing any configured proxy.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setInstanceFollowRedirects(false);


        String expandedURL = connection.getHeaderField("Location");
        connection.disconnect();
        if (expandedURL == null) {
            throw new IOException("No redirect from " + shortenedUrl);
        }

        return expandedURL;

    }
}
