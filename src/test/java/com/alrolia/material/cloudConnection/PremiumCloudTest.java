package com.alrolia.material.cloudConnection;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrolia.AlroLiaApp;
import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.dialogs.PremiumUpgradeDialogFragment;
import com.android.vending.billing.standin.BillingStandIn;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Steps of the premium tests (the upgrade dialog, OneDrive and Box): billing made to answer paid
 * from this test code only, and the upgrade dialog.
 */
public abstract class PremiumCloudTest extends StandInTest {

    /**
     * Test-only billing as the Play Store answers a user who pays: the buy intent's result carries
     * the purchase; or, for a user who already owns every product, the buy is refused as owned.
     */
    public static class PaidBilling extends BillingStandIn {
        public final JsonObject purchase = new JsonObject();
        private final boolean alreadyOwned;

        public PaidBilling(boolean alreadyOwned) {
            this.alreadyOwned = alreadyOwned;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (alreadyOwned) {
                answer.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED
                return answer;
            }
            purchase.addProperty("packageName", packageName);
            purchase.addProperty("productId", sku);
            purchase.addProperty("purchaseState", 0);
            purchase.addProperty("developerPayload", developerPayload);
            purchase.addProperty("purchaseToken", "token-" + sku);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    @Before
    public void noOneDriveClient() {
        // the app's client lives in a static field, which Robolectric keeps from an earlier test
        AlroLiaApp.oneDriveClient.set(null);
    }

    /** Opens the upgrade dialog from one of the drawer's locked clouds and waits for the prices; returns its view. */
    protected static View openUpgradeDialog(FileListBaseActivity list, int lockedView) {
        list.findViewById(lockedView).performClick();
        idle();
        View dialog = list.getSupportFragmentManager()
                .findFragmentByTag(PremiumUpgradeDialogFragment.class.getSimpleName()).getView();
        waitUntil("the prices", () -> dialog.findViewById(R.id.btn_upgrade).isEnabled() && price(dialog).startsWith("$"));
        return dialog;
    }

    protected static String price(View upgradeDialog) {
        return ((TextView) upgradeDialog.findViewById(R.id.view_price)).getText().toString();
    }

    /** The user buys "One Drive & Box" in the drawer's upgrade dialog; billing says it is owned. */
    protected void buyOneDriveAndBox() {
        bindBilling(new PaidBilling(true));
        View dialog = openUpgradeDialog(Robolectric.buildActivity(FileListBaseActivity.class).setup().get(), R.id.boxcloud_locked_view);
        ((Spinner) dialog.findViewById(R.id.choose_clouds)).setSelection(2);
        dialog.findViewById(R.id.btn_upgrade).performClick();
        idle();
    }
}
