package com.alrolia.material.cloudConnection.drive;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.database.FirebaseDatabase;
import com.alrolia.R;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.cloudConnection.CloudLoginFragment;
import com.alrolia.material.cloudConnection.LoginFailureFragment;
import com.alrolia.material.cloudConnection.LoginSuccessFragment;
import com.alrolia.material.setupWizard.WizardMain;
import com.alrolia.material.util.AccountUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity that gets a Google Drive OAuth token for the stored user, saves it through GDUtil and
 * swaps the login fragment for a success or failure fragment.
 */
public class GoogleDriveLoginHandler extends AppCompatActivity {

	private GoogleAccountCredential credential;
	/**
	 * Requests the full Drive scope, so the token fetched from this credential carries it.
	 */
	private static final List<String> SCOPES = Arrays.asList(
		DriveScopes.DRIVE
	);
	public static final String TAG = "Cloud Login Handler";

	/*defining all the request codes for the google API call*/
	static final int COMPLETE_AUTHORIZATION_REQUEST_CODE = 1;
	static final int REQUEST_ACCOUNT_PICKER = 2;
	static final int REQUEST_AUTHORIZATION = 3;
	static final int RESOLVE_CONNECTION_REQUEST_CODE = 4;

	Toolbar toolbar;
	GoogleApiClient mGoogleApiClient;
	private String accountName;
	private String intentAction;

	/* Create a flag to make sure we only trigger the resume behaviour when we're returning from Google, not the typical Android lifecycle */
	private boolean activityReturnedWithGoogleAuthResult;
	/**
	 * Only set for request codes that no case of onActivityResult handles; onPostResume compares
	 * it to RESULT_OK.
	 */
	private int mResultCode;

	private Activity activity;

	// weird Android bug.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	// Creates the login fragment and starts the login procedure
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_login_handler);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		activityReturnedWithGoogleAuthResult = false;
		Intent recvIntent = getIntent();
		intentAction = recvIntent.getAction();
		Log.d(TAG, recvIntent.getAction());
		loadLoginFragment();
		startLoginProcedure();
	}

	/**
	 * onRequestPermissionsResult calls this again once the permissions requested with
	 * RC_CONTACT_PERM are granted.
	 */
	@AfterPermissionGranted(RC_CONTACT_PERM)
	public void startLoginProcedure() {
		Context context = FirebaseDatabase.getInstance().getApp().getApplicationContext();
		AccountUtil accountUtil = new AccountUtil();
		// Without a stored user nothing happens and the login fragment stays up.
		if(accountUtil.getUser(context) != null){
			// Only GET_ACCOUNTS is tested here, while the request below asks for everything in
			// perms.
			if (EasyPermissions.hasPermissions(context, Manifest.permission.GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS)) {
				credential = GoogleAccountCredential.usingOAuth2(context, SCOPES);

				// Google users reuse their sign-in email; other users pick a Google account, which
				// comes back through REQUEST_ACCOUNT_PICKER.
				if (accountUtil.getUser(context).getUserType().equals("GOOGLE")) {
					credential.setSelectedAccountName(accountUtil.getUser(context).getEmail());
					loginToCloud(accountUtil.getUser(context).getEmail());
				} else {
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
				}
			} else {
				// A WizardMain passed to setActivityForPermissions hosts the permission prompt;
				// otherwise this activity does.
				if (activity == null) {
					activity = GoogleDriveLoginHandler.this;
				}
				EasyPermissions.requestPermissions(activity, context.getString(R.string.rationale_ask_again), RC_CONTACT_PERM, perms);
			}
		}
	}

	private void loadLoginFragment(){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		CloudLoginFragment fragment = new CloudLoginFragment();
		transaction.add(R.id.details_fragment, fragment);
		transaction.commit();
	}

	@Override
	// Handles the result of the google authentication.
	protected void onActivityResult(final int requestCode,int resultCode, final Intent data) {
		Log.d(TAG, "requestcode/resultcode is: " + requestCode + "/" + resultCode);

		// Makes onPostResume show success or failure once this activity is back in front, unless a
		// case below leaves that to its token thread.
		activityReturnedWithGoogleAuthResult = true;

		switch (requestCode) {
			case COMPLETE_AUTHORIZATION_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					try {
						GDUtil gdUtil = new GDUtil();
						String token = credential.getToken();
						GDAuthVO authVO = new GDAuthVO(accountName, token);
						gdUtil.storeToken(getApplicationContext(), authVO);
						// Success result code, also set in loginToCloud and by the Dropbox
						// handler.
						setResult(WizardMain.AUTH_OK);
					} catch (IOException | GoogleAuthException e) {
						onAuthFailure();
						e.printStackTrace();
					}
				} else {
					onAuthFailure();
				}
				break;
			case RESOLVE_CONNECTION_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					mGoogleApiClient.connect();
				}
				break;
			case REQUEST_ACCOUNT_PICKER:
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						// The token thread shows the outcome, so onPostResume shows none.
						activityReturnedWithGoogleAuthResult = false;
						loginToCloud(accountName);
					}
				}
				break;
			case REQUEST_AUTHORIZATION:
				if (resultCode == Activity.RESULT_OK) {
					// With an account name the token thread shows the outcome, so onPostResume shows none.
					activityReturnedWithGoogleAuthResult = data == null || data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) == null;
					// The token fetch runs off the main thread because getToken blocks on network
					// access.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// If the returned intent has no account name, nothing is stored and
							// the fragment is left as it is.
							String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
							if (accountName != null) {
								credential.setSelectedAccountName(accountName);
								GDUtil gdUtil = new GDUtil();
								try {
									String token = credential.getToken();
									GDAuthVO authVO = new GDAuthVO(accountName, token);
									gdUtil.storeToken(getApplicationContext(), authVO);
									setResult(WizardMain.AUTH_OK);
									runOnUiThread(GoogleDriveLoginHandler.this::onAuthSuccess);
								} catch (GoogleAuthException e) {
									if (e instanceof UserRecoverableAuthException) {
										// User needs to provide consent again, try to handle it
										runOnUiThread(() -> startActivityForResult(((UserRecoverableAuthException)e).getIntent(), REQUEST_AUTHORIZATION));
									} else {
										// Some other failure - there's nothing your app can do, so show the reason
										runOnUiThread(GoogleDriveLoginHandler.this::onAuthFailure);
									}
								} catch (IOException e) {
									runOnUiThread(GoogleDriveLoginHandler.this::onAuthFailure);
									e.printStackTrace();
								}
							}
						}
					});
					t.start();
				} else {
					onAuthFailure();
				}
				break;
			// Save the result
			default:
				mResultCode = resultCode;
				break;
		}
	}

	/**
	 * Stores a token for accountName in the background. On UserRecoverableAuthException it shows
	 * the failure fragment and opens the consent screen, whose result comes back as
	 * REQUEST_AUTHORIZATION.
	 */
	public void loginToCloud(final String accountName) {
		// getToken blocks on network access, so it must not run on the main thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				credential.setSelectedAccountName(accountName);
				GDUtil gdUtil = new GDUtil();
				try {
					String token = credential.getToken();
					GDAuthVO authVO = new GDAuthVO(accountName, token);
					gdUtil.storeToken(FirebaseDatabase.getInstance().getApp().getApplicationContext(), authVO);
					runOnUiThread(GoogleDriveLoginHandler.this::onAuthSuccess);
					setResult(WizardMain.AUTH_OK);
				} catch (GoogleAuthException e) {
					runOnUiThread(GoogleDriveLoginHandler.this::onAuthFailure);
					if (e instanceof UserRecoverableAuthException) {
						// User needs to provide consent again, try to handle it
						runOnUiThread(() -> startActivityForResult(((UserRecoverableAuthException)e).getIntent(), REQUEST_AUTHORIZATION));
					} else {
						// Some other failure - there's nothing your app can do, so show the reason
						e.printStackTrace();
					}
				} catch (IOException e) {
					runOnUiThread(GoogleDriveLoginHandler.this::onAuthFailure);
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "resuming");
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		/* We're calling the code only when we're returning from Google Authentication, not when the activity first launches */
		if (activityReturnedWithGoogleAuthResult){
			Log.d(TAG, "returned from google auth");
			Log.d(TAG, "resuming with result code " + mResultCode);
			if (mResultCode == RESULT_OK) {
				onAuthSuccess();
			} else {
				onAuthFailure();
			}

			/* The value is now processed and should be reset */
			activityReturnedWithGoogleAuthResult = false;
		}
	}

	private void onAuthFailure() {
		// Passes the launching intent's action on to the failure fragment.
		Fragment fragment = LoginFailureFragment.newInstance(intentAction);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.details_fragment, fragment)
			.commit();
	}

	private void onAuthSuccess() {
		Fragment fragment = LoginSuccessFragment.newInstance();
		// Replaces only when a fragment is already in the container, as after loadLoginFragment.
		if(getSupportFragmentManager().findFragmentById(R.id.details_fragment) != null){
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.details_fragment, fragment)
				.commit();
		}
	}

	public static final int RC_CONTACT_PERM = 125;
	/**
	 * Array of permissions needed for sign in.
	 */
	private static final String[] perms = {
		Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == RC_CONTACT_PERM){
			boolean denied = false;
			for (int result : grantResults) {
				// An empty grantResults counts as all granted and restarts the login.
				if (result == PackageManager.PERMISSION_DENIED) {
					denied = true;
					break;
				}
			}
			if(denied){
				onAuthFailure();
			} else {
				startLoginProcedure();
			}
		}
	}


	/**
	 * Lets the wizard host the permission request instead of this activity.
	 */
	public void setActivityForPermissions(WizardMain activityForPermissions) {
		activity = activityForPermissions;
	}
}
