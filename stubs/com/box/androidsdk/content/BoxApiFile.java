/* Stand-in for the Box Android SDK file API (not served): makes the file requests of a session. */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds upload, download and shared-link file requests, each tied to the session given at
 * construction.
 */
public class BoxApiFile {
    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsFile.UploadFile getUploadRequest(InputStream fileInputStream, String fileName,
            String destinationFolderId) {
        return new BoxRequestsFile.UploadFile(session, fileInputStream, fileName, destinationFolderId);
    }

    public BoxRequestsFile.DownloadFile getDownloadRequest(OutputStream outputStream, String fileId) {
        return new BoxRequestsFile.DownloadFile(session, outputStream, fileId);
    }

    public BoxRequestsFile.UpdatedSharedFile getCreateSharedLinkRequest(String fileId) {
        return new BoxRequestsFile.UpdatedSharedFile(session, fileId);
    }
}
