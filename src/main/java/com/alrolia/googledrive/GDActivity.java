/*
 * Walks the user through choosing a Google account and authorizing full Drive access, then saves
 * the resulting OAuth2 token. onCreate builds a GoogleAccountCredential and opens the account
 * picker, and onActivityResult dispatches on the request code of whichever launched screen
 * returned. When an account is picked, a background thread sets it on the shared credential,
 * fetches a token and hands the token, paired with the account name, to GDUtil.storeToken. A
 * recoverable auth failure opens the consent screen: an OK result there repeats the same fetch,
 * and a cancellation reopens the picker.
 */
package com.alrolia.googledrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.alrolia.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GDActivity extends Activity
{

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";


    public static final String SIMPLE_API_KEY = "YOUR_API_KEY";

    private static GoogleClientSecrets clientSecrets = null;
    private static final List<String> SCOPES = Arrays
            .asList(DriveScopes.DRIVE);

    private static Drive service;
    private GoogleAccountCredential credential;

    static final String TAG = "GDrive Authenticator";

    /**
     * Request codes tell onActivityResult which launched screen is returning; each must be
     * distinct, since the switch matches on value alone.
     */
    static final int REQUEST_ACCOUNT_PICKER = 2;
    static final int REQUEST_AUTHORIZATION = 3;
    static final int COMPLETE_AUTHORIZATION_REQUEST_CODE = 1;
    static final int RESOLVE_CONNECTION_REQUEST_CODE = 4;

    private String accountName;
    GoogleApiClient mGoogleApiClient;
    private static Uri fileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "on create");
        setContentView(R.layout.activity_gdrive_main);

        // The credential must exist before any result arrives, because every onActivityResult
        // branch except the connection one reads it; SCOPES asks for the full Drive scope, not
        // per-file access.
        credential = GoogleAccountCredential.usingOAuth2(getBaseContext(), SCOPES);
        // The picker runs on every onCreate, so recreating the activity starts the account choice
        // again.
        startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    @Override
    protected void onActivityResult(final int requestCode, final  int resultCode, final  Intent data)
    {
        switch (requestCode)
        {
            // A connection problem the user has resolved is retried by reconnecting the client.
            case RESOLVE_CONNECTION_REQUEST_CODE:
                if (resultCode == RESULT_OK)
                {
                    mGoogleApiClient.connect();
                }
                break;

            case REQUEST_ACCOUNT_PICKER:
                // Receiving a result from the AccountPicker
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null)
                {
                    // Fetching a token can block on the network, so it runs on a new thread rather
                    // than the UI thread; the thread captures the returned intent and the shared
                    // credential.
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Reads the chosen account from the picker's result; a null name ends
                            // the thread with nothing stored.
                            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                            if (accountName != null)
                            {
                                credential.setSelectedAccountName(accountName);
                                String token;
                                GDUtil gdUtil = new GDUtil();
                                try
                                {
                                    // getToken either returns a token for the selected account or
                                    // throws; only a successful call reaches storeToken, which
                                    // overwrites any earlier stored record.
                                    token = credential.getToken();
                                    GDAuthVO authVO = new GDAuthVO(accountName, token);
                                    gdUtil.storeToken(getApplicationContext(), authVO);
                                }
                                catch (GoogleAuthException authEx)
                                {
                                    // A recoverable failure carries an intent that asks the user
                                    // to grant access; its result comes back as
                                    // REQUEST_AUTHORIZATION, which retries the fetch.
                                    if (authEx instanceof UserRecoverableAuthException)
                                    {
                                        startActivityForResult(((UserRecoverableAuthException) authEx).getIntent(),
                                                REQUEST_AUTHORIZATION);
                                    }
                                    else
                                    {
                                        // Any other auth failure launches a screen by the action
                                        // string under the same request code, so an OK result from
                                        // that screen also triggers a retry.
                                        Intent intent = new Intent("com.alrolia.googledrive.CHECK");
                                        startActivityForResult(intent, REQUEST_AUTHORIZATION);
                                    }
                                }
                                catch (IOException e)
                                {
                                    // I/O failures are only printed: no token is stored and no
                                    // retry or prompt follows.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    t.start();
                }
                break;
            // On OK this branch repeats the picker branch's fetch, taking the account name from
            // the authorization result; the cycle can repeat while each attempt throws a
            // recoverable error.
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK)
                {
                    Thread t = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                            if (accountName != null)
                            {
                                credential.setSelectedAccountName(accountName);
                                String token;
                                GDUtil gdUtil = new GDUtil();
                                try
                                {
                                    token = credential.getToken();
                                    GDAuthVO authVO = new GDAuthVO(accountName, token);
                                    gdUtil.storeToken(getApplicationContext(), authVO);
                                }
                                catch (GoogleAuthException authEx)
                                {
                                    if (authEx instanceof UserRecoverableAuthException)
                                    {
                                        startActivityForResult(((UserRecoverableAuthException) authEx).getIntent(),
                                                REQUEST_AUTHORIZATION);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.alrolia.googledrive.CHECK");
                                        startActivityForResult(intent, REQUEST_AUTHORIZATION);
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    t.start();

                }
                else
                {
                    // A declined or cancelled authorization sends the user back to choose an
                    // account.
                    startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                }
                break;
            // Unlike the other branches, this one fetches the token on the UI thread and pairs it
            // with the accountName field rather than a name from the result intent.
            case COMPLETE_AUTHORIZATION_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        GDUtil gdUtil = new GDUtil();
                        String token = credential.getToken();
                        GDAuthVO authVO = new GDAuthVO(accountName, token);
                        gdUtil.storeToken(this.getApplicationContext(), authVO);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (GoogleAuthException e)
                    {
                        e.printStackTrace();
                    }
                }

                break;
        }
    }

    /**
     * Ends the activity; whatever token was stored stays in preferences for later use.
     */
    public void gdReadyBtnClicked(View v)
    {
        finish();
    }

}
