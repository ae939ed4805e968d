package com.dalrotec.control.center.billing.util;

/**
 * Store details of a SKU. The inventory query asks only what is owned, so none are read.
 */
public class SkuDetails {
}
