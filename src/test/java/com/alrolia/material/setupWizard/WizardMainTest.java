/*
 * Drives the setup wizard activity under Robolectric. Each test builds it through start(), acts on
 * its views by id through click, type and submit, and checks the pager position, button visibility
 * and result text. Login tests follow sign-in or registration to the result view. assertRegistered
 * then checks that the key pair is kept locally and that the backend reports exactly one public
 * key and one device for the email's hash. click and start idle the main looper after acting, so
 * the assertions that follow see the state after queued UI work has run.
 */
package com.alrolia.material.setupWizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alrolia.AlroLiaApp;
import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.crypto.KeyUtils;
import com.alrolia.crypto.Secret;
import com.alrolia.material.setupWizard.fragments.DropboxWizardFragment;
import com.alrolia.material.setupWizard.fragments.SetupWizardFinishedFragment;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.BackendHandle;
import com.alrolia.model.ShareFile;
import com.alrolia.standin.StandInServers;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setup wizard (DESIGN Jobs 2 and 3): its pages, and signing in from its login page. */
public class WizardMainTest extends StandInTest {

    /**
     * Set by each start() call and used later to pause, stop, destroy or recreate that same
     * activity; a second start() replaces it.
     */
    private ActivityController<WizardMain> controller;

    /**
     * Builds the wizard through create, start and resume, then idles so the first page and its
     * views exist before the test looks them up.
     */
    private WizardMain start() {
        controller = Robolectric.buildActivity(WizardMain.class).setup();
        idle();
        return controller.get();
    }

    private static ViewPager pager(Activity wizard) {
        return wizard.findViewById(R.id.wizardPager);
    }

    /**
     * Clicks synchronously, then idles so any page change, dialog or posted work caused by the
     * click has run before the caller asserts.
     */
    private static void click(Activity wizard, int id) {
        wizard.findViewById(id).performClick();
        idle();
    }

    /**
     * Does not idle; submit fills both fields this way before it clicks the sign-in button.
     */
    private static void type(Activity wizard, int id, String text) {
        ((EditText) wizard.findViewById(id)).setText(text);
    }

    private static String resultText(Activity wizard) {
        return ((TextView) wizard.findViewById(R.id.resultTextView)).getText().toString();
    }

    /** Signs in (or registers, after the register link) on the login page and waits for the outcome. */
    private void submit(WizardMain wizard, String email, String password) {
        type(wizard, R.id.email, email);
        type(wizard, R.id.password, password);
        click(wizard, R.id.firebase_sign_in_button);
    }

    /**
     * Polls through waitUntil until the result view turns visible; its text then tells success
     * from failure, as the tests compare it with key_reg_success or key_reg_fail.
     */
    private void waitForResult(WizardMain wizard) {
        waitUntil("key registration", () -> wizard.findViewById(R.id.resultTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pagesWithNextAndSkip() {
        WizardMain wizard = start();
        // Four pages: the login page at index 0 (its email field is present), pages 1 and 2, then
        // the finished page at index 3.
        assertEquals(4, pager(wizard).getAdapter().getCount());
        assertEquals(0, pager(wizard).getCurrentItem());
        assertNotNull(wizard.findViewById(R.id.email));

        click(wizard, R.id.nextButton);
        assertEquals(1, pager(wizard).getCurrentItem());
        click(wizard, R.id.nextButton);
        assertEquals(2, pager(wizard).getCurrentItem());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.nextButton).getVisibility());
        click(wizard, R.id.nextButton);
        assertEquals(3, pager(wizard).getCurrentItem());
        // On the last page, index 3 = count - 1, both Next and Skip are gone, while on page 2 Next
        // was still shown.
        assertEquals(View.GONE, wizard.findViewById(R.id.nextButton).getVisibility());
        assertEquals(View.GONE, wizard.findViewById(R.id.skipButton).getVisibility());
        assertNotNull(page(wizard, SetupWizardFinishedFragment.class));

        // Jumps back through the pager rather than a button, then idles so the button visibility
        // updates for page 1.
        pager(wizard).setCurrentItem(1);
        idle();
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.skipButton).getVisibility());
        click(wizard, R.id.skipButton);
        // Skip ends the wizard: the activity is finishing rather than moving to another page.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void registerThenSignInAgain() throws Exception {
        String email = "rita@example.com";
        WizardMain wizard = start();
        // The register link switches the login page to registration, so the following submit
        // creates the account instead of signing in.
        click(wizard, R.id.firebase_register);
        submit(wizard, email, "secret-rita");
        waitForResult(wizard);
        assertEquals(wizard.getString(R.string.key_reg_success), resultText(wizard));
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertRegistered(email);
        // The first activity is torn down so the second start() builds a fresh wizard, which signs
        // in with the same credentials; assertRegistered still demands exactly one public key, so
        // signing in again must not add a second key.
        controller.pause().stop().destroy();

        wizard = start();
        submit(wizard, email, "secret-rita");
        waitForResult(wizard);
        assertEquals(wizard.getString(R.string.key_reg_success), resultText(wizard));
        assertRegistered(email);
    }

    @Test
    public void wrongPasswordAndEmptyFields() {
        String email = "otto@example.com";
        // The account exists but is signed out, so the wizard starts with no current user, and the
        // wrong password below fails against a known account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-otto");
        FirebaseAuth.getInstance().signOut();
        WizardMain wizard = start();
        // Empty fields are refused before any attempt: neither a toast nor a dialog appears.
        submit(wizard, "", "");
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        submit(wizard, email, "wrong-otto");
        // A wrong password shows the auth_failed toast, leaves a dialog showing, keeps no current
        // user and keeps the login view visible for another try.
        assertEquals(wizard.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.login_view).getVisibility());
    }

    @Test
    public void googleSignIn() throws Exception {
        String email = "gina@example.com";
        addGoogleAccount(email);
        WizardMain wizard = start();
        click(wizard, R.id.google_sign_in_button);
        // The Google button starts the sign-in intent for a result, which is answered here with
        // RESULT_OK and an extra naming the account added above.
        ShadowActivity.IntentForResult signIn = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(wizard).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_STANDIN_EMAIL, email));
        waitForResult(wizard);
        assertEquals(wizard.getString(R.string.key_reg_success), resultText(wizard));
        assertRegistered(email);

        // Drive is connected with the Google account, and its page is passed over
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        // Grants the requested permissions and feeds the result back by calling
        // onRequestPermissionsResult directly; new int[n] is n zeros, and 0 is PERMISSION_GRANTED,
        // so every entry reads as granted.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        waitUntil("Google Drive token", () -> new GDUtil().isAvailable(app));
        // A single Next lands on index 2, so once Drive is available its page at index 1 is passed
        // over.
        click(wizard, R.id.nextButton);
        assertEquals(2, pager(wizard).getCurrentItem());

        // the Dropbox page still shows its cloud's state
        View dropboxPage = page(wizard, DropboxWizardFragment.class);
        // The Dropbox login starts an activity for a result with the CHECK_MAT action; the test
        // connects Dropbox itself, then answers with WizardMain.AUTH_OK.
        dropboxPage.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals("com.alrolia.dropbox.CHECK_MAT", login.intent.getAction());
        connectDropbox(email);
        // The result is delivered between pause and resume, as when a started activity returns;
        // afterwards the page must show its done mark and the pager must have advanced to the
        // finished page at index 3.
        controller.pause();
        shadowOf(wizard).receiveResult(login.intent, WizardMain.AUTH_OK, null);
        controller.resume();
        idle();
        assertEquals(View.VISIBLE, dropboxPage.findViewById(R.id.done).getVisibility());
        assertEquals(3, pager(wizard).getCurrentItem());
    }

    /**
     * Returns the view of the first fragment of the given class held by the support fragment
     * manager; if none matches, the test fails with the class name.
     */
    private static View page(WizardMain wizard, Class<? extends Fragment> type) {
        for (Fragment f : wizard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void registrationFailureAfterRecreation() {
        WizardMain wizard = start();
        // Recreates the activity before registering, so the failure path is checked on the rebuilt
        // wizard.
        wizard = controller.recreate().get();
        idle();
        // the backend can't be reached
        String api = System.getProperty(StandInServers.API_URL);
        // Sets the API URL to a local port nothing serves and re-reads app settings so the change
        // applies; the finally block restores the old value and re-reads again so later tests
        // reach the backend.
        System.setProperty(StandInServers.API_URL, "http://127.0.0.1:1/");
        AlroLiaApp.initAppSettings();
        try {
            click(wizard, R.id.firebase_register);
            submit(wizard, "paul@example.com", "secret-paul");
            waitForResult(wizard);
        } finally {
            System.setProperty(StandInServers.API_URL, api);
            AlroLiaApp.initAppSettings();
        }
        // The failure ends with key_reg_fail, the login view still shown and a dialog left
        // showing.
        assertEquals(wizard.getString(R.string.key_reg_fail), resultText(wizard));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.login_view).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The key pair is kept; the key server, the backend's device list and its sign-ins know the account. */
    private void assertRegistered(String email) throws Exception {
        // Every lookup below goes by the hash of the email, not the email itself.
        String hash = Secret.getHash(email);
        assertTrue(KeyUtils.keysAvailable(app));
        JsonArray keys = new BackendHandle(app).obtainPublicKeys(hash);
        // Exactly one key is on the server, and it equals the hex of the locally kept public key's
        // encoding, so the server holds this device's key.
        assertEquals(1, keys.size());
        assertEquals(Secret.hexEncode(KeyUtils.getPublicKey(hash).getEncoded()),
                keys.get(0).getAsJsonObject().get("publicKey").getAsString());
        // shareFile is called with the file id "no-file" only to read the backend's device count
        // for the account; the value must be 1.
        String idToken = new AccountUtil().obtainAccessToken(app);
        JsonObject share = new Gson().fromJson(AlroLiaApp.getApiService()
                .shareFile(new ShareFile(idToken, hash, "no-file")).execute().body().string(), JsonObject.class);
        assertEquals(1, share.get("devices").getAsInt());
        // no call of the app reads the backend's sign-ins: its stand-in's record of them
        waitUntilBackendRecords("users.json", email);
    }
}
