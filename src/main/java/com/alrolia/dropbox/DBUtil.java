/*
 * Saves a Dropbox access token in private shared preferences, encrypted with Crypto, and reads it
 * back the same way. storeToken and getToken each call makeKeyIfMissing first, so neither depends
 * on the other having run. isAvailable treats any non-null result from getToken as available.
 * clearKeys removes the token along with two other entries in the same preferences file.
 */
package com.alrolia.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alrolia.crypto.Crypto;
import com.alrolia.crypto.KeyManager;
import com.alrolia.material.util.AvailabilityUtil;

public class DBUtil implements AvailabilityUtil {
	private static String TAG = "DBUtil";

	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

	private static final String ACCESS_TOKEN = "DB_ACCESS_TOKEN";

	private static final String ACCOUNT_PREFS_NAME = "secretbeam-prefs";
	
	public static final String CLOUD_TYPE = "dropBox";

	public void storeToken(Context ctx, String accessToken) {
		KeyManager km = new KeyManager(ctx);
		km.makeKeyIfMissing();
		Crypto crypto = new Crypto(ctx);

		SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		String encryptedToken;
		try {
			// If encryption fails, the exception is only logged and nothing is written, so any
			// token stored earlier stays in place.
			encryptedToken = crypto.armorEncrypt(accessToken.getBytes());
			edit.putString(ACCESS_TOKEN, encryptedToken);
			// apply queues the write asynchronously, so a read made immediately afterwards goes
			// through the in-memory preferences.
			edit.apply();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public String getToken(Context ctx) {
		KeyManager km = new KeyManager(ctx);
		km.makeKeyIfMissing();
		Crypto crypto = new Crypto(ctx);

		SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);
		String token = prefs.getString(ACCESS_TOKEN, "");
		String ret = null;
		// Any exception from armorDecrypt leaves ret null. isAvailable and ConnectCloudsFragment
		// read that null as "no Dropbox token".
		try {
			ret = crypto.armorDecrypt(token);
		Log.i(TAG,"Successfully retrieved decrypted accessToken");
		} catch (Exception e) {
			Log.e(TAG,""+e.getMessage());

		}
		return ret;
	}

	public void clearKeys(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(ACCOUNT_PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(ACCESS_KEY_NAME);
		edit.remove(ACCESS_SECRET_NAME);
		edit.remove(ACCESS_TOKEN);
		edit.apply();
	}

	@Override
	public boolean isAvailable(Context context) {

		String token=getToken(context);
		if(token!=null){
			return true;
		}else{
			return false;
		}

	}
}
