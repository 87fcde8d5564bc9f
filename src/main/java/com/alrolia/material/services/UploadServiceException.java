/*
 * An upload failure that carries either a text message or an UploadErrors value; getUploadError
 * returns null for the message constructor.
 */
package com.alrolia.material.services;

import com.alrolia.material.util.enums.UploadErrors;

public class UploadServiceException extends Exception {
    UploadErrors uploadError;

    public UploadServiceException(String detailMessage) {
        super(detailMessage);
    }

    public UploadServiceException(UploadErrors uploadError) {
        this.uploadError = uploadError;
    }

    public UploadErrors getUploadError(){
        return uploadError;
    }
}
