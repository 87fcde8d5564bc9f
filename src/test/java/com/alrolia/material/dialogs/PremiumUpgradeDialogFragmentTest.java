/*
 * Tests of the upgrade dialog opened from a locked cloud in the file list: the products and prices
 * it offers, a purchase that billing never answers, and paid purchases that unlock OneDrive and
 * then Box. A purchase is played by hand. After the upgrade click, the test hands the activity the
 * Play Store result for request 1001, carrying the purchase that PaidBilling recorded, and then
 * runs the services that were started. A purchase is expected to start SplashScreen, and reopening
 * the dialog afterwards shows that only the cloud still locked is offered.
 */
package com.alrolia.material.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.alrolia.R;
import com.alrolia.SplashScreen;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.cloudConnection.PremiumCloudTest;
import com.alrolia.premium.PremiumData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PremiumUpgradeDialogFragmentTest extends PremiumCloudTest {

    /**
     * Both fields are set by openFromLocked and read by choose and buy, so openFromLocked must run
     * first.
     */
    private FileListBaseActivity activity;
    private View dialog;

    /** Opens the upgrade dialog from one of the drawer's locked clouds and waits for the prices. */
    private void openFromLocked(int lockedView) {
        activity = Robolectric.buildActivity(FileListBaseActivity.class).setup().get();
        dialog = openUpgradeDialog(activity, lockedView);
    }

    private void choose(int position) {
        ((Spinner) dialog.findViewById(R.id.choose_clouds)).setSelection(position);
        // idle lets the spinner's selection update the price label before it is read.
        idle();
    }

    @Test
    public void listsTheProductsAndAnUnpaidPurchaseKeepsTheLocks() {
        // No billing is bound in this test, so the upgrade click below gets no buy intent to
        // start.
        openFromLocked(R.id.onedrive_locked_view);
        Spinner clouds = (Spinner) dialog.findViewById(R.id.choose_clouds);
        // Three choices are offered: position 0 is OneDrive at $1.99 and position 2 is OneDrive
        // and Box at $2.49.
        assertEquals(3, clouds.getCount());
        assertEquals(PremiumUpgradeDialogFragment.CLOUD_ONE_DRIVE, clouds.getItemAtPosition(0));
        assertEquals("$1.99", price(dialog));
        choose(2);
        assertEquals(PremiumUpgradeDialogFragment.CLOUD_ONE_DRIVE_AND_BOX, clouds.getItemAtPosition(2));
        assertEquals("$2.49", price(dialog));

        dialog.findViewById(R.id.btn_upgrade).performClick();
        idle();
        // No intent-sender request means the Play Store screen never opened, so nothing is
        // unlocked.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(PremiumData.getInstance().isPremiumUser(null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onedrive_locked_view).getVisibility());
    }

    /** Buys what the dialog shows: the Play Store screen opens for request 1001 and answers paid. */
    private void buy(PaidBilling billing) {
        dialog.findViewById(R.id.btn_upgrade).performClick();
        idle();
        // Each click calls PaidBilling's getBuyIntent again, which rewrites the same purchase
        // fields for the chosen product before the result below sends them back.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", billing.purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "signature"));
        runStartedServices();
    }

    @Test
    public void paidPurchasesUnlockOneDriveThenBox() {
        PaidBilling billing = new PaidBilling(false);
        bindBilling(billing);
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
        // A completed purchase starts SplashScreen.
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // after the restart only Box is offered, as the fourth cloud
        openFromLocked(R.id.boxcloud_locked_view);
        // The reopened file list still shows OneDrive unlocked, and the dialog offers only Box, at
        // $0.99.
        assertEquals(View.GONE, activity.findViewById(R.id.onedrive_locked_view).getVisibility());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.choose_clouds)).getCount());
        assertEquals("$0.99", price(dialog));
        buy(billing);
        assertTrue(PremiumData.getInstance().getCloudVisibility("boxCloud", activity));
        assertEquals(View.GONE, activity.findViewById(R.id.boxcloud_locked_view).getVisibility());
    }
}
