/* Stand-in for the legacy Drive Android API's DriveFile (not served; legacy code only). */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile {
    int MODE_WRITE_ONLY = 536870912;

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);

    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
