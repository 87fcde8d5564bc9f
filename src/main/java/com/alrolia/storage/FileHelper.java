/*
 * Turns a content Uri into a file path, a display name or a size by querying the Uri's content
 * provider and reading the first row. Each method closes its cursor in a finally block. When the
 * lookup throws an exception that the method catches, it falls back to the Uri's own path string.
 */
package com.alrolia.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public class FileHelper {


    /**
     * A null cursor from the resolver makes getColumnIndexOrThrow throw NullPointerException,
     * which yields contentUri.getPath(). A missing DATA column throws IllegalArgumentException,
     * which this method does not catch.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (NullPointerException e){
            return contentUri.getPath();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when there is no cursor or no row, and otherwise the DISPLAY_NAME value. Any
     * exception while reading returns the Uri path instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String getDisplayNameFromURI(Context context, Uri uri){
            Cursor cursor = context.getContentResolver()
                    .query(uri, null, null, null, null, null);
            String resultString = null;
            try {
                if(cursor != null && cursor.moveToFirst())
                    resultString = (cursor.getString(
                            cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                return resultString;
            } catch (Exception e){
                return uri.getPath();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
    }

    /**
     * Returns the SIZE column as text, "Unknown" when that column holds null, and null when there
     * is no row. Any exception while reading returns the Uri path.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String getSizeFromURI(Context context, Uri uri){
        Cursor cursor = context.getContentResolver()
                .query(uri, null, null, null, null, null);
        String resultString = null;
        try {
            if(cursor != null && cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                if (!cursor.isNull(columnIndex))
                    resultString = cursor.getString(columnIndex);
                else
                    resultString = "Unknown";
            }
            return resultString;
        } catch (Exception e){
            return uri.getPath();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

}
