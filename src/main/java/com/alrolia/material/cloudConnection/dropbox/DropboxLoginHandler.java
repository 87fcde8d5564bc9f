/*
 * Signs the user in to Dropbox and saves the access token. onCreate shows a login fragment in
 * details_fragment and starts the Dropbox OAuth2 flow, which leaves this activity. On every
 * resume, onResume asks Auth for a token; if there is one it is stored through DBUtil, the result
 * is set to AUTH_OK and the success fragment replaces the current one, otherwise the failure
 * fragment does.
 */
package com.alrolia.material.cloudConnection.dropbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.alrolia.R;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.material.cloudConnection.CloudLoginFragment;
import com.alrolia.material.cloudConnection.LoginFailureFragment;
import com.alrolia.material.cloudConnection.LoginSuccessFragment;
import com.alrolia.material.setupWizard.WizardMain;

public class DropboxLoginHandler extends AppCompatActivity {

	public static final String TAG = "DropboxLoginHandler";
	/**
	 * Action of the launching intent, passed on to the failure fragment.
	 */
	private String intentAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_login_handler);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Intent recvIntent = getIntent();
		intentAction = recvIntent.getAction();
		Log.d(TAG, getIntent().getAction());
		// The login fragment fills details_fragment until onResume replaces it with the success or
		// failure fragment.
		loadLoginFragment();
		startLoginProcedure();
	}

	private void loadLoginFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		CloudLoginFragment fragment = new CloudLoginFragment();
		transaction.add(R.id.details_fragment, fragment);
		transaction.commit();
	}

	private void startLoginProcedure() {
		// The token comes back through Auth, to be read when this activity resumes.
		Auth.startOAuth2Authentication(DropboxLoginHandler.this, DBUtil.APP_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a resume with no token yet shows the failure fragment, and a
		// later resume that has a token replaces it with success.
		String accessToken = Auth.getOAuth2Token();
		if (accessToken != null) {
			//Create Dropbox client
			DbxRequestConfig config = new DbxRequestConfig("alrolia");
			DbxClientV2 client = new DbxClientV2(config, accessToken);
			DBUtil dbUtil = new DBUtil();
			dbUtil.storeToken(getApplicationContext(), accessToken);
			Log.i(TAG, "Authenticated successfully.");
			// Lets a caller that started this activity for a result know that a token was stored.
			setResult(WizardMain.AUTH_OK);
			onAuthSuccess();
		} else {
			onAuthFailure();
		}
	}

	private void onAuthFailure() {
		Fragment fragment = LoginFailureFragment.newInstance(intentAction);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.details_fragment, fragment)
			.commit();
	}

	private void onAuthSuccess() {
		Fragment fragment = LoginSuccessFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.details_fragment, fragment)
			.commit();
	}
}
