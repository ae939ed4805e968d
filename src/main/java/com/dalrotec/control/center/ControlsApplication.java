/*
 * Sets the app-wide pro flag when the application is created, reading the private preferences
 * named after the package.
 */
package com.dalrotec.control.center;

import android.app.Application;

/**
 * Holds the pro flag for the whole app. It is restored at start from the purchase that
 * BillingActivity saves under its billing_is_installed preference.
 */
public class ControlsApplication extends Application {

	public static boolean IS_PRO_KEY_INSTALLED = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Only a stored value of exactly 1 counts; a missing key reads as 0, so pro is off.
		IS_PRO_KEY_INSTALLED = getSharedPreferences(getPackageName(), MODE_PRIVATE)
				.getInt(getString(R.string.billing_is_installed), 0) == 1;
	}
}
