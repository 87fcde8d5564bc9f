/*
 * Returns the app-wide OneDrive client. If none exists yet and OneDriveUtil reports OneDrive
 * available, it first tries to create one.
 */
package com.alrolia.loader;

import android.app.Activity;
import android.content.AsyncTaskLoader;

import com.onedrive.sdk.extensions.IOneDriveClient;
import com.alrolia.AlroLiaApp;
import com.alrolia.onedrive.OneDriveUtil;

public class ODInfoLoader extends AsyncTaskLoader<IOneDriveClient>{

	private static final String TAG = "SD Info Loader";
	private Activity activity;


	public ODInfoLoader(Activity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public IOneDriveClient loadInBackground() {
		if(AlroLiaApp.oneDriveClient.get()==null){
			// wasn't loaded yet, check if accessable
			OneDriveUtil oneDriveUtil = new OneDriveUtil();
			if(oneDriveUtil.isAvailable(activity)){
				AlroLiaApp.createOneDriveClient(activity,null);
			}
		}
		// Reads the shared holder again, so the result reflects the creation attempt and may be
		// null.
		return AlroLiaApp.oneDriveClient.get();
	}
}
