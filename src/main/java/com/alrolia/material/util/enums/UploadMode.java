package com.alrolia.material.util.enums;

/**
 * How an upload runnable uploads its split.
 */
public enum UploadMode {
    NORMAL
}
