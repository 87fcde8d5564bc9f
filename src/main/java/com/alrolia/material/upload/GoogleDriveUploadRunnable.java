/*
 * Uploads one split to Google Drive under a random name, makes it readable by anyone through a
 * permission, and stores the Drive file id as the split's cloud link before posting a status
 * through the Messenger. The account name comes from the stored token, a Drive client is built for
 * that account with the full Drive scope, and the create and permission calls then run in that
 * order. Unlike the other cloud runnables, run does not check its dependencies and makes no
 * retries after a failure. checkApplicationFolderExistence returns the id of a root folder named
 * AlroLia, listing matches page by page and creating the folder when none is found.
 */
package com.alrolia.material.upload;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.alrolia.enums.FileStatus;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GoogleDriveUploadRunnable implements CloudUploadRunnable {

    private final static String TAG = GoogleDriveUploadRunnable.class.toString();
    /**
     * Full Drive access scope, passed to the OAuth2 credential for every client this class builds.
     */
    private static final List<String> SCOPES = Arrays.asList(DriveScopes.DRIVE);

    private Context context;
    private FileVO fileRef;
    private SplitVO split;
    private Messenger messenger;
    private UploadMode mode;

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
        String accountName = getAccountName();

        Drive driveService = loginAndAquireDriveObject(accountName);

        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        setFileName(body);

        // The split is sent with a text/plain media type whatever its contents.
        FileContent fileContent = new FileContent("text/plain", new java.io.File(split.split));

        try {
            // Requests all fields of the created file; setShared only changes the returned model
            // object, while the sharing itself comes from the permission created next.
            com.google.api.services.drive.model.File googleDriveFile = driveService.files().create(body, fileContent)
                    .setFields("*").execute().setShared(true);
            // If the permission call throws, the file stays uploaded but the split is still
            // recorded as failed.
            setFilePermissions(driveService, googleDriveFile);

            String result = googleDriveFile.getId();
            updateDatasource(result);

        } catch (IOException e) {
            e.printStackTrace();
            updateDatasource(null);
        }


    }

    private String getAccountName() {
        GDUtil gdUtil = new GDUtil();

        // Trace: each NullPointerException from getToken or getAccountName retries while tries is
        // below 3, so attempts at tries 0 to 3 run and the fourth failure throws a new
        // NullPointerException out of run.
        int maxTries = 3;
        // The loop ends only by returning an account name or by throwing.
        for (int tries = 0; tries >= 0; tries++) {
            try {
                GDAuthVO authVO = gdUtil.getToken(context);
                return authVO.getAccountName();
            } catch (NullPointerException e) {
                e.printStackTrace();

                if (tries < maxTries) {
                    continue;
                } else throw new NullPointerException();
            }
        }
        return null;
    }

    private Drive loginAndAquireDriveObject(String accountName) {
        // Builds an OAuth2 credential for the selected account; the Drive client authorizes its
        // requests through it.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
        credential.setSelectedAccountName(accountName);

        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                credential)
                .setApplicationName("AlroLia")
                .build();
    }

    private void setFileName(com.google.api.services.drive.model.File body) {
        java.io.File file = new java.io.File(split.split);

        // The remote name is a 32-character hex string from a UUID with its hyphens removed,
        // independent of the local file name.
        String name = UUID.randomUUID().toString().replace("-", "");
        body.setName(name);
    }

    private void setFilePermissions(Drive driveService, com.google.api.services.drive.model.File file) throws IOException {
        Permission newPermission = new Permission();

        // anyone may read the uploaded file
        newPermission.setType("anyone");
        newPermission.setRole("reader");

        driveService.permissions().create(file.getId(), newPermission).setFields("id").execute();
    }

    /**
     * Called once per run, with null meaning failure; failure saves the split unchanged and marks
     * the whole file as errored.
     */
    private void updateDatasource(String result) {
        FileListDataSource dataSource = new FileListDataSource(context);
        dataSource.open();

        if (result != null) {
            updateOnSuccess(dataSource, result);
            sendStatus(Messages.GOOGLEDRIVE_SUCCESS.getValue());
        } else {
            updateOnFailure(dataSource);
            sendStatus(Messages.GOOGLEDRIVE_FAIL.getValue());
        }

        dataSource.close();
    }

    private void updateOnSuccess(FileListDataSource dataSource, String result) {
        split.cloudLink = result;
        split.cloudType = GDUtil.CLOUD_TYPE;

        dataSource.updateSplit(split);
    }

    private void updateOnFailure(FileListDataSource dataSource) {
        dataSource.updateSplit(split);

        fileRef.filestatus = FileStatus.ERROR;
        dataSource.updateFile(fileRef);
    }

    public String checkApplicationFolderExistence(Drive driveService) {
        ArrayList<com.google.api.services.drive.model.File> folderList = new ArrayList<>();
        com.google.api.services.drive.model.File appFolder;

        folderList = getFolderList(driveService);
        if (!folderList.isEmpty()) {
            Log.d(TAG, "Folder found");

            if (folderList.size() > 1) {
                Log.d(TAG, "More than one app folder found, choosing first");
            }
            appFolder = folderList.get(0);

        } else {
            Log.d(TAG, "Folder not found");

            // With no match the folder is created; createApplicationFolder returns null if that
            // request throws.
            appFolder = createApplicationFolder(driveService);
        }

        return appFolder.getId();
    }

    private ArrayList getFolderList(Drive driveService) {
        ArrayList<com.google.api.services.drive.model.File> fileList = new ArrayList<>();

        try {
            Drive.Files.List request = driveService.files().list().
                    setQ("mimeType='application/vnd.google-apps.folder' and " +
                            "trashed=false and title='AlroLia' and 'root' in parents");

            // Fetches page after page, setting each next page token on the same request, until the
            // token comes back null or empty.
            do {
                FileList files = request.execute();

                fileList.addAll(files.getFiles());
                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);

        } catch (IOException e) {
            // A failed request ends the listing and returns the folders gathered so far, possibly
            // none, which makes the caller create a folder.
            e.printStackTrace();
        }
        return fileList;
    }

    private com.google.api.services.drive.model.File createApplicationFolder(Drive driveService) {

        Log.d(TAG, "creating Application Folder");
        com.google.api.services.drive.model.File appFolder = null;

        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setName("AlroLia");
        // This MIME type makes Drive create a folder rather than a file.
        body.setMimeType("application/vnd.google-apps.folder");

        try {
            appFolder = driveService.files().create(body).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return appFolder;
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
