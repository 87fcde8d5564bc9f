/*
 * Resolves a Uri to a file system path in stages. A file Uri, or one with no scheme, gives its own
 * path. Any other scheme except content gives null. Document Uris from the external-storage,
 * downloads and media providers are turned into a path or into a plain content Uri. Whatever
 * reaches the end goes through dataColumn, which keeps the path only if that file exists.
 */
package com.alrolia.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.alrolia.storage.FileHelper;

import java.io.File;

/**
 * Turns a file or content Uri into a file system path; null when the Uri names no readable file.
 */
public class FetchPath {

    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A scheme-less Uri is treated as a bare path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // The limit of 2 splits only at the first colon, so "primary:Music/a:b.mp3" gives
            // "primary" and "Music/a:b.mp3".
            String[] parts = docId.split(":", 2);
            String authority = uri.getAuthority();
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(authority)) {
                // Only the primary volume is mapped to a path; documents on other volumes give
                // null.
                if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + parts[1];
                }
                return null;
            }
            if (DOWNLOADS_DOCUMENTS.equals(authority)) {
                // A "raw:" id already holds a path, which is returned without checking that the
                // file exists.
                if (parts.length == 2 && "raw".equals(parts[0])) {
                    return parts[1];
                }
                try {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                            Long.parseLong(docId));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (MEDIA_DOCUMENTS.equals(authority) && parts.length == 2) {
                Uri base;
                if ("image".equals(parts[0])) {
                    base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                try {
                    uri = ContentUris.withAppendedId(base, Long.parseLong(parts[1]));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return dataColumn(context, uri);
    }

    /** The provider's _data column, kept only when it names an existing file. */
    private static String dataColumn(Context context, Uri uri) {
        String path;
        try {
            path = FileHelper.getRealPathFromURI(context, uri);
        } catch (RuntimeException e) {
            return null;
        }
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return path;
    }
}
