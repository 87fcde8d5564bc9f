/*
 * Downloads one split from Google Drive into the app cache directory and passes the file to the
 * download listener. run reads the saved Google account and builds a Drive client for it. It then
 * requests the media of the file whose ID is in cloudLink. If that throws an I/O error, it retries
 * through the app's Retrofit API service with the Drive v3 media URL and writes the response body
 * in the callback. A missing account, or a failed retry, posts a message to a main-thread handler
 * that shows the Google Drive error dialog.
 */
package com.alrolia.material.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.alrolia.AlroLiaApp;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.vo.SplitVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GoogleDriveDownloadRunnable implements FileDownloadRunnable {

    private static final String TAG = GoogleDriveDownloadRunnable.class.toString();
    private static final List<String> SCOPES = Arrays.asList(DriveScopes.DRIVE);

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
        // The handler is bound to the main looper so the error dialog is shown on the UI thread.
        // It reacts only when a listener has been set.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (listener != null) {
                    listener.showErrorDialog(Clouds.GOOGLE_DRIVE);
                }
            }
        };

        Log.d(TAG, "Downloading split " + split.splitNumber+" from GDrive");
        GDUtil gdUtil = new GDUtil();
        GDAuthVO googleData = gdUtil.getToken(context);
        // A null result means no Google account is stored. The download is then skipped and only
        // the error message is posted.
        if (googleData != null) {
            String accName = googleData.getAccountName();
            // The credential carries the full Drive scope and the stored account name. The Drive
            // client uses it to authorize each request.
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(
                            context, SCOPES)
                            .setSelectedAccountName(accName);
            Drive driveService = new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setApplicationName("AlroLia")
                    .build();
            try {
                // Target file for the split in the cache directory
                File fileOut = new File(context.getCacheDir(), split.file_id + "-" + split.splitNumber);

                // This file name uses splitNumber rather than the split id. For example, file 12
                // split 3 gives "12-3". The path is recorded on the split before the request runs.
                split.split = fileOut.getAbsolutePath();

                OutputStream outputStream = new FileOutputStream(fileOut);
                // executeMediaAndDownloadTo fetches the file's content rather than its metadata
                // and streams it into the output file.
                driveService.files().get(split.cloudLink)
                        .executeMediaAndDownloadTo(outputStream);
                outputStream.close();
                Log.d(TAG, "loaded from Google drive: " + fileOut.length());
                downloadListener.pushFile(fileOut);
            } catch (IOException e) {
                e.printStackTrace();
                // Fall back to downloading the file by its ID through the Drive REST API
                String url = "https://www.googleapis.com/drive/v3/files/" + split.cloudLink + "?alt=media";
                Call<ResponseBody> call = AlroLiaApp.getApiService().downloadFile(url);
                // enqueue returns at once and the request runs elsewhere. run can therefore finish
                // before the split is pushed; one of the callbacks reports the outcome later.
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Retrofit calls onResponse for HTTP error codes too. In that case body()
                        // is null, and the exception that follows is caught below and reported as
                        // an error.
                        try {
                            //Create cache file
                            File fileOut = new File(context.getCacheDir(), split.file_id + "-" + split.splitNumber);
                            //Convert responce to byte array
                            byte[] fileBytesArray = response.body().bytes();
                            //Write byte array to cache file
                            OutputStream os = new FileOutputStream(fileOut);
                            os.write(fileBytesArray);
                            os.close();

                            Log.d(TAG, "loaded from Google drive: " + fileOut.length());
                            downloadListener.pushFile(fileOut);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure, or a request that could not be made, ends in the same
                        // error message.
                        handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
                    }
                });
            }

        } else {
            handler.obtainMessage(FileDownloadService.ERROR).sendToTarget();
        }
    }
}
