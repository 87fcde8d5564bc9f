package com.alrolia.material.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonParser;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.premium.PremiumData;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PremiumInfoService extends IntentService {

    public static final String ACTION_SET_PREMIUM_INFO = "com.alrolia.material.services.action.ACTION_SET_PREMIUM_INFO";
    public static final String ACTION_GET_PREMIUM_INFO = "com.alrolia.material.services.action.ACTION_GET_PREMIUM_INFO";

    public static final String EXTRA_PURCHASE_INFO = "com.alrolia.material.services.extra.EXTRA_PURCHASE_INFO";
    public static final String EXTRA_PARAM2 = "com.alrolia.material.services.extra.PARAM2";
    public static final String TAG = PremiumInfoService.class.toString();

    public PremiumInfoService() {
        super("PremiumInfoService");
    }

    /**
     * Starts this service to store the given purchase data. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startSetPremiumInfoAction(Context context, String... data) {
        Intent intent = new Intent(context, PremiumInfoService.class);
        intent.setAction(ACTION_SET_PREMIUM_INFO);
        intent.putExtra(EXTRA_PURCHASE_INFO, data);
        context.startService(intent);
    }

    /**
     * Starts this service to load the stored premium status. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startGetPremiumInfo(Context context) {
        Intent intent = new Intent(context, PremiumInfoService.class);
        intent.setAction(ACTION_GET_PREMIUM_INFO);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_PREMIUM_INFO.equals(action)) {
                handleActionGetPremiumStatus();
            } else if (ACTION_SET_PREMIUM_INFO.equals(action)) {
                Log.d(TAG, "setting premium info");
                // TODO: maybe a check to see if purchase is signed by me.
                String[] purchaseData = intent.getStringArrayExtra(EXTRA_PURCHASE_INFO);
                handleActionSetPurchaseInfo(purchaseData);
            }
        }
    }

    /**
     * Marks the user as premium from the given purchase data and signature.
     */
    private void handleActionSetPurchaseInfo(String[] data) {
        Log.d(TAG, "handleActionSetPurchaseInfo() called with: " + "data = [" + data + "]");
        String purchaseData = data[0];
        String mSignature = data[1];

        JsonParser parser = new JsonParser();
        String sku = parser.parse(purchaseData).getAsJsonObject().get("productId").getAsString();

        // TODO: verify signature.
        PrefsAccessor.setPremiumUser(getApplicationContext(), sku);
        PremiumData.getInstance().setIsPremiumUser(sku, true);
        Log.d(TAG, "premium content purchased!");
    }

    /**
     * Restores the premium status of each stored product.
     */
    private void handleActionGetPremiumStatus() {
        Log.d(TAG, "handleActionGetPremiumStatus() called with: " + "");

        if (PrefsAccessor.isPremiumUser(getApplicationContext(), "alrolia_premium_893")) {
            PremiumData.getInstance().setIsPremiumUser("alrolia_premium_893", true);
        }
        if (PrefsAccessor.isPremiumUser(getApplicationContext(), "alrolia_fourth_cloud_345")) {
            PremiumData.getInstance().setIsPremiumUser("alrolia_fourth_cloud_345", true);
        }
        if (PrefsAccessor.isPremiumUser(getApplicationContext(), "alrolia_super_premium_936")) {
            PremiumData.getInstance().setIsPremiumUser("alrolia_super_premium_936", true);
        }
    }
}
