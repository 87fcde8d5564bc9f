/*
 * Six constants naming upload failure causes, with no fields or methods.
 */
package com.alrolia.material.util.enums;

/**
 * Why an upload failed.
 */
public enum UploadErrors {
    UPLOAD_FAILED,
    NO_CLOUDS_AVAILABLE,
    FILE_NOT_FOUND,
    CLOUD_SPLIT_INEQUAL,
    ENCRYPTION_FAILED,
    SPLITTING_FAILED
}
