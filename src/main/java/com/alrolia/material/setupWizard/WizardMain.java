/*
 * Runs a four-page setup wizard in a ViewPager: sign-in, Google Drive, Dropbox, then a finished
 * page. Sign-in arrives through LoginFragment callbacks (Firebase email and password) or through a
 * Google sign-in result in onActivityResult. Each successful path stores a UserModel in Realm and
 * calls startRegistering, which starts key pair generation and sends a refreshed Firebase id token
 * to the server. registrationFinished then updates the login page and the cloud pages. The
 * googleLogin flag is state shared across these steps: once set, the Drive page is skipped and
 * Drive login starts directly. checkClouds runs on create, resume, page change and Next, and marks
 * cloud pages whose service is already available.
 */
package com.alrolia.material.setupWizard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.async.GenerateKeyPairTask;
import com.alrolia.async.RegisterGcmDelegate;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.gcm.ServerUtilities;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.cloudConnection.drive.GoogleDriveLoginHandler;
import com.alrolia.material.setupWizard.fragments.DropboxWizardFragment;
import com.alrolia.material.setupWizard.fragments.GoogleDriveWizardFragment;
import com.alrolia.material.setupWizard.fragments.KeyRegistrationListener;
import com.alrolia.material.setupWizard.fragments.LoginFragment;
import com.alrolia.material.setupWizard.fragments.SetupWizardFinishedFragment;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.model.UserModel;

import io.realm.Realm;

import pub.devrel.easypermissions.EasyPermissions;

public class WizardMain extends AppCompatActivity implements LoginFragment.LoginFragmentCallback, KeyRegistrationListener {

    int currentSetupStep;
    private static final String TAG = "Setup Wizard";


    Button nextButton, skipButton;
    ViewPager viewPager;
    FragmentPagerAdapter pagerAdapter;
    /**
     * Page count returned by getCount; it must match the cases in getItem. The last index,
     * NUM_ITEMS - 1 = 3, is the finished page, where both buttons are hidden.
     */
    private int NUM_ITEMS = 4;
    /**
     * Supplied by the login fragment through setLoginFragmentTag. registrationFinished and
     * startRegistering find the fragment by this tag, so it has to be set before either runs.
     */
    private String loginFragmentTag;
    /**
     * Result code checked in onActivityResult for every request code; any result carrying it moves
     * the wizard forward one page.
     */
    public static final int AUTH_OK = 788567;
    public static final int RC_LOGIN_GOOGLE = 8456;
    /**
     * These three references are assigned only in WizardPagerAdapter.getItem, so they stay null
     * until the adapter creates their page; every use below checks for null first.
     */
    private LoginFragment loginFragment;
    private GoogleDriveWizardFragment googleDriveFragment;
    private DropboxWizardFragment dropboxFragment;

    /**
     * Set to true only in handleSignInResult when a Google account is returned, and never cleared
     * here. While it is true, checkClouds ignores Drive, onPageSelected skips page 1, and
     * registrationFinished starts Drive login itself.
     */
    private boolean googleLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_main);

        currentSetupStep = 0;

        setupPager();

        setupButtons();

        // At this point only fragments the adapter has already created are touched, because
        // checkClouds skips null fragment fields.
        checkClouds();
    }


    private void setupPager()
    {
        viewPager = (ViewPager)findViewById(R.id.wizardPager);
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(getOnPagerChangeListener());
    }

    private ViewPager.OnPageChangeListener getOnPagerChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                checkClouds();

                // After a Google sign-in the Drive page (index 1) is skipped automatically.
                if(googleLogin && position == 1)
                {
                    viewNextPage();
                }

                Log.d(TAG, "Current Position: " + position);

                // Hides the buttons on the last page and shows them on any other page.
                advanceThroughWizard(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    //Buttons
    private void setupButtons()
    {
        nextButton = (Button)findViewById(R.id.nextButton);
        skipButton = (Button)findViewById(R.id.skipButton);
        skipButton.setOnClickListener(setSkipButtonListener());
        nextButton.setOnClickListener(setNextButtonListener());
    }

    private View.OnClickListener setNextButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkClouds();
                viewNextPage();
            }
        };
    }

    private void viewNextPage() {
        // ViewPager clamps the index to the page count, so on the last page this has no effect.
        // The resulting page change calls onPageSelected again, which is how a skipped Drive page
        // moves straight on to page 2.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    private void advanceThroughWizard(int position) {

        hideButtonsIfNecessary(position);
    }

    private void hideButtonsIfNecessary(int position) {
        // With NUM_ITEMS = 4 this is position 3, the finished page. Skip and Next would have no
        // further page to go to there.
        if(position == (NUM_ITEMS - 1))
        {
            skipButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        else
        {
            skipButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }


    private View.OnClickListener setSkipButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping ends the activity at once, from any page, without going through the
                // remaining pages.
                finish();
            }
        };
    }

    @Override
    public void setLoginFragmentTag(String loginFragmentTag) {
        this.loginFragmentTag = loginFragmentTag;
    }

    @Override
    public void registrationFinished(boolean result) {

        // true means key registration succeeded; false shows an error dialog and tells the login
        // fragment so.
        if(result)
        {
            if(googleLogin)
            {
                // For a Google sign-in, Drive login is started here directly instead of waiting
                // for the user to connect Drive on page 1.
                loginToGoogleDrive();

                this.pagerAdapter.destroyItem(this.viewPager, 1, googleDriveFragment);
                this.pagerAdapter.notifyDataSetChanged();
                this.viewPager.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if(view == null) {
                            viewNextPage();
                        }

                    }
                });
            }

            GcmUtilities gcmUtilities = new GcmUtilities();

            Log.d("registerDevice:", String.valueOf(result));
            Log.d("email:", "" + AccountUtil.obtainPlainMail(this));
            Log.d("registrationId:", gcmUtilities.getRegistrationId(this));

            // If no fragment has this tag, the login fragment is not told of success and the cloud
            // pages are neither reset nor rechecked.
            LoginFragment loginF = (LoginFragment) getSupportFragmentManager().findFragmentByTag(loginFragmentTag);

            if(loginF != null)
            {
                loginF.registrationFinished(true);

                resetView();
                checkClouds();

            }


        }
        else
        {
            MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                    .title(R.string.error)
                    .content(R.string.something_wrong)
                    .positiveText(R.string.boxsdk_alert_dialog_ok)
                    .build();

            errorDialog.show();

            ((LoginFragment) getSupportFragmentManager().findFragmentByTag(loginFragmentTag)).registrationFinished(false);
        }

    }

    /**
     * The handler receives this activity so that it can ask for permissions. When the contact
     * permission comes back with no denial, onRequestPermissionsResult calls this method again.
     */
    private void loginToGoogleDrive() {

        GoogleDriveLoginHandler login = new GoogleDriveLoginHandler();
        login.setActivityForPermissions(this);
        login.startLoginProcedure();

    }

    private void resetView() {

        if(googleDriveFragment != null)
        googleDriveFragment.resetView();

        if(dropboxFragment != null)
        dropboxFragment.resetView();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Stored account data is cleared before the new Google result is read, so the new sign-in
        // replaces any earlier account. The AUTH_OK check below is separate and can also apply to
        // this same result.
        if(requestCode == RC_LOGIN_GOOGLE)
        {
            this.resetData();

            //Received response after sending login intent
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            handleSignInResult(result);
        }

        if(resultCode == AUTH_OK)
        {
            viewNextPage();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs after every resume, so the cloud pages show a Dropbox or Drive connection made
        // while the activity was in the background.
        checkClouds();
    }

    private void checkClouds()
    {
        // Drive is only marked here for non-Google logins. After a Google sign-in, Drive login is
        // driven by registrationFinished.
        GDUtil gdUtil = new GDUtil();
        //Turned off for google login
        if(!googleLogin && gdUtil.isAvailable(this) && googleDriveFragment != null)
        {
            googleDriveFragment.loginFinished();
        }

        DBUtil dbUtil = new DBUtil();
        if(dbUtil.isAvailable(this) && dropboxFragment != null)
        {
            dropboxFragment.loginFinished();
        }

    }

    /**
     * Only a successful result with a non-null account has any effect. The user is written with
     * type GOOGLE through copyToRealmOrUpdate, so an existing record for the same key is updated
     * instead of duplicated. Registration starts only when an id token is present, and only after
     * the Firebase sign-in task completes. onComplete calls startRegistering whether that task
     * succeeded or failed.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            Realm realm = Realm.getDefaultInstance();
            if (acct != null) {

                googleLogin = true;

                final String email = acct.getEmail();
                String idToken = acct.getIdToken();
                realm.beginTransaction();
                UserModel user = new UserModel();
                user.setEmail(acct.getEmail());
                user.setUserType("GOOGLE");
                realm.copyToRealmOrUpdate(user);
                realm.commitTransaction();

                // Google Sign In was successful, authenticate with Firebase, then register with its id token
                if (!TextUtils.isEmpty(idToken)) {
                    AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
                    AlroLiaApp.firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            startRegistering(email);
                        }
                    });
                }
            }

        }
    }


    //Generates the key pair, registers the device and sends a refreshed Firebase id token to the server
    public void startRegistering(String account)
    {
        // Needs loginFragmentTag to be set and its fragment present. The fragment is put into its
        // in-progress state before the asynchronous work starts.
        LoginFragment loginF = (LoginFragment) getSupportFragmentManager().findFragmentByTag(loginFragmentTag);

        loginF.registrationProcess();

        GcmUtilities util = new GcmUtilities();
        RegisterGcmDelegate del = new RegisterGcmDelegate(getBaseContext(),util, account, this);
        // Key generation runs in the background with the delegate, which is given this activity as
        // its KeyRegistrationListener. The token refresh below runs independently of it.
        GenerateKeyPairTask gen = new GenerateKeyPairTask(del, this, account);
        gen.execute();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {

            // Passing true forces a token refresh. This only runs if a Firebase user is already
            // signed in when registration starts.
            user.getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            // A failed refresh is dropped silently; nothing is sent and nothing is
                            // shown.
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();


                                ServerUtilities.sendRegistrationToServer(idToken);

                                Log.d(TAG, "Refreshed idToken");
                            }
                        }
                    });

        }

    }

    public void resetData()
    {
        // Called before every sign-in or account creation attempt, so an attempt that fails still
        // leaves the earlier account data cleared.
        AccountUtil util = new AccountUtil();
        util.resetData(this);
    }

    @Override
    public void firebaseLogin(String email, String password)
    {
        // If either field is empty, the method returns without signing in and without any message
        // to the user.
        if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password))
        {
            this.resetData();
            AlroLiaApp.firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task)
                {
                    Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                    // On failure the Tasks API calls both this complete listener and the failure
                    // listener below. A failed sign-in therefore shows both the toast and the
                    // error dialog.
                    if(!task.isSuccessful())
                    {
                        Log.w(TAG, "signInWithEmail:failed", task.getException());
                        Toast.makeText(WizardMain.this, R.string.auth_failed,
                                Toast.LENGTH_SHORT).show();
                    }

                    else {

                        // Mirrors the Google path but stores the type FIREBASE. The email is taken
                        // from the signed-in Firebase user, not from the value typed in.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        UserModel user = new UserModel();
                        user.setEmail(task.getResult().getUser().getEmail());
                        user.setUserType("FIREBASE");
                        realm.copyToRealmOrUpdate(user);
                        realm.commitTransaction();

                        WizardMain.this.startRegistering(task.getResult().getUser().getEmail());
                    }
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception)
                {
                    Log.e(getClass().getName(), exception.getMessage());

                    MaterialDialog error = new MaterialDialog.Builder(WizardMain.this)
                            .title(R.string.error)
                            .content(R.string.try_again)
                            .positiveText(R.string.boxsdk_button_ok)
                            .build();

                    error.show();
                }
            });
        }
    }

    @Override
    public void firebaseRegister(String email, String password)
    {
        // Unlike firebaseLogin, empty input is not checked here; it goes straight to Firebase,
        // which then fails and leads to the toast below.
        this.resetData();
        AlroLiaApp.firebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        Log.d(TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());

                        // If registration fails, display a message to the user.
                        if(!task.isSuccessful()) {
                            Toast.makeText(WizardMain.this, R.string.auth_failed,
                                    Toast.LENGTH_SHORT).show();
                        }

                        else
                        {
                            // A newly created account is stored and registered exactly like a
                            // signed-in one.
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            UserModel user = new UserModel();
                            user.setEmail(task.getResult().getUser().getEmail());
                            user.setUserType("FIREBASE");
                            realm.copyToRealmOrUpdate(user);
                            realm.commitTransaction();

                            WizardMain.this.startRegistering(task.getResult().getUser().getEmail());
                        }
                    }
                });

    }

    /**
     * FragmentPagerAdapter calls getItem only when a page's fragment is not already held by the
     * FragmentManager. Each call also stores the new fragment in the matching activity field so
     * that other methods can reach it.
     */
    private class WizardPagerAdapter extends FragmentPagerAdapter
    {


        WizardPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0 :
                    loginFragment = LoginFragment.newInstance();
                    return loginFragment;
                case 1 :
                    googleDriveFragment = GoogleDriveWizardFragment.newInstance();
                    return googleDriveFragment;
                case 2:
                    dropboxFragment = DropboxWizardFragment.newInstance();
                    return dropboxFragment;
                case 3 :
                    return SetupWizardFinishedFragment.newInstance();

                // Not reached while getCount returns 4, since positions run from 0 to 3.
                default:
                    return null;


            }
        }

        @Override
        public int getCount()
        {

            return NUM_ITEMS;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing results to EasyPermissions lets it deliver them to any annotated or callback
        // handlers on this activity. The Drive retry is handled separately below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        if(requestCode == GoogleDriveLoginHandler.RC_CONTACT_PERM)
        {
            // Example: grantResults {GRANTED, DENIED} sets denied and stops at the second entry,
            // so Drive login is not retried. An empty array leaves denied false, and login is
            // retried.
            boolean denied = false;
            for (int grantResult : grantResults)
            {
                if (grantResult == PackageManager.PERMISSION_DENIED)
                {
                    denied = true;
                    break;
                }
            }

            if(!denied)
            {
                loginToGoogleDrive();
            }
        }
    }

}
