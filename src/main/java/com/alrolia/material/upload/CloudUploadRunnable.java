/*
 * Shared contract for the cloud upload tasks: the caller injects context, file, split and
 * messenger and sets a mode, then runs it.
 */
package com.alrolia.material.upload;

import android.content.Context;
import android.os.Messenger;

import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

public interface CloudUploadRunnable extends Runnable {

    void injectDependencies(Context context, FileVO fileRef, SplitVO split, Messenger messenger);

    void setMode(UploadMode mode);
}
