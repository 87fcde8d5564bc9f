/*
 * Creates a key pair for the given account through KeyUtils on a background thread, then passes it
 * to the KeyPairDelegate on the UI thread. Any exception is logged and turns into a null result,
 * and that null is still delivered to the delegate.
 */
package com.alrolia.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrolia.crypto.KeyPairDelegate;
import com.alrolia.crypto.KeyUtils;

import java.security.KeyPair;

/**
 * Generates a new key pair.
 * Sends the result back to its delegate.
 * 
 *
 */
public class GenerateKeyPairTask extends AsyncTask<Void, Integer, KeyPair>{

	Context context;
	private String TAG = GenerateKeyPairTask.class.getSimpleName();
	private KeyPairDelegate delegate;
	String accountname;
	
	public GenerateKeyPairTask(KeyPairDelegate delegate, Context context, String accountname){
		this.delegate = delegate;
		this.context = context;
		this.accountname = accountname;
	}
	@Override
	protected KeyPair doInBackground(Void... arg0) {

		KeyPair keyPair = null;
		KeyUtils keyUtils = new KeyUtils();
		try {
			keyPair = keyUtils.createKeyPair(context, accountname);
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			e.printStackTrace();
		}
		
		return keyPair;
	}
	
	@Override
    protected void onPostExecute(KeyPair result) {
		delegate.taskCompletionResult(result);
    }

}
