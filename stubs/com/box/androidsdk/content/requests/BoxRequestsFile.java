/* Stand-in for the Box Android SDK file requests (not served): run synchronously against the signed-in user's files. */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxSharedLink;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.standin.BoxLinks;
import com.box.androidsdk.content.standin.BoxStore;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Each send runs its request at once through BoxStore, keyed by the session user's login, instead
 * of making the SDK's HTTP call to the Box API.
 */
public class BoxRequestsFile {
    private BoxRequestsFile() {
    }

    /** The signed-in user's files; a signed-out session fails as Box answers 401. */
    static BoxStore store(BoxSession session) throws BoxException {
        BoxUser user = session.getUser();
        if (user == null) {
            throw new BoxException("401 Unauthorized: the session is not signed in");
        }
        return new BoxStore(user.getLogin());
    }

    static String name(BoxStore store, String fileId) throws BoxException, IOException {
        String name = store.getName(fileId);
        if (name == null) {
            throw new BoxException("404 Not Found: file " + fileId);
        }
        return name;
    }

    /** Uploads a stream as a file into a folder ("0" is the root folder). */
    public static class UploadFile {
        private final BoxSession session;
        private final InputStream in;
        private final String fileName;
        private final String folderId;

        public UploadFile(BoxSession session, InputStream in, String fileName, String folderId) {
            this.session = session;
            this.in = in;
            this.fileName = fileName;
            this.folderId = folderId;
        }

        /** Reads the whole stream (and closes it) and stores it; a same-named file gets the new content. */
        public BoxFile send() throws BoxException {
            BoxStore store = store(session);
            try {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        content.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                String id = store.put(folderId, fileName, content.toByteArray());
                // The result holds only the new id and the given name, unlike the SDK, whose
                // returned file carries the fields of Box's answer.
                return new BoxFile(id, fileName, null);
            } catch (IOException e) {
                throw new BoxException("Upload failed: " + e.getMessage(), e);
            }
        }
    }

    /** Writes a file's content to a stream. */
    public static class DownloadFile {
        private final BoxSession session;
        private final OutputStream out;
        private final String fileId;

        public DownloadFile(BoxSession session, OutputStream out, String fileId) {
            this.session = session;
            this.out = out;
            this.fileId = fileId;
        }

        public BoxDownload send() throws BoxException {
            BoxStore store = store(session);
            try {
                byte[] content = store.read(fileId);
                out.write(content);
                out.flush();
                return new BoxDownload(content.length);
            } catch (FileNotFoundException e) {
                throw new BoxException("404 Not Found: file " + fileId, e);
            } catch (IOException e) {
                throw new BoxException("Download failed: " + e.getMessage(), e);
            }
        }
    }

    /** Creates (or changes) the shared link of a file. */
    public static class UpdatedSharedFile {
        private final BoxSession session;
        private final String fileId;
        private BoxSharedLink.Access access = BoxSharedLink.Access.OPEN;
        private boolean canDownload = true;

        public UpdatedSharedFile(BoxSession session, String fileId) {
            this.session = session;
            this.fileId = fileId;
        }

        public UpdatedSharedFile setAccess(BoxSharedLink.Access access) {
            this.access = access;
            return this;
        }

        public UpdatedSharedFile setCanDownload(boolean canDownload) {
            this.canDownload = canDownload;
            return this;
        }

        /** The file with its link; only an open link's download address serves the content. */
        public BoxFile send() throws BoxException {
            BoxStore store = store(session);
            try {
                String name = name(store, fileId);
                store.share(fileId, access.name().toLowerCase(Locale.ROOT));
                // The download address is built here by BoxLinks rather than read from Box's
                // answer, and it is null when downloads are off.
                String download = canDownload ? BoxLinks.downloadUrl(store.getAccount(), fileId) : null;
                return new BoxFile(fileId, name, new BoxSharedLink(download));
            } catch (IOException e) {
                throw new BoxException("Creating the shared link failed: " + e.getMessage(), e);
            }
        }
    }
}
