/* Stand-in for the Play Store's billing service (in-app billing API v3; the Play Store app is on no host here):
   it lists the app's products with their prices and answers every purchase as not made, so nothing is ever owned. */
package com.android.vending.billing.standin;

import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The billing service the app binds with {@link #ACTION_BIND} in package {@link #PACKAGE}. The harness
 * registers {@link #binder()} for that intent. A test that needs a paid answer supplies its own binder
 * (e.g. a subclass of this class); nothing in the app can make this one answer paid.
 */
public class BillingStandIn extends IInAppBillingService.Stub
{
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;

    private static final String TYPE_INAPP = "inapp";
    private static final String TYPE_SUBS = "subs";

    /** SKU -> {title, description, price in micros}; prices in US dollars. */
    private static final Map<String, Object[]> PRODUCTS = new LinkedHashMap<String, Object[]>();

    static
    {
        PRODUCTS.put("alrolia_premium_893", new Object[] {"OneDrive (AlroLia)",
                "Unlocks OneDrive as a third cloud.", 1990000L});
        PRODUCTS.put("alrolia_fourth_cloud_345", new Object[] {"Fourth cloud (AlroLia)",
                "Unlocks Box or OneDrive as a fourth cloud.", 990000L});
        PRODUCTS.put("alrolia_super_premium_936", new Object[] {"OneDrive & Box (AlroLia)",
                "Unlocks OneDrive and Box.", 2490000L});
    }

    /** A new billing service, answering as the Play Store does for a user who owns nothing. */
    public static IBinder binder()
    {
        return new BillingStandIn();
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle answer = new Bundle();
        if (apiVersion < 3)
        {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || !(TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type)))
        {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        if (TYPE_INAPP.equals(type))
        {
            for (String sku : skus)
            {
                if (PRODUCTS.containsKey(sku))
                {
                    details.add(detailsJson(sku));
                }
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** Answers every known product as a purchase the user did not complete. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle answer = new Bundle();
        if (apiVersion < 3)
        {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        }
        else if (!TYPE_INAPP.equals(type))
        {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        else if (!PRODUCTS.containsKey(sku))
        {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        }
        else
        {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        return answer;
    }

    private static String detailsJson(String sku)
    {
        Object[] product = PRODUCTS.get(sku);
        long micros = (Long) product[2];
        try
        {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", TYPE_INAPP);
            json.put("price", String.format(java.util.Locale.US, "$%d.%02d", micros / 1000000L, (micros / 10000L) % 100L));
            json.put("price_amount_micros", micros);
            json.put("price_currency_code", "USD");
            json.put("title", product[0]);
            json.put("description", product[1]);
            return json.toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
