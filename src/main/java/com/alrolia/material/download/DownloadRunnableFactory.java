package com.alrolia.material.download;

public class DownloadRunnableFactory {

    public static FileDownloadRunnable getRunnable(String cloud) {
        FileDownloadRunnable downloadRunnable = null;
        switch (cloud) {
            case "googleDrive":
                downloadRunnable = new GoogleDriveDownloadRunnable();
                break;
            case "dropBox":
                downloadRunnable = new DropboxDownloadRunnable();
                break;
            case "skydrive":
                downloadRunnable = new OneDriveDownloadRunnable();
                break;
            case "boxCloud":
                downloadRunnable = new BoxCloudDownloadRunnable();
                break;
        }

        return downloadRunnable;
    }

}
