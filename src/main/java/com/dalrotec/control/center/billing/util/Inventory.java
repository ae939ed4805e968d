/*
 * Maps each owned SKU to its Purchase, as filled in by IabHelper's inventory query.
 */
package com.dalrotec.control.center.billing.util;

import java.util.HashMap;

/**
 * What the store says this app owns, by SKU.
 */
public class Inventory {
	HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		// Returns null for a SKU that is not owned.
		return mPurchaseMap.get(sku);
	}

	/** SKU details are not queried (see SkuDetails), so there are none to give. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	/** True when nothing is owned. */
	public boolean isEmpty() {
		return mPurchaseMap.isEmpty();
	}

	void addPurchase(Purchase p) {
		// Keyed by productId, so a second purchase with the same SKU replaces the first.
		mPurchaseMap.put(p.mSku, p);
	}

	@Override
	public String toString() {
		return "Inventory:" + mPurchaseMap.keySet();
	}
}
