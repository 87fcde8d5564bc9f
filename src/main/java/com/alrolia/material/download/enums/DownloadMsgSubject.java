/*
 * Lists the message types of the download flow; getValue returns the ordinal, so reordering the
 * constants changes every value.
 */
package com.alrolia.material.download.enums;

public enum DownloadMsgSubject {

    FILE_DOWNLOAD_STARTED,
    ONEDRIVE_SPLIT_PROGRESS,
    GOOGLE_DRIVE_SPLIT_PROGRESS,
    DROPBOX_SPLIT_PROGRESS,
    DECRYPTION_PROGRESS,
    DOWNLOAD_COMPLETE,
    DOWNLOAD_FAILED,
    CLOUDS_UNAVAILABLE;

    public int getValue() {
        return this.ordinal();
    }

}
