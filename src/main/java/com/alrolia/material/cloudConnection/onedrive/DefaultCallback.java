package com.alrolia.material.cloudConnection.onedrive;

import android.app.Activity;
import android.widget.Toast;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

/**
 * A OneDrive callback that does nothing on success and tells the user of a failure.
 */
public abstract class DefaultCallback<T> implements ICallback<T> {

    private final Activity activity;

    public DefaultCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void success(T result) {
    }

    @Override
    public void failure(ClientException error) {
        if (activity != null) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
