/*
 * Activity that shows a login screen while connecting to OneDrive, then swaps it for a success or
 * failure screen. onCreate adds CloudLoginFragment to the details_fragment container. It then
 * either asks AlroLiaApp to create the shared OneDrive client, passing in this activity, which
 * implements OnLoginFinished, or calls onAuthComplete directly when a client already exists. Both
 * callbacks replace whatever fragment currently sits in details_fragment.
 */
package com.alrolia.material.cloudConnection.onedrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.material.cloudConnection.CloudLoginFragment;
import com.alrolia.material.cloudConnection.LoginFailureFragment;
import com.alrolia.material.cloudConnection.LoginSuccessFragment;

//onCreate of the class create rootView for the onedrive login and set toolbar.

public class OneDriveLoginHandler extends AppCompatActivity implements OnLoginFinished {

    /**
     * Action of the launching intent, saved in onCreate so onAuthFailure can hand it to the
     * failure screen.
     */
    String intentAction;
    Toolbar toolbar;
    public static String TAG = "Onedrive Login Handler";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_login_handler);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        Intent recvIntent = getIntent();
        intentAction = recvIntent.getAction();
        Log.d(TAG, recvIntent.getAction());

        // The add must be queued before startLoginProcedure, because onAuthComplete can run
        // synchronously inside it. Fragment transactions run in commit order, so the success
        // fragment then replaces the login fragment.
        loadLoginFragment(); // load the login Fragment
        startLoginProcedure();  //Authenticate the user to the one drive
    }

    //Show the fragment cloud_login_fragment
    private void loadLoginFragment() {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        CloudLoginFragment fragment = new CloudLoginFragment();
        transaction.add(R.id.details_fragment, fragment);
        transaction.commit();
    }

    private void startLoginProcedure() {

        // Authenticate the user to OneDrive if no client exists yet; an existing one is signed in
        if (AlroLiaApp.oneDriveClient.get() == null) {
            AlroLiaApp.createOneDriveClient(this, this);
        } else {
            onAuthComplete();
        }
    }


    @Override
    public void onAuthFailure() {
        // The failure screen is built with the intent action saved in onCreate.
        Fragment fragment = LoginFailureFragment.newInstance(intentAction);
        getSupportFragmentManager().beginTransaction().replace(R.id.details_fragment, fragment).commit();
    }

    @Override
    public void onAuthComplete() {
        Fragment fragment = LoginSuccessFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.details_fragment, fragment).commit();
    }
}
