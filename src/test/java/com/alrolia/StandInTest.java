package com.alrolia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alrolia.async.RegisterGcmDelegate;
import com.alrolia.crypto.KeyUtils;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.standin.Device;
import com.alrolia.standin.DropboxStandIn;
import com.alrolia.standin.StandInServers;
import com.android.vending.billing.standin.BillingStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app under Robolectric with the device stand-ins ready, the stand-in
 * servers up (their state in a fresh folder for each test), an empty Firebase and no one signed
 * in; and the steps the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    @Rule
    public TemporaryFolder standInDir = new TemporaryFolder();

    protected Application app;

    @Before
    public void startStandIns() {
        System.setProperty("alrolia.standin.dir", standInDir.getRoot().getAbsolutePath());
        Device.prepare();
        StandInServers.startAll();
        // Robolectric made the app before the servers were up: let it take their address
        AlroLiaApp.initAppSettings();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of the first test's data folder; each test has its own
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingStandIn.ACTION_BIND).setPackage(BillingStandIn.PACKAGE),
                new ComponentName(BillingStandIn.PACKAGE, "InAppBillingService"), BillingStandIn.binder());
        idle();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work may still run); fails after 20 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs each of its own services the app has started (Robolectric only records them) until it
     * stops itself, including those they start in turn.
     */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind to another app (billing), which Robolectric lists too
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                waitUntil(type.getSimpleName(), () -> shadowOf(service.get()).isStoppedBySelf());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Registers (or signs in) the user with Firebase and gives them a key pair that the key server
     * and the backend know, as the wizard does.
     */
    protected void signIn(String email) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret-" + email).addOnFailureListener(
                e -> auth.signInWithEmailAndPassword(email, "secret-" + email));
        waitUntil("sign-in of " + email, () -> auth.getCurrentUser() != null && email.equals(auth.getCurrentUser().getEmail()));
        boolean[] registered = new boolean[1];
        new RegisterGcmDelegate(app, new GcmUtilities(), email, success -> registered[0] = success)
                .taskCompletionResult(new KeyUtils().createKeyPair(app, email));
        waitUntil("registration of " + email, () -> registered[0]);
    }

    /** Connects Dropbox with the stand-in's token for this account. */
    protected void connectDropbox(String account) {
        new DBUtil().storeToken(app, DropboxStandIn.issueToken(account));
    }

    /** Connects Google Drive: the account on the device and its stored token. */
    protected void connectGoogleDrive(String account) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        new GDUtil().storeToken(app, new GDAuthVO(account, "gdrive-token:" + account));
    }
}
