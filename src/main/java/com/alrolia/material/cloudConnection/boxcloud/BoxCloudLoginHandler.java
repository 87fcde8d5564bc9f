/*
 * Activity that signs into Box. onCreate turns on SDK logging, then initialize takes the session
 * from AlroLiaApp, registers this activity as its auth listener and starts authentication. Each
 * onResume with a signed-in user stores the access and refresh tokens through BCUtil and shows
 * LoginSuccessFragment. A logout calls initialize again, and onDestroy removes the listener so
 * later sign-outs no longer reach this activity.
 */
package com.alrolia.material.cloudConnection.boxcloud;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxSession;
import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.material.cloudConnection.LoginSuccessFragment;

public class BoxCloudLoginHandler extends AppCompatActivity implements BoxAuthentication.AuthListener {

    BoxSession session = null;
    BoxSession oldSession = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_login_handler);

        // enable debugging output
        BoxConfig.IS_LOG_ENABLED = true;
        initialize();
    }

    /**
     * Initialize the sdk for long lived use
     */
    private void initialize() {
        // Try to restore session
        session = AlroLiaApp.getBoxSession(this);
        // The listener is set before authenticate so that this activity gets the callbacks from
        // the attempt.
        session.setSessionAuthListener(this);
        // Authenticate
        session.authenticate(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the tokens are stored again and the success fragment
        // replaced each time the activity returns with a signed-in session.
        if (session.getUser() != null) {
            BCUtil bcUtil = new BCUtil();
            bcUtil.storeKeys(this, session.getAuthInfo().accessToken(),session.getAuthInfo().refreshToken());
            Fragment fragment = LoginSuccessFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.details_fragment, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Gone from the screen: a later sign-out (e.g. in settings) must not start a new sign-in here
        session.setSessionAuthListener(null);
        super.onDestroy();
    }

    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {

    }

    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {

    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, final Exception ex) {
        if (ex != null) {
            // Failures with an exception are only logged; the screen stays as it is.
            Log.e("box", ex.getMessage());
        } else if (info == null && oldSession != null) {
            session = oldSession;
            oldSession = null;
            onAuthCreated(session.getAuthInfo());
        }
    }

    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        // Logging out starts authentication again while this activity is still listening.
        initialize();
    }



}
