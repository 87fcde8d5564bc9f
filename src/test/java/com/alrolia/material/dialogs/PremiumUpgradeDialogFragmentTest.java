package com.alrolia.material.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.SplashScreen;
import com.alrolia.StandInTest;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.premium.PremiumData;
import com.android.vending.billing.standin.BillingStandIn;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PremiumUpgradeDialogFragmentTest extends StandInTest {

    private FileListBaseActivity activity;
    private View dialog;

    @After
    public void notPremium() {
        for (String sku : new String[] {"alrolia_premium_893", "alrolia_fourth_cloud_345", "alrolia_super_premium_936"}) {
            PremiumData.getInstance().setIsPremiumUser(sku, false);
        }
    }

    /** Opens the upgrade dialog from one of the drawer's locked clouds and waits for the prices. */
    private void openFromLocked(int lockedView) {
        activity = Robolectric.buildActivity(FileListBaseActivity.class).setup().get();
        activity.findViewById(lockedView).performClick();
        idle();
        PremiumUpgradeDialogFragment fragment = (PremiumUpgradeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PremiumUpgradeDialogFragment.class.getSimpleName());
        dialog = fragment.getView();
        waitUntil("the prices", () -> dialog.findViewById(R.id.btn_upgrade).isEnabled() && price().startsWith("$"));
    }

    private String price() {
        return ((TextView) dialog.findViewById(R.id.view_price)).getText().toString();
    }

    private void choose(int position) {
        ((Spinner) dialog.findViewById(R.id.choose_clouds)).setSelection(position);
        idle();
    }

    @Test
    public void listsTheProductsAndAnUnpaidPurchaseKeepsTheLocks() {
        openFromLocked(R.id.onedrive_locked_view);
        Spinner clouds = (Spinner) dialog.findViewById(R.id.choose_clouds);
        assertEquals(3, clouds.getCount());
        assertEquals(PremiumUpgradeDialogFragment.CLOUD_ONE_DRIVE, clouds.getItemAtPosition(0));
        assertEquals("$1.99", price());
        choose(2);
        assertEquals(PremiumUpgradeDialogFragment.CLOUD_ONE_DRIVE_AND_BOX, clouds.getItemAtPosition(2));
        assertEquals("$2.49", price());

        dialog.findViewById(R.id.btn_upgrade).performClick();
        idle();
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(PremiumData.getInstance().isPremiumUser(null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onedrive_locked_view).getVisibility());
    }

    /** Billing as the Play Store answers a user who pays: the buy intent's result carries the purchase. */
    private static class PaidBilling extends BillingStandIn {
        final JsonObject purchase = new JsonObject();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            purchase.addProperty("packageName", packageName);
            purchase.addProperty("productId", sku);
            purchase.addProperty("purchaseState", 0);
            purchase.addProperty("developerPayload", developerPayload);
            purchase.addProperty("purchaseToken", "token-" + sku);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    /** Buys what the dialog shows: the Play Store screen opens for request 1001 and answers paid. */
    private void buy(PaidBilling billing) {
        dialog.findViewById(R.id.btn_upgrade).performClick();
        idle();
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", billing.purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "signature"));
        // Robolectric lists the billing service's bindings with the started services: they are no starts
        Intent next;
        while ((next = shadowOf(app).peekNextStartedService()) != null && BillingStandIn.ACTION_BIND.equals(next.getAction())) {
            shadowOf(app).getNextStartedService();
        }
        runStartedServices();
    }

    @Test
    public void paidPurchasesUnlockOneDriveThenBox() {
        PaidBilling billing = new PaidBilling();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingStandIn.ACTION_BIND).setPackage(BillingStandIn.PACKAGE),
                new ComponentName(BillingStandIn.PACKAGE, "InAppBillingService"), billing);
        openFromLocked(R.id.onedrive_locked_view);
        choose(0);
        dialog.findViewById(R.id.btn_upgrade).performClick();
        idle();
        // the user backs out of the Play Store
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertFalse(PremiumData.getInstance().isPremiumUser(null));

        buy(billing);
        assertTrue(PremiumData.getInstance().getCloudVisibility("skydrive", activity));
        assertFalse(PremiumData.getInstance().getCloudVisibility("boxCloud", activity));
        assertEquals(View.GONE, activity.findViewById(R.id.onedrive_locked_view).getVisibility());
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // after the restart only Box is offered, as the fourth cloud
        openFromLocked(R.id.boxcloud_locked_view);
        assertEquals(View.GONE, activity.findViewById(R.id.onedrive_locked_view).getVisibility());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.choose_clouds)).getCount());
        assertEquals("$0.99", price());
        buy(billing);
        assertTrue(PremiumData.getInstance().getCloudVisibility("boxCloud", activity));
        assertEquals(View.GONE, activity.findViewById(R.id.boxcloud_locked_view).getVisibility());
    }
}
