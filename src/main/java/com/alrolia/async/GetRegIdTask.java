/*
 * Reads the Firebase instance id token for each given context and stores it through GcmUtilities
 * when it is non-empty. It returns the last token read, which onPostExecute only logs.
 */
package com.alrolia.async;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alrolia.gcm.GcmUtilities;

public class GetRegIdTask extends AsyncTask<Context, Integer, String>{
	
	private GcmUtilities gcmUtil = new GcmUtilities();
	
	@Override
	protected String doInBackground(Context... params) {
		String token = null;
		for(Context ctx : params){
			FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
			token = firebaseInstanceId.getToken();
			// TextUtils.isEmpty covers both null and "", so only a real token is stored.
			if (!TextUtils.isEmpty(token)) {
                gcmUtil.storeRegistrationId(ctx, token);
            }
		}
		return token;
	}
	
	@Override
    protected void onPostExecute(String result) {
		Log.i(GetRegIdTask.class.getName(), "Successfully registered " + result);
    }
	
}
