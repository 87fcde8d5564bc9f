/*
 * Returns a new upload runnable for the given cloud that still needs injectDependencies and
 * setMode; other values give null, and a null cloud throws NullPointerException.
 */
package com.alrolia.material.upload;

import com.alrolia.material.util.enums.Clouds;

public class UploadRunnableFactory {

    public static CloudUploadRunnable getRunnable(Clouds cloud) {

        return cloud.equals(Clouds.GOOGLE_DRIVE) ? new GoogleDriveUploadRunnable() :
                cloud.equals(Clouds.DROPBOX) ? new DropboxUploadRunnable() :
                        cloud.equals(Clouds.ONEDRIVE) ? new OnedriveUploadRunnable() :
                                cloud.equals(Clouds.BOXCLOUD) ? new BoxCloudUploadRunnable() :
                                        null;
    }
}
