/*
 * Wraps the store's in-app billing service, at API version 3, for items of type inapp. startSetup
 * binds the service and reports whether billing is supported. After that, queryInventoryAsync
 * reads owned purchases on a worker thread and posts the Inventory to the main thread, and
 * launchPurchaseFlow starts the store's buy screen. The owning activity must pass its
 * onActivityResult calls to handleActivityResult, which gives the waiting purchase listener its
 * IabResult and Purchase. mService, mRequestCode and mPurchaseListener carry state between these
 * calls, and dispose unbinds and clears them.
 */
package com.dalrotec.control.center.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service: whether billing is supported, what this app owns,
 * and the purchase of a SKU through the store's purchase screen.
 */
public class IabHelper {
	/**
	 * Store response codes that are compared with bundle results; IABHELPER_BAD_RESPONSE is what
	 * this class reports for exceptions and unreadable purchase data.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_BAD_RESPONSE = -1002;

	/**
	 * Keys read from the bundles and intents that the billing service returns.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	static final String TAG = "IabHelper";

	/**
	 * True only after isBillingSupported answered RESULT_OK; dispose clears it.
	 */
	public boolean mSetupDone = false;
	boolean mDebugLog = false;
	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Main-looper handler through which inventory results reach their listener.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Request code and listener of the one purchase waiting for its activity result; a new
	 * purchase flow replaces both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Keeps the application context, so the service binding is not tied to the activity passed in.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Binds the store's billing service and asks whether in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, calls through mService throw, and each method's catch
				// reports them as IABHELPER_BAD_RESPONSE.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as unavailable, so a null interface or a thrown isBillingSupported call
				// also ends as unavailable.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					logDebug("isBillingSupported failed: " + e);
				}
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				// Runs on the main thread, where Android delivers service connection callbacks.
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the store's package makes it explicit, so only that app's
		// service can be bound.
		intent.setPackage("com.android.vending");
		// If binding cannot start, the listener is told at once, before startSetup returns, and
		// mServiceConn is cleared so that dispose does not unbind it.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	/**
	 * Asks the store, off the main thread, what this app owns; the listener is called on the main
	 * thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The result starts as success. It is replaced by the store's error code, or by
				// IABHELPER_BAD_RESPONSE on any exception.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				final Inventory inv = new Inventory();
				try {
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult(response, "Error refreshing inventory.");
					} else {
						ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						// If one purchase's JSON fails to parse, the purchases added before it
						// stay in inv while the result reports failure; the listener always
						// receives inv.
						for (String json : purchases) {
							inv.addPurchase(new Purchase(json));
						}
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				// Copied into a final variable so the posted Runnable can read it.
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the store to buy the SKU and starts its purchase screen for result; the outcome reaches
	 * the listener through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A refusal from the store reaches the listener at once with no Purchase, and nothing
			// is left pending.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved before the screen starts, so handleActivityResult can match the result to this
			// listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The empty fill-in intent and the zero flags leave the store's PendingIntent as it
			// is.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase flow failed: " + e), null);
		}
	}

	/**
	 * Turns the store's purchase screen result into the IabResult and Purchase for the waiting
	 * listener. Returns false when the request code is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, and results that arrive with no purchase pending, are left to the
		// caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call, so a repeated result for the same code returns false and the
		// listener hears only once.
		mPurchaseListener = null;
		// With no data the purchase counts as canceled. Otherwise the intent's RESPONSE_CODE wins,
		// defaulting to OK for RESULT_OK and to canceled for anything else. For example, RESULT_OK
		// with no code extra gives 0, and a Purchase is then parsed from INAPP_PURCHASE_DATA.
		int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data.getIntExtra(RESPONSE_CODE, resultCode == Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				listener.onIabPurchaseFinished(new IabResult(response, "Success."),
						new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA)));
			} catch (Exception e) {
				// Missing or malformed purchase JSON turns a successful result into
				// IABHELPER_BAD_RESPONSE.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e), null);
			}
		} else {
			// A non-OK activity result that carries response 0 is reported as USER_CANCELED, so it
			// is never read as a success.
			if (response == BILLING_RESPONSE_RESULT_OK) {
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
		}
		return true;
	}

	public void dispose() {
		// A second call skips the unbind because mServiceConn is already null.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mSetupDone = false;
		mPurchaseListener = null;
	}
}
