/*
 * Queries Google Drive on a background thread for the storage quota and user of the account saved
 * through GDUtil. It builds an OAuth2 credential for that account name and a Drive client for the
 * request. The result is null when the permission is missing, no auth record is stored or the
 * request throws IOException.
 */
package com.alrolia.loader;

import android.Manifest;
import android.content.AsyncTaskLoader;
import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class GDInfoLoader extends AsyncTaskLoader<About> {
	private Context context;

	/**
	 * Requests the full Drive scope for the credential.
	 */
	private static final List<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE);

	public GDInfoLoader(Context context) {
		super(context);
		this.context = context;
	}


	@Override
	public About loadInBackground() {
		About result = null;

		// The same permission is passed twice, so only GET_ACCOUNTS is checked.
		if (EasyPermissions.hasPermissions(
				context, Manifest.permission.GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS)) {
			GDUtil gdUtil = new GDUtil();
			GDAuthVO authVO = gdUtil.getToken(context);
			if (authVO!= null) {
				String accountName = authVO.getAccountName();
				GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
				credential.setSelectedAccountName(accountName);

				Drive driveService = new Drive.Builder(
					AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
					.setApplicationName("AlroLia")
					.build();

				try {
					// The fields mask limits the reply to storageQuota and user, so other About
					// fields stay unset.
					result = driveService.about().get().setFields("storageQuota,user").execute();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

}
