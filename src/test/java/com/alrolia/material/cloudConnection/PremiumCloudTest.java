package com.alrolia.material.cloudConnection;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.alrolia.AlroLiaApp;
import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.settings.SettingsMaterial;
import com.android.vending.billing.standin.BillingStandIn;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Steps of the OneDrive and Box tests: billing made to answer "owned" from this test code only, the
 * settings switches and the clouds' login handlers.
 */
public abstract class PremiumCloudTest extends StandInTest {

    /** Test-only billing: every product is already owned. */
    private static class OwnedBilling extends BillingStandIn {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
            return answer;
        }
    }

    @Before
    public void noOneDriveClient() {
        // the app's client lives in a static field, which Robolectric keeps from an earlier test
        AlroLiaApp.oneDriveClient.set(null);
    }

    /** The user buys "One Drive & Box" in the drawer's upgrade dialog; billing says it is owned. */
    protected FileListBaseActivity buyOneDriveAndBox() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingStandIn.ACTION_BIND).setPackage(BillingStandIn.PACKAGE),
                new ComponentName(BillingStandIn.PACKAGE, "InAppBillingService"), new OwnedBilling());
        FileListBaseActivity list = Robolectric.buildActivity(FileListBaseActivity.class).setup().get();
        list.findViewById(R.id.boxcloud_locked_view).performClick();
        idle();
        View dialog = list.getSupportFragmentManager().findFragmentByTag("PremiumUpgradeDialogFragment").getView();
        ((Spinner) dialog.findViewById(R.id.choose_clouds)).setSelection(2);
        View upgrade = dialog.findViewById(R.id.btn_upgrade);
        waitUntil("the prices", upgrade::isEnabled);
        upgrade.performClick();
        idle();
        // Robolectric lists the dialog's billing bind as a started service, which runStartedServices cannot run
        shadowOf(app).clearStartedServices();
        return list;
    }

    protected static PreferenceFragment settings() {
        Activity activity = Robolectric.buildActivity(SettingsMaterial.class).setup().get();
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** Taps the preference's row in the settings list. */
    protected static void click(PreferenceFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Opens the activity the intent resolves to, as the system does. */
    protected ActivityController<? extends Activity> open(Intent intent) {
        assertNotNull("no activity started", intent);
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a cloud's login handler until it shows success, then taps Done (the system destroys it). */
    protected void connect(Intent handlerIntent) {
        ActivityController<? extends Activity> handler = open(handlerIntent);
        waitUntil("sign-in of " + handlerIntent.getAction(), () -> handler.get().findViewById(R.id.btn_login_done) != null);
        handler.get().findViewById(R.id.btn_login_done).performClick();
        handler.pause().stop().destroy();
    }
}
