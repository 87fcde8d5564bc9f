package com.alrolia.material.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrolia.material.util.PathUtil;

import java.io.File;
import java.util.Arrays;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDeletionService extends IntentService {

    private static final String ACTION_CLEAR = "com.alrolia.material.action.ACTION_CLEAR";

    private static final String ACTION_CLEAR_CACHE = "com.alrolia.material.action.ACTION_CLEAR_CACHE";

    private static final String TAG = FileDeletionService.class.toString();

    public FileDeletionService() {
        super("FileDeletionService");
    }

    /**
     * Starts this service to delete the local data files. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionClearLocalData(Context context) {
        Intent intent = new Intent(context, FileDeletionService.class);
        intent.setAction(ACTION_CLEAR);
        context.startService(intent);
    }

    /**
     * Starts this service to delete the cached files. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionClearLocalCache(Context context) {
        Intent intent = new Intent(context, FileDeletionService.class);
        intent.setAction(ACTION_CLEAR_CACHE);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Any other action is ignored.
            if (ACTION_CLEAR.equals(action)) {
                handleActionClearData();
            } else if (ACTION_CLEAR_CACHE.equals(action)) {
                handleActionClearCache();
            }
        }
    }

    /**
     * Deletes all plain files in the app's file directory.
     */
    private void handleActionClearData() {
        final File filesDir = PathUtil.getFileDirectory(getApplicationContext());

        Log.d(TAG, "files: " + Arrays.toString(filesDir.list()));

        // Assumes the directory exists; listFiles returns null for a missing or unreadable
        // directory.
        for(File f : filesDir.listFiles()) {
            // Only plain files are deleted; subdirectories and their contents are left untouched.
            if(f.isFile()) {
                Log.d(TAG, "file: " + f.getName());
                // A failed delete is only logged, and the loop goes on to the next file.
                boolean res = f.delete();
                Log.d(TAG, "file deleted: " + res);
            }
        }

    }

    /**
     * Deletes all plain files in the cache directory except the OpenGL shader cache.
     */
    private void handleActionClearCache() {

        final File cacheDir = this.getCacheDir();

        Log.d(TAG, "files: " + Arrays.toString(cacheDir.list()));

        for(File f : cacheDir.listFiles()) {
            // The OpenGL shader cache file is kept, and every other plain file in the cache is
            // deleted.
            if(f.isFile() && !f.getName().equals("com.android.opengl.shaders_cache")) {
                Log.d(TAG, "file: " + f.getName());
                boolean res = f.delete();
                Log.d(TAG, "file deleted: " + res);
            }
        }

    }


}
