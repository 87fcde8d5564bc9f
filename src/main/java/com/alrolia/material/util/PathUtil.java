package com.alrolia.material.util;

import android.content.Context;

import java.io.File;

public class PathUtil {

    /**
     * The app's private folder, where the encrypted files lie.
     */
    public static File getFileDirectory(Context context) {
        return context.getFilesDir();
    }
}
