/*
 * Joins a file's downloaded splits into one file on a background thread. The split list is read
 * from the database by uuid. The CryptoParams given to the constructor is updated in place with
 * the merged path and an open input stream, and it is passed to the delegate only when the merge
 * succeeds.
 */
package com.alrolia.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrolia.crypto.CryptoParams;
import com.alrolia.io.FileSplitter;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MergeTask extends AsyncTask<MergeParam, Integer, MergeResult> {
	private static final String TAG = MergeTask.class.toString();
	private Context ctx;
	private DecryptDelegateInterface delegate;
	private CryptoParams params;
	
	public MergeTask(Context context, DecryptDelegateInterface delegate, CryptoParams cryptoParams){
		this.ctx = context;
		this.delegate = delegate;
		this.params = cryptoParams;
	}
	
	@Override
	protected MergeResult doInBackground(MergeParam... params) {
		MergeResult result = new MergeResult();
		
		for(MergeParam param : params) {
			FileSplitter fileSplitter = new FileSplitter();
			try {
				FileListDataSource datasource = new FileListDataSource(ctx);
				datasource.open();
				List<SplitVO> splits = datasource.getSplitsFromFile(param.uuid);
	
				Log.d(TAG, "mergeFiles splits " + splits.size());

				// At least two split rows are needed. With one or none, the task returns null and
				// the delegate is not called.
				if(splits.size() > 1){
					Log.d(TAG, "joining");
					File f = fileSplitter.join(param.filePath, splits);
					// The shared CryptoParams now points at the joined file rather than the path
					// in MergeParam, and the delegate receives the stream opened on that file.
					this.params.setFilePath(f.getAbsolutePath());
					this.params.setInputStream(new FileInputStream(f));
					
					Log.d(TAG, "merged file sze: " + f.length());
				}
				else{
					Log.d(TAG, "Die as we do not have all splits ready...");
					return null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(MergeResult mergeResult) {
		// The delegate receives the updated CryptoParams, not the MergeResult, which only signals
		// success.
		if(delegate != null && mergeResult != null){
			delegate.taskCompletionResult(params);
		}
	}
}
