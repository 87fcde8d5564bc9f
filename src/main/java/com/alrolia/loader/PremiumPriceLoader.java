/*
 * Asks the Play billing service, on a background thread, for details of the products named in
 * querySkus. It returns the reply Bundle, or null if the remote call fails.
 */
package com.alrolia.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

public class PremiumPriceLoader extends AsyncTaskLoader<Bundle>{
	private static final String TAG = PremiumPriceLoader.class.toString();
	Context context;
	Bundle querySkus;
	IInAppBillingService billingService;

	public PremiumPriceLoader(Context context, IInAppBillingService billingService, Bundle querySkus) {
		super(context);
		this.context = context;
		this.billingService = billingService;
		this.querySkus = querySkus;
	}



	@Override
	public Bundle loadInBackground() {
		Log.d(TAG,"start loading billing infos");
		Bundle skuDetails = null;
		try {
			// Version 3 of the billing API is used, and the "inapp" type restricts the query to
			// one-time products, not subscriptions.
			skuDetails = billingService.getSkuDetails(3,
					context.getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return skuDetails;
	}

}
