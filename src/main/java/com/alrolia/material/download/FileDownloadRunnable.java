/*
 * Contract for a per-provider split download task: inject the context, split and listener,
 * optionally set an error listener, then run.
 */
package com.alrolia.material.download;

import android.content.Context;

import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.vo.SplitVO;

public interface FileDownloadRunnable extends Runnable {
    public void injectDependencies(Context context, SplitVO split, SplitDownloadListener downloadListener);
    public void setListener(Clouds.OnCloudError listener);
}
