/*
 * Serves as a base activity that keeps an optional toolbar for titles and handles in-app purchase
 * results. For request code 1001 with RESULT_OK, onActivityResult reads the product id from the
 * purchase JSON. For the known premium products it starts PremiumInfoService with the purchase
 * data and signature, hides the matching locked view, flags any open upgrade dialog for dismissal
 * and relaunches the app. The dismissDialog flag carries that request to onResume, which dismisses
 * the dialog and resets the flag.
 */
package com.alrolia.material.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrolia.R;
import com.alrolia.material.dialogs.PremiumUpgradeDialogFragment;
import com.alrolia.material.services.PremiumInfoService;

public class BaseActivity extends AppCompatActivity {

    public Toolbar toolbar;

    private DialogFragment upgradeDialog;

    public static final String TAG = "Base Activity";

    /**
     * Set only when a purchase completes while upgradeDialog is non-null; onResume then dismisses
     * that dialog and clears both, so the dismissal waits until the activity is resumed.
     */
    private boolean dismissDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dismissDialog = false;
    }

    /**
     * Overloads rather than overrides Activity.setTitle, so only String arguments reach it, and it
     * does nothing until a subclass assigns toolbar.
     */
    public void setTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "resuming");
        if (dismissDialog) {
            if (upgradeDialog != null) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
            dismissDialog = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivity Result in base activity!");
        // Only request code 1001 with RESULT_OK is treated as a purchase; any other result goes
        // straight to the superclass.
        if (requestCode == 1001) {
            Log.d(TAG, "req code 1001");

            if (resultCode == RESULT_OK) {
                Log.d(TAG, "result code OK");
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                JsonParser parser = new JsonParser();
                JsonObject responseObj = parser.parse(purchaseData).getAsJsonObject();
                // The product id chooses which cloud is unlocked; any other product falls through
                // with no action.
                String sku = responseObj.get("productId").getAsString();

                if (sku.equals("alrolia_premium_893")) { // OneDrive
                    PremiumInfoService.startSetPremiumInfoAction(getApplicationContext(), purchaseData, dataSignature);
                    // Only activities implementing the dialog callback are told the chosen cloud,
                    // to save it and update premium data.
                    if (this instanceof PremiumUpgradeDialogFragment.BaseActivityDialogCallback) {
                        // the cloud chosen in the upgrade dialog, sent as the purchase's developer payload
                        String cloudType = responseObj.get("developerPayload").getAsString();
                        ((PremiumUpgradeDialogFragment.BaseActivityDialogCallback) this).saveDataOnFirebase(cloudType);
                        ((PremiumUpgradeDialogFragment.BaseActivityDialogCallback) this).updatePremiumData(sku, cloudType);
                    }
                    findViewById(R.id.onedrive_locked_view).setVisibility(View.GONE);
                    if (upgradeDialog != null){
                        dismissDialog = true;
                    }
                    Log.d(TAG, "started service for premium data");
                    Toast.makeText(getApplicationContext(), "You have bought the Premium upgrade! Excellent choice, adventurer! Restarting the app now!", Toast.LENGTH_SHORT).show();
                    // Relaunches the app's launch activity; FLAG_ACTIVITY_CLEAR_TOP removes
                    // activities above an existing instance of it in the task.
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else if (sku.equals("alrolia_fourth_cloud_345") || sku.equals("alrolia_super_premium_936")) { // BoxCloud, or OneDrive and Box
                    // Unlike the first product, these two do not notify the dialog callback; they
                    // unlock the Box view instead.
                    PremiumInfoService.startSetPremiumInfoAction(getApplicationContext(), purchaseData, dataSignature);
                    findViewById(R.id.boxcloud_locked_view).setVisibility(View.GONE);
                    if (upgradeDialog != null){
                        dismissDialog = true;
                    }
                    Log.d(TAG, "started service for premium fourth cloud");
                    Toast.makeText(getApplicationContext(), "You have bought the Premium Fourth Cloud upgrade! Excellent choice, adventurer! Restarting the app now!", Toast.LENGTH_SHORT).show();
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }

            }
        }
        // Every result is passed on so that the support activity can still route results that
        // fragments started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected String getToolbarTitle() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Concatenating with an empty string turns a null message into the text null.
     */
    public void handleError(String classname, Throwable e) {
        Log.e(classname, "" + e.getMessage());
    }

    public void handleError(String classname, String errorMessage) {
        Log.e(classname, errorMessage);
    }

}
