/*
 * Robolectric tests that run the Dropbox and Google Drive sign-in flows end to end and then
 * disconnect each cloud again. Each test starts the login handler from the setup wizard, from
 * settings or from a bare CHECK_MAT intent. It then plays the outside screens by hand through
 * activity controllers: Dropbox's AuthActivity with its browser redirect, or the Play services
 * account chooser. Lifecycle calls follow Android's order, so a screen that is covered is paused
 * and stopped, and it is restarted before a result reaches it and resumed afterwards. The checks
 * cover the stored token, the success or failure page and the result handed back to the caller.
 */
package com.alrolia.material.cloudConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.crypto.KeyManager;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.cloudConnection.drive.GoogleDriveLoginHandler;
import com.alrolia.model.UserModel;
import com.alrolia.material.setupWizard.WizardMain;
import com.alrolia.material.setupWizard.fragments.DropboxWizardFragment;
import com.alrolia.standin.DropboxStandIn;
import com.dropbox.core.android.AuthActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** Dropbox and Google Drive are connected through their login handlers and disconnected in settings. */
public class ConnectCloudTest extends StandInTest {

    @Before
    public void freshProcess() {
        // The field is static, so an answer left by an earlier test in the same run would let a
        // test that never redirects still find a token.
        AuthActivity.result = null; // the last sign-in's answer, kept by the SDK for the process
    }

    @Test
    public void dropboxConnectsFromTheWizardPageAndDisconnectsInSettings() {
        // The wizard runs as a real activity: the test pages to the Dropbox page, signs in, and
        // checks that the wizard moves on once the handler reports back.
        ActivityController<WizardMain> wizard = Robolectric.buildActivity(WizardMain.class).setup();
        ViewPager pager = wizard.get().findViewById(R.id.wizardPager);
        // Two Next clicks bring the pager to the Dropbox page, and idle lets the fragment
        // transactions settle before its view is searched for.
        wizard.get().findViewById(R.id.nextButton).performClick();
        wizard.get().findViewById(R.id.nextButton).performClick();
        idle();
        // The page is found by its fragment type rather than by pager position, because the pager
        // keeps more than one page attached.
        View page = wizard.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DropboxWizardFragment).findFirst().get().getView();
        page.findViewById(R.id.btn_login).performClick();
        // The login button starts the handler for a result, so the test builds the handler from a
        // copy of that intent and keeps `check` to hand the result back later.
        Intent check = shadowOf(wizard.get()).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> handler = launch(new Intent(check));
        wizard.pause().stop();
        ActivityController<AuthActivity> auth = openDropboxSignIn(handler);
        // The state query parameter from the sign-in URL that AuthActivity opened has to come back
        // in the redirect so that it matches what AuthActivity sent.
        String state = Uri.parse(shadowOf(app).getNextStartedActivity().getDataString()).getQueryParameter("state");
        String token = DropboxStandIn.issueToken("ann@example.com");
        // The redirect arrives as Dropbox's app-scheme callback with the issued token in
        // oauth_token_secret, delivered as a new intent to the AuthActivity that is already
        // running.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + DBUtil.APP_KEY
                + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token + "&uid=1&state=" + state)));
        // The handler comes back to the front only after AuthActivity holds the redirect, so on
        // resume it finds the new sign-in.
        handler.restart().resume();
        idle();

        assertEquals(token, new DBUtil().getToken(app));
        handler.get().findViewById(R.id.btn_login_done).performClick();
        assertTrue(handler.get().isFinishing());
        // The wizard is restarted before receiveResult and resumed after it, which keeps the order
        // Android uses: onActivityResult comes before onResume.
        wizard.restart();
        shadowOf(wizard.get()).receiveResult(check, shadowOf(handler.get()).getResultCode(), null);
        wizard.resume();
        idle();
        // The result moves the wizard past the Dropbox page to index 3, and the page's done marker
        // shows.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, page.findViewById(R.id.done).getVisibility());

        // The Dropbox switch is on at this point, so clicking it disconnects the account and the
        // stored token is removed.
        clickPreference(openSettings(), "pref_cloud_dropbox");
        assertNull(new DBUtil().getToken(app));
    }

    @Test
    public void dropboxSignInLeftWithoutTokenShowsTheFailurePage() {
        ActivityController<? extends Activity> handler = launch(new Intent("com.alrolia.dropbox.CHECK_MAT"));
        // Pausing and resuming AuthActivity without a new intent is what a return from the browser
        // with no callback looks like.
        openDropboxSignIn(handler).pause().resume(); // back from the browser without the redirect
        handler.restart().resume();
        idle();

        assertFalse(new DBUtil().isAvailable(app));
        // Retry starts the handler again with FLAG_ACTIVITY_FORWARD_RESULT, so whoever started the
        // first one still gets the final result, and then this handler finishes.
        handler.get().findViewById(R.id.btn_login_retry).performClick();
        Intent retry = shadowOf(app).getNextStartedActivity();
        assertEquals("com.alrolia.dropbox.CHECK_MAT", retry.getAction());
        assertTrue((retry.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(handler.get().isFinishing());
    }

    @Test
    public void googleDriveConnectsWithThePickedAccountAndDisconnectsInSettings() {
        // The user signed in with email and password, so the handler has no Google account to take
        // and has to open the chooser.
        signInAs("bob@example.com", "FIREBASE");
        // The Google account on the device differs from the Firebase email, which shows that the
        // token is issued for the account the user picked.
        addGoogleAccount("bob.drive@example.com");
        PreferenceFragment settings = openSettings();
        clickPreference(settings, "pref_cloud_gdrive");
        ActivityController<? extends Activity> handler = launch(shadowOf(app).getNextStartedActivity());
        // Every fragment attached to the handler is recorded, so the test can prove the failure
        // page never appeared even for a moment; the final view alone could not show that. Passing
        // false leaves child fragments out.
        List<Fragment> shown = new ArrayList<>();
        ((FragmentActivity) handler.get()).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                        shown.add(f);
                    }
                }, false);
        answerAccountPicker(handler, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob.drive@example.com"));
        // Waits until the success page exists, then idle runs whatever main-looper work is still
        // queued before the assertions.
        waitUntil("success page", () -> handler.get().findViewById(R.id.btn_login_done) != null);
        idle();

        assertNotNull(handler.get().findViewById(R.id.btn_login_done));
        assertFalse(shown.stream().anyMatch(f -> f instanceof LoginFailureFragment));
        // the token is kept under key material made for this install, not the same on every one
        assertFalse(Arrays.equals("12345678909876543212345678909876".getBytes(), new KeyManager(app).getId()));
        GDAuthVO auth = new GDUtil().getToken(app);
        assertEquals("bob.drive@example.com", auth.getAccountName());
        assertEquals("gdrive-token:bob.drive@example.com", auth.getToken());
        // The result code the handler returns to its caller on success is checked as a fixed
        // value.
        assertEquals(788567, shadowOf(handler.get()).getResultCode());

        // A second click on the same switch, which is now on, disconnects Google Drive.
        clickPreference(settings, "pref_cloud_gdrive");
        assertFalse(new GDUtil().isAvailable(app));
    }

    @Test
    public void googleDriveTakesTheGoogleSignInAccountWithoutAsking() {
        // The user type "GOOGLE" marks a Google sign-in, so the handler uses that user's account
        // directly.
        signInAs("carl@example.com", "GOOGLE");
        addGoogleAccount("carl@example.com");
        ActivityController<? extends Activity> handler = launch(new Intent("com.alrolia.googledrive.CHECK_MAT"));

        waitUntil("success page", () -> handler.get().findViewById(R.id.btn_login_done) != null);
        // No activity was started for a result, so the account chooser never opened.
        assertNull(shadowOf(handler.get()).getNextStartedActivityForResult());
        assertEquals("gdrive-token:carl@example.com", new GDUtil().getToken(app).getToken());
    }

    @Test
    public void googleDriveAsksForTheAccountOnceThePermissionIsGranted() {
        signInAs("erin@example.com", "FIREBASE");
        // GET_ACCOUNTS is denied, so the handler has to ask for permissions before it can open the
        // chooser.
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        ActivityController<? extends Activity> handler = launch(new Intent("com.alrolia.googledrive.CHECK_MAT"));
        String[] asked = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS};
        shadowOf(app).grantPermissions(asked);
        // A grant result of 0 for each permission is PERMISSION_GRANTED, as if the user allowed
        // both.
        handler.get().onRequestPermissionsResult(GoogleDriveLoginHandler.RC_CONTACT_PERM, asked, new int[] {0, 0});

        int pickers = 0;
        // Drains every activity started for a result and counts the choosers among them. A count
        // of exactly 1 shows the chooser opens once, after the grant, and does not open a second
        // time.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(handler.get()).getNextStartedActivityForResult()) != null; ) {
            pickers += "com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(started.intent.getAction()) ? 1 : 0;
        }
        assertEquals(1, pickers);
    }

    @Test
    public void googleDriveAccountPickerLeftShowsTheFailurePage() {
        signInAs("dora@example.com", "FIREBASE");
        ActivityController<? extends Activity> handler = launch(new Intent("com.alrolia.googledrive.CHECK_MAT"));
        // A cancelled chooser returns no data and no account name.
        answerAccountPicker(handler, Activity.RESULT_CANCELED, null);
        idle();

        // The retry button exists only on the failure page.
        assertNotNull(handler.get().findViewById(R.id.btn_login_retry));
        assertFalse(new GDUtil().isAvailable(app));
    }

    /** The account chooser (Play services) answers the handler, which comes back to the front. */
    private static void answerAccountPicker(ActivityController<? extends Activity> handler, int resultCode, Intent data) {
        // The chooser must be the next activity the handler started for a result; any other intent
        // fails the assertion.
        ShadowActivity.IntentForResult picker = shadowOf(handler.get()).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // The handler is stopped while the chooser covers it and restarted before the result
        // arrives, so onActivityResult runs before onResume as it does on a device.
        handler.pause().stop().restart();
        shadowOf(handler.get()).receiveResult(picker.intent, resultCode, data);
        handler.resume();
    }

    /** A Firebase user as the wizard records them (with how they signed in), allowed to list accounts. */
    private void signInAs(String email, String userType) {
        // Creating the user also signs them in, and because the call returns a task, the helper
        // waits until a current user exists.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret");
        waitUntil("sign-in", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UserModel user = new UserModel();
        user.setEmail(email);
        user.setUserType(userType);
        // The stored user type decides how the Google Drive handler picks an account, as the
        // GOOGLE and FIREBASE cases above show.
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        realm.close();
        // GET_ACCOUNTS is granted here by default, so only a test that revokes it sees the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** The handler opens Dropbox's AuthActivity, which sends the user to the web sign-in. */
    private ActivityController<AuthActivity> openDropboxSignIn(ActivityController<? extends Activity> handler) {
        Intent authIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
        // The handler is stopped before AuthActivity is set up, the same as when it is covered on
        // a device.
        handler.pause().stop();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();
        // idle lets AuthActivity start the web sign-in, and the caller reads that intent from the
        // application's started activities.
        idle();
        return auth;
    }
}
