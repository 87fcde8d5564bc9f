/*
 * Dialog that sells cloud upgrades through the Google Play in-app billing service. onCreate binds
 * to the service. Once it connects, getUpgradeDetails starts a PremiumPriceLoader for the product
 * ids from the arguments, and onLoadFinished fills products with id-to-price pairs and shows the
 * price of the current SKU. onCreateView fills a spinner with the clouds still on offer, judged by
 * the "cloud-3" preference, and the spinner selection decides the SKU. The upgrade button starts a
 * purchase for that SKU with the chosen cloud name. An already-owned reply is stored in the
 * preference and reported to the host activity through BaseActivityDialogCallback.
 */
package com.alrolia.material.dialogs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alrolia.R;
import com.alrolia.loader.PremiumPriceLoader;
import com.alrolia.material.activities.DrawerBaseActivity;
import com.alrolia.premium.PremiumData;

import java.util.ArrayList;
import java.util.HashMap;

public class PremiumUpgradeDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Bundle>
{

    private final String TAG = PremiumUpgradeDialogFragment.class.toString();

    /**
     * Product id to buy; it is null until a spinner listener sets it.
     */
    private String SKU;

    private static final String ARG_TYPE_PREMIUM = "TYPE_PREMIUM";

    public static final String CLOUD_BOX = "Box";
    public static final String CLOUD_ONE_DRIVE = "One Drive";
    public static final String CLOUD_ONE_DRIVE_AND_BOX = "One Drive & Box";
    /**
     * Display text of the chosen spinner item, read on button press and sent to the billing
     * service with the purchase.
     */
    private String cloudType;

    /**
     * Price strings keyed by product id; filled in onLoadFinished and read whenever the SKU
     * changes.
     */
    private HashMap<String, String> products;

    /**
     * Product ids whose prices are queried, taken from the arguments.
     */
    private ArrayList<String> typePremium;

    private View layoutView;

    private Button upgradeBtn;

    /**
     * Set when the service connects and cleared when it disconnects; null until then.
     */
    IInAppBillingService billingService;

    /**
     * Set in onAttach only when the host is a DrawerBaseActivity; otherwise it stays null.
     */
    private BaseActivityDialogCallback callback;

    public static PremiumUpgradeDialogFragment newInstance(ArrayList<String> typePremium)
    {
        Bundle args = new Bundle();

        args.putStringArrayList(ARG_TYPE_PREMIUM, typePremium);

        PremiumUpgradeDialogFragment fragment = new PremiumUpgradeDialogFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() is only filled when the fragment comes from newInstance, so this line
        // relies on that factory.
        typePremium = getArguments().getStringArrayList(ARG_TYPE_PREMIUM);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // Binding is asynchronous: billingService becomes usable only in onServiceConnected, which
        // also starts the price query.
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        SKU = null;
        products = new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setTitle(R.string.upgrade_dialog_header);

        final View v = inflater.inflate(R.layout.premium_dialog, container, false);

        TextView labelLater = (TextView) v.findViewById(R.id.label_later);
        labelLater.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getDialog().dismiss();
            }
        });

        // The "cloud-3" entry records the extra cloud already unlocked; empty means none, and its
        // value decides which options remain.
        final SharedPreferences prefs = getActivity().getSharedPreferences("secretbeam-prefs", Context.MODE_PRIVATE);
        ArrayList<String> premiumClouds = new ArrayList<>();

        // Offer only the clouds that are not unlocked yet
        if (TextUtils.isEmpty(prefs.getString("cloud-3", "")))
        {
            premiumClouds.add(CLOUD_ONE_DRIVE);
            premiumClouds.add(CLOUD_BOX);
            premiumClouds.add(CLOUD_ONE_DRIVE_AND_BOX);
        }
        else if (prefs.getString("cloud-3", "").equals("boxCloud"))
        {
            premiumClouds.add(CLOUD_ONE_DRIVE);
        }
        else if (prefs.getString("cloud-3", "").equals("skydrive"))
        {
            premiumClouds.add(CLOUD_BOX);
        }
        else
        {
            // Any other stored value offers only the combined bundle, and only if PremiumData does
            // not report it owned; otherwise the spinner gets no items.
            if (!PremiumData.getInstance().isPremiumUser(CLOUD_ONE_DRIVE_AND_BOX))
            {
                premiumClouds.add(CLOUD_ONE_DRIVE_AND_BOX);
            }
        }

        final Spinner chooseCloud = (Spinner) v.findViewById(R.id.choose_clouds);
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, premiumClouds);
        chooseCloud.setAdapter(adapter);
        chooseCloud.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                TextView price = (TextView) v.findViewById(R.id.view_price);
                price.setText(R.string.app_loading);

                // Once a cloud is unlocked, every option maps to the fourth-cloud SKU. Otherwise
                // ArrayAdapter ids equal positions, so id 2, the third item "One Drive & Box",
                // buys the super premium SKU, while "Box" at position 1 buys SKU_PREMIUM.
                if (!TextUtils.isEmpty(prefs.getString("cloud-3", "")))
                {
                    SKU = SKU_FOURTH_CLOUD;
                }
                else if (id == 2)
                {
                    SKU = SKU_SUPER_PREMIUM;
                }
                else
                {
                    SKU = SKU_PREMIUM;
                }

                // Shows the cached price. Before onLoadFinished has run the map is empty, and the
                // lookup yields null.
                price.setText(products.get(SKU));


                // Re-enables the button that onLoadFinished disables when no prices came back.
                upgradeBtn.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                TextView price = (TextView) v.findViewById(R.id.view_price);

                // With nothing selected, this picks the same SKU the first option would give.
                if (TextUtils.isEmpty(prefs.getString("cloud-3", "")))
                {
                    SKU = SKU_PREMIUM;
                }
                else
                {
                    SKU = SKU_FOURTH_CLOUD;
                }

                price.setText(products.get(SKU));
            }
        });

        upgradeBtn = (Button) v.findViewById(R.id.btn_upgrade);

        // Owners of the super premium or fourth-cloud product only get a notice; this check runs
        // once, when the view is created.
        if (PremiumData.getInstance().isPremiumUser(SKU_SUPER_PREMIUM) || PremiumData.getInstance().isPremiumUser(SKU_FOURTH_CLOUD))
        {
            upgradeBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Toast.makeText(getActivity(), R.string.premium_already_owned, Toast.LENGTH_SHORT).show();
                }

            });
        }
        else
        {
            upgradeBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The spinner text must be stored in cloudType before
                        // requestInAppPurchase, which sends it on.
                        cloudType = chooseCloud.getSelectedItem().toString();

                        requestInAppPurchase();
                    }
                    catch (RemoteException | IntentSender.SendIntentException e)
                    {
                        e.printStackTrace();

                        Toast.makeText(getActivity(), getResources().getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }

        layoutView = v;

        return v;
    }

    private void getUpgradeDetails()
    {
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", typePremium);

        // Loader id 0 is the only id onCreateLoader handles, and forceLoad starts the query at
        // once. This runs from onServiceConnected, so billingService is already set when the
        // loader is built.
        getLoaderManager().initLoader(0, querySkus, this).forceLoad();
    }

    /**
     * Play product ids: spinner options map to these, and the owned check in onCreateView tests
     * two of them.
     */
    private final String SKU_PREMIUM = "alrolia_premium_893";
    private final String SKU_SUPER_PREMIUM = "alrolia_super_premium_936";
    private final String SKU_FOURTH_CLOUD = "alrolia_fourth_cloud_345";

    private void requestInAppPurchase() throws RemoteException, IntentSender.SendIntentException
    {
        // Billing API version 3 with product type "inapp"; the last argument, cloudType, is the
        // developer payload returned with the purchase.
        Bundle buyIntentBundle = billingService.getBuyIntent(3, getActivity().getPackageName(), SKU, "inapp", cloudType);

        // On code 0 the purchase flow is launched from the host activity with request code 1001,
        // so its result arrives in the activity's onActivityResult, not in this fragment.
        if (buyIntentBundle.getInt("RESPONSE_CODE") == 0)
        {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            assert pendingIntent != null;
            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        }
        else
        {
            // Codes other than 0 and 7 are only logged.
            Log.d(TAG, "BuyintentBundle response: " + buyIntentBundle.getInt("RESPONSE_CODE"));

            // Item already owned
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 7)
            {
               SharedPreferences prefs = getActivity().getSharedPreferences("secretbeam-prefs", Context.MODE_PRIVATE);

                // Only the first unlock is stored, using the host's cloudId mapping for the chosen
                // name; an existing "cloud-3" value is left as is.
                if (TextUtils.isEmpty(prefs.getString("cloud-3", "")))
                {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("cloud-3", callback.cloudId(cloudType));
                    edit.apply();
                }

                // callback must be non-null here, which holds only when the host is a
                // DrawerBaseActivity.
                callback.saveDataOnFirebase(cloudType);
                callback.updatePremiumData(SKU, cloudType);
            }
        }
    }


    ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Cleared so later code sees no service; onDestroy checks this field before unbinding.
            billingService = null;
            Log.d(TAG, "onServiceDisconnected: billing service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Wraps the binder in the billing interface, then starts the price query that needs
            // it.
            billingService = IInAppBillingService.Stub.asInterface(service);
            getUpgradeDetails();
            Log.d(TAG, "onServiceConnected: billing service connected");
        }
    };


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unbinds only while a service interface is held.
        if (billingService != null)
        {
            Log.d(TAG, "unbinding service");
            getActivity().unbindService(mServiceConn);
        }
    }

    @Override
    public AsyncTaskLoader<Bundle> onCreateLoader(int id, Bundle args)
    {
        if (id == 0)
        {
            // Uses the application context, which the loader can hold without referencing the
            // activity.
            AsyncTaskLoader<Bundle> taskLoader = new PremiumPriceLoader(getActivity().getApplicationContext(), billingService, args);

            return taskLoader;
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Bundle skuDetails)
    {
        int response = skuDetails.getInt("RESPONSE_CODE");

        Log.d(TAG, "billing response " + response);


        // Non-zero response codes leave the price text and the button as they are.
        if (response == 0)
        {
            TextView priceView = (TextView) layoutView.findViewById(R.id.view_price);
            ArrayList<String> resultList = skuDetails.getStringArrayList("DETAILS_LIST");
            JsonParser parser = new JsonParser();

            if ((resultList == null) || resultList.isEmpty())
            {
                // empty results list
                priceView.setText(R.string.premium_no_price_avail);
                upgradeBtn.setEnabled(false);
            }
            else
            {
                for (String item : resultList)
                {
                    JsonObject premiumDetails = parser.parse(item).getAsJsonObject();
                    // Each details entry is a JSON object whose "productId" and "price" go into
                    // products; a later entry with the same id replaces an earlier one.
                    products.put(premiumDetails.get("productId").getAsString(), premiumDetails.get("price").getAsString());
                }

                // getView is null once the dialog's view is gone, and the prices are then only
                // cached.
                if (getView() != null)
                {
                    TextView price = (TextView) getView().findViewById(R.id.view_price);
                    // If no spinner item has been selected yet, SKU is null and no price is shown
                    // until a selection is made.
                    price.setText(products.get(SKU));
                }

                upgradeBtn.setEnabled(true);
            }
        }
    }

    /**
     * Nothing is released on reset; products keeps its prices.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Hosts other than DrawerBaseActivity are accepted but leave callback null. The assignment
        // compiles because DrawerBaseActivity is a BaseActivityDialogCallback.
        if (context instanceof DrawerBaseActivity)
        {
            try
            {
                callback = (DrawerBaseActivity) context;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(context.toString() + " must implement Interface");
            }
        }
    }

    /**
     * Implemented by the host activity. After an already-owned reply, requestInAppPurchase calls
     * cloudId to get the value for "cloud-3", then saveDataOnFirebase and updatePremiumData.
     */
    public interface BaseActivityDialogCallback
    {
        void updatePremiumData(String SKU, String cloudType);
        void saveDataOnFirebase(String cloudName);
        String cloudId(String cloudName);
    }


}
