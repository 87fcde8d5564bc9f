/*
 * Runs a GDInfoLoader through an activity's LoaderManager: getGoogleDriveData clears result, keeps
 * the application context, initialises loader 0 with this object as callbacks and forces a load,
 * onCreateLoader builds the loader from that context, and onLoadFinished stores the loaded About
 * in result.
 */
package com.alrolia.loaderWrapper;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.google.api.services.drive.model.About;
import com.alrolia.loader.GDInfoLoader;

public class GoogleDriveLoaderWrapper implements LoaderManager.LoaderCallbacks<About> {

	Context context;
	About result;

	public About getGoogleDriveData(Activity currentActivity) {
		result = null;
		context = currentActivity.getApplicationContext();
		currentActivity.getLoaderManager().initLoader(0, null, this)
				.forceLoad();
		return result;

	}

	@Override
	public Loader<About> onCreateLoader(int id, Bundle args) {
		return new GDInfoLoader(context);
	}

	@Override
	public void onLoadFinished(Loader<About> loader, About data) {
		result = data;
	}

	@Override
	public void onLoaderReset(Loader<About> loader) {

	}

}
