/*
 * Maps a cloud type string to a new, unconfigured download runnable for that provider. The caller
 * must still inject dependencies before running it.
 */
package com.alrolia.material.download;

import com.alrolia.boxcloud.BCUtil;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.onedrive.OneDriveUtil;

public class DownloadRunnableFactory {

    public static FileDownloadRunnable getRunnable(String cloud) {
        FileDownloadRunnable downloadRunnable = null;
        // A switch on a String throws NullPointerException when cloud is null. An unrecognised
        // type matches no case, so the method returns null.
        switch (cloud) {
            case GDUtil.CLOUD_TYPE:
                downloadRunnable = new GoogleDriveDownloadRunnable();
                break;
            case DBUtil.CLOUD_TYPE:
                downloadRunnable = new DropboxDownloadRunnable();
                break;
            case OneDriveUtil.CLOUD_TYPE:
                downloadRunnable = new OneDriveDownloadRunnable();
                break;
            case BCUtil.CLOUD_TYPE:
                downloadRunnable = new BoxCloudDownloadRunnable();
                break;
        }

        return downloadRunnable;
    }

}
