/*
 * Stand-in for the store's in-app billing service (outside code, not rebuilt): billing is
 * supported, nothing is owned, and a purchase comes back unpaid from StorePurchaseActivity. Only a
 * test's own call to recordOwned, on its own instance, may record an item as owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StoreBillingService extends Service {

	private final ArrayList<String> mOwned = new ArrayList<String>();

	/** For tests only: records the SKU as owned by the app. */
	public void recordOwned(String sku) {
		mOwned.add(sku);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Each owned SKU becomes a JSON record holding only productId, and the bundle has no
			// item or signature list, unlike the Play store service, which returns both with
			// fuller purchase records.
			ArrayList<String> data = new ArrayList<String>();
			for (String sku : mOwned) {
				data.add("{\"productId\":\"" + sku + "\"}");
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent screen = new Intent(StoreBillingService.this, StorePurchaseActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	};
}
