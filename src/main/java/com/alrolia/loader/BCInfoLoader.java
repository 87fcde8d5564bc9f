/*
 * Loads the signed-in Box user on a background thread, returning null when the app has no Box
 * session.
 */
package com.alrolia.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.box.androidsdk.content.models.BoxUser;
import com.alrolia.AlroLiaApp;

public class BCInfoLoader extends AsyncTaskLoader<BoxUser> {
	public static final String TAG = "BCInfoLoader";
	Context context;
	
	public BCInfoLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public BoxUser loadInBackground() {
		Log.d(TAG,"loading in background...");
		// The session is fetched twice: once for the null check and once to read the user.
		return AlroLiaApp.getBoxSession(context)==null?null:AlroLiaApp.getBoxSession(context).getUser();
	}

}
