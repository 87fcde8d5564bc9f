/*
 * Fetches the Dropbox account's display name, allocated space and used space on a background
 * thread and packs them into a DropboxDriveInfo. The object is returned even when nothing could be
 * loaded, so callers must expect a null name and zero sizes.
 */
package com.alrolia.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceUsage;
import com.alrolia.dropbox.DBUtil;

public class DBInfoLoader extends AsyncTaskLoader<DBInfoLoader.DropboxDriveInfo> {
	public static final String TAG = "DBInfoLoader";
	Context context;

	public DBInfoLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public DropboxDriveInfo loadInBackground() {
		Log.d(TAG,"loading in background...");
		DropboxDriveInfo driveInfo = new DropboxDriveInfo();

		DBUtil dbUtil = new DBUtil();
		String token = dbUtil.getToken(context);
		DbxRequestConfig config = new DbxRequestConfig("alrolia");
		// Without a stored token no request is made. Both requests run before any setter, so a
		// DbxException from either leaves every field unset.
		if(!(TextUtils.isEmpty(token))){
			DbxClientV2 dbApi = new DbxClientV2(config, token);
			FullAccount account;
			try {
				account = dbApi.users().getCurrentAccount();
				SpaceUsage spaceUsage = dbApi.users().getSpaceUsage();
				driveInfo.setName(account.getName().getDisplayName());
				// Only the individual allocation value is read as the total space.
				driveInfo.setTotalSpace(spaceUsage.getAllocation().getIndividualValue().getAllocated());
				driveInfo.setUsedSpace(spaceUsage.getUsed());
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}
		return driveInfo;
	}

	/**
	 * Plain holder for the three values. As a non-static inner class, each instance is tied to an
	 * enclosing loader.
	 */
	public class DropboxDriveInfo {
		private String name;
		private long usedSpace;
		private long totalSpace;

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public long getUsedSpace() {
			return usedSpace;
		}
		public void setUsedSpace(long usedSpace) {
			this.usedSpace = usedSpace;
		}
		public long getTotalSpace() {
			return totalSpace;
		}
		public void setTotalSpace(long totalSpace) {
			this.totalSpace = totalSpace;
		}

	}
}
