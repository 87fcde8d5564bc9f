package com.alrolia.material.util.enums;

/**
 * The clouds a file is split over, in the order the splits are given to them.
 */
public enum Clouds {
    GOOGLE_DRIVE,
    DROPBOX,
    ONEDRIVE,
    BOXCLOUD;

    /**
     * Shown a cloud that can't be reached, e.g. one the user is not logged into.
     */
    public interface OnCloudError {
        void showErrorDialog(Enum cloudType);
    }
}
