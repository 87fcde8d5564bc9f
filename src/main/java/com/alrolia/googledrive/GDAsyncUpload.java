/*
 * Uploads one local file to the root of the user's Google Drive through the Play services Drive
 * API, as a chain of asynchronous callbacks. doInBackground only builds and connects a
 * GoogleApiClient. Once connected, each callback starts the next step and passes its output on
 * through the shared fields: new contents, file creation with title, MIME type and star, opening
 * the file for writing, writing the bytes, commit, and then a sync request. Any failed step shows
 * a toast and ends the chain. The file to upload comes from the constructor, not from the params.
 */
package com.alrolia.googledrive;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.alrolia.model.vo.FileVO;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Holds the client, callbacks and in-progress contents of one upload; the callbacks read these
 * fields when they fire, which can be after doInBackground has returned.
 */
public class GDAsyncUpload extends  AsyncTask<GDParams, Integer, DriveFolder.DriveFileResult>
{
    private static String TAG = GDAsyncUpload.class.getName();
    private Context context;
    /**
     * Supplies the Drive title (filename), the MIME type (filetype) and the local path (fileRef)
     * that the callbacks use.
     */
    private final FileVO file;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Each callback refers to the next callback field only when it fires, so all five must be
     * assigned before connect leads to onConnected.
     */
    private ResultCallback<DriveApi.DriveContentsResult> contentsCallback;
    private ResultCallback<DriveFolder.DriveFileResult> fileCallback;
    private ResultCallback<DriveApi.DriveContentsResult> openFileCallback;
    private ResultCallback<com.google.android.gms.common.api.Status> commitCallback;
    private ResultCallback<com.google.android.gms.common.api.Status> synCallback;

    /**
     * contents first holds the new contents passed to createFile; it is then replaced by the
     * contents opened for writing, and those are what get committed.
     */
    private DriveContents contents;
    private DriveFile driveFile;

    private final static int REQUEST_CODE_CAPTURE_IMAGE = 1;
    private final static int REQUEST_CODE_CREATOR = 2;
    private final static int REQUEST_CODE_RESOLUTION = 3;

    public GDAsyncUpload(Context ctx, FileVO file)
    {
        this.context = ctx;
        this.file = file;
    }

    @Override
    protected DriveFolder.DriveFileResult doInBackground(GDParams... gdParams)
    {
        // Nothing assigns result, so the task's return value is null; completion is reported only
        // by toasts and log lines.
        DriveFolder.DriveFileResult result = null;
        // Each params entry builds and connects its own client, reassigning the shared client and
        // callback fields; every pass uploads the constructor's file.
        for (GDParams params : gdParams)
        {
            // SCOPE_FILE limits access to files this app creates or opens, which covers the file
            // it creates below.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .build();

            // Without a resolution an Activity context shows the error dialog; any other context
            // gets the toast.
            mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
            {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult)
                {
                    if (connectionResult.hasResolution() || !(context instanceof Activity))
                    {
                        Toast.makeText(GDAsyncUpload.this.context, "Failed to connect to your Google Drive.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), (Activity) context, 0).show();
                    }
                }
            });

            // onConnected is the entry to the chain: it requests empty new contents and passes
            // them to contentsCallback.
            mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnectionSuspended(int i)
                {
                    Log.i(TAG, "Connection suspended.");
                }

                ;

                @Override
                public void onConnected(Bundle bundle)
                {
                    Drive.DriveApi.newDriveContents(mGoogleApiClient)
                            .setResultCallback(contentsCallback);
                }
            })
            ;

            contentsCallback = new ResultCallback<DriveApi.DriveContentsResult>()
            {
                @Override
                public void onResult(DriveApi.DriveContentsResult driveContentsResult)
                {
                    // Each callback checks its status first; on failure it shows a toast and
                    // returns, so no later step starts.
                    if (!driveContentsResult.getStatus().isSuccess())
                    {
                        Toast.makeText(GDAsyncUpload.this.context, "Error while trying to create new file contents", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(GDAsyncUpload.this.file.filename)
                            .setMimeType(GDAsyncUpload.this.file.filetype)
                            .setStarred(true).build();
                    contents = driveContentsResult.getDriveContents();
                    // Creates the file in the Drive root with that metadata and the still-empty
                    // contents; the bytes are written later, after a separate open.
                    Drive.DriveApi.getRootFolder(mGoogleApiClient)
                            .createFile(mGoogleApiClient, changeSet, contents)
                            .setResultCallback(fileCallback);
                }

                ;
            };
            fileCallback = new ResultCallback<DriveFolder.DriveFileResult>()
            {
                @Override
                public void onResult(DriveFolder.DriveFileResult driveFileResult)
                {
                    if (!driveFileResult.getStatus().isSuccess())
                    {
                        Toast.makeText(GDAsyncUpload.this.context, "Error while trying to create the file", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Reopens the created file write-only so its contents can be filled; no
                    // progress listener is passed.
                    driveFile = driveFileResult.getDriveFile();
                    driveFile.open(mGoogleApiClient, DriveFile.MODE_WRITE_ONLY, null)
                            .setResultCallback(openFileCallback);
                }
            };

            openFileCallback = new ResultCallback<DriveApi.DriveContentsResult>()
            {
                @Override
                public void onResult(DriveApi.DriveContentsResult driveContentsResult)
                {
                    if (!driveContentsResult.getStatus().isSuccess())
                    {
                        Toast.makeText(GDAsyncUpload.this.context, "Error while trying to open the file", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    contents = driveContentsResult.getDriveContents();
                    OutputStream outputStream = contents.getOutputStream();

                    try
                    {
                        // The whole local file is read into memory before writing. A read or write
                        // failure is reported, and nothing is committed.
                        byte[] data = FileUtils.readFileToByteArray(new File(file.fileRef));
                        outputStream.write(data);
                    }
                    catch (IOException e1)
                    {
                        Log.i(TAG, "Unable to write file contents.");
                        Toast.makeText(GDAsyncUpload.this.context, "Error while writing the file to your Google Drive", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Committing with null metadata keeps the title and type set at creation; the
                    // resulting status goes to commitCallback.
                    contents.commit(mGoogleApiClient, null).setResultCallback(commitCallback);
                }
            };
            commitCallback = new ResultCallback<com.google.android.gms.common.api.Status>()
            {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status)
                {
                    if (!status.isSuccess())
                    {
                        Toast.makeText(GDAsyncUpload.this.context, "Error while commiting the file to your Google Drive", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.i(TAG, "Successfully commited file " + file.filename);
                    // A sync with the Drive server is requested only after a successful commit;
                    // its status only produces a toast or a log line.
                    Drive.DriveApi.requestSync(mGoogleApiClient)
                            .setResultCallback(synCallback);
                }
            };

            synCallback = new ResultCallback<com.google.android.gms.common.api.Status>()
            {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status)
                {
                    if (!status.isSuccess())
                    {
                        Toast.makeText(GDAsyncUpload.this.context, "Error while syncing the file to your Google Drive", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.i(TAG, "Successfully synced the file to your Google Drive");
                }
            };

            // connect returns at once, and the callbacks above run later as the client reports
            // each result, so doInBackground can finish before any upload step.
            mGoogleApiClient.connect();
        }

        return result;

    }
}
