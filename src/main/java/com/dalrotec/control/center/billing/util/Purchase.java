/*
 * Parses one store purchase record and keeps the raw JSON for printing.
 */
package com.dalrotec.control.center.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought from the store, read from the purchase data (JSON) that the store returns.
 */
public class Purchase {
	String mSku;
	String mDeveloperPayload;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// productId is required: getString throws JSONException when it is missing, and IabHelper
		// turns that into a failure. developerPayload is optional and reads as an empty string
		// when absent.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
