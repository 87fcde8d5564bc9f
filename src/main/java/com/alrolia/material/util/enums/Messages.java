/*
 * Gives each upload progress step a fixed integer through its ordinal, from
 * PROCESSING_FILE_STARTED at 0 to UPLOAD_ERROR at 17.
 */
package com.alrolia.material.util.enums;

/**
 * Progress messages of an upload, sent as Message.what (the ordinal).
 */
public enum Messages {
    PROCESSING_FILE_STARTED,
    ENCRYPTION_STARTED,
    ENCRYPTION_PROGRESS,
    FILE_ENCRYPTED,
    SPLITTING_STARTED,
    FILE_SPLIT,
    UPLOAD_STARTED,
    GOOGLEDRIVE_SUCCESS,
    GOOGLEDRIVE_FAIL,
    DROPBOX_SUCCESS,
    DROPBOX_FAIL,
    ONEDRIVE_SUCCESS,
    ONEDRIVE_FAIL,
    BOXCLOUD_SUCCESS,
    BOXCLOUD_FAIL,
    UPLOAD_FINISHED,
    UPLOAD_SUCCESS,
    UPLOAD_ERROR;

    /**
     * Reordering or inserting constants changes these numbers for every sender and receiver.
     */
    public int getValue() {
        return ordinal();
    }
}
