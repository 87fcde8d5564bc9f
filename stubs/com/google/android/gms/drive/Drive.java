/* Stand-in for the legacy Drive Android API (not served; only the legacy GDAsyncUpload uses it): every call answers "API not connected". */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi.DriveContentsResult;
import com.google.android.gms.drive.DriveFolder.DriveFileResult;

public final class Drive {
    public static final Api<Void> API = new Api<Void>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new Unavailable();

    private static final Status UNAVAILABLE =
            new Status(CommonStatusCodes.API_NOT_CONNECTED, "The Drive Android API is not available");

    private Drive() {
    }

    /**
     * Unlike the Drive Android API, no call here does any work: each result is already complete
     * with API_NOT_CONNECTED, getDriveContents and getDriveFile give null, and getRootFolder
     * returns this same object.
     */
    private static final class Unavailable implements com.google.android.gms.drive.DriveApi, DriveFolder {
        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
            return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
                @Override
                public DriveContents getDriveContents() {
                    return null;
                }

                @Override
                public Status getStatus() {
                    return UNAVAILABLE;
                }
            });
        }

        @Override
        public DriveFolder getRootFolder(GoogleApiClient client) {
            return this;
        }

        @Override
        public PendingResult<Status> requestSync(GoogleApiClient client) {
            return new PendingResult<Status>(UNAVAILABLE);
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                DriveContents contents) {
            return new PendingResult<DriveFileResult>(new DriveFileResult() {
                @Override
                public DriveFile getDriveFile() {
                    return null;
                }

                @Override
                public Status getStatus() {
                    return UNAVAILABLE;
                }
            });
        }
    }
}
