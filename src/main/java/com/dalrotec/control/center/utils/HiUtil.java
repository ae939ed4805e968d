/*
 * Helpers that read the status bar height, check whether a package is installed, build the billing
 * intent and show a one-time notice after the app's version code changes. The notice keeps the
 * last seen version code in shared preferences named after the package. It can offer a buy-pro
 * button that opens the intent from getBillingIntent.
 */
package com.dalrotec.control.center.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import com.dalrotec.control.center.ControlsApplication;
import com.dalrotec.control.center.R;
import com.dalrotec.control.center.billing.BillingActivity;

public class HiUtil {
	static final String CLZ_R = "com.android.internal.R$dimen";
	static final String FIELD_STATUS_BAR_HEIGHT = "status_bar_height";
	/**
	 * 获取状态栏高度<br>
	 */
	public static int getStatusBarHeight(Context context, int defaultHeight) {
		// Looks up the platform's internal status_bar_height resource id by reflection and
		// converts it to pixels. Any failure on the way, such as a missing class or field, returns
		// defaultHeight unchanged.
		int statusHeight = defaultHeight;
		try {
			Class<?> dimenClass = Class.forName(CLZ_R);
			Object dimen = dimenClass.newInstance();

			// The field value comes back boxed, so it goes through toString and parseInt to get
			// the int id.
			int id = Integer.parseInt(dimenClass.getField(FIELD_STATUS_BAR_HEIGHT).get(dimen)
					.toString());
			statusHeight = context.getResources().getDimensionPixelSize(id);
		} catch (Exception e) {
			// ignore
		}
		return statusHeight;
	}
	
	/**
	 * Any exception from getPackageInfo, including NameNotFoundException, counts as not installed.
	 */
	public static boolean isInstalled(Context ctx, String pkgName) {
		PackageManager manager = ctx.getPackageManager();
		try {
			manager.getPackageInfo(pkgName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	private static final String TAG =   "pop";
	public static void showUpdatedVersionSummary(final Activity activity){
		SharedPreferences sp = activity.getSharedPreferences( activity.getPackageName() , Context.MODE_MULTI_PROCESS);
		// The empty default means the first run after install differs from the current code, so
		// the notice shows. If package info can't be read, the current code is also empty and
		// nothing shows.
		String versionCode_old = sp.getString("SHARED_PREFERENCES_KEY_OLD_VERSION_CODE", "");
		PackageInfo pinfo = null;	
		try {
			pinfo = activity.getPackageManager().getPackageInfo( activity.getPackageName() , PackageManager.GET_CONFIGURATIONS );
		} catch (final PackageManager.NameNotFoundException ex) {
		}
		final String versionCode_cur = (pinfo == null) ? "":String.valueOf(pinfo.versionCode); 
		Log.d(TAG, "versionCode_old:"+versionCode_old+"---versionCode_cur:"+versionCode_cur);
		// Example: stored "12" and current 13 differ, so the dialog shows and "13" is saved; the
		// next call with version 13 stays silent.
		if( !versionCode_old.equals(versionCode_cur) ){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setIcon(R.drawable.controls_center_arrow_upward)
			.setTitle(R.string.update_version_summary_title)
			.setMessage(R.string.update_version_summary_content)
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			Configuration conf = activity.getResources().getConfiguration();
			String language = conf.locale.getLanguage();
			// The buy button is added only when the pro key is not installed and the device
			// language is not "zh".
			if( !ControlsApplication.IS_PRO_KEY_INSTALLED && !"zh".equals(language) ){
				builder.setPositiveButton(R.string.dialog_buy_pro, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.startActivity( getBillingIntent(activity) );
					}
				});
			}
			builder.create().show();
			// Saved right after show rather than on dismiss, so the notice appears once per
			// version even if the user ignores it.
			sp.edit().putString("SHARED_PREFERENCES_KEY_OLD_VERSION_CODE", versionCode_cur ).commit();
		}		
	}
	
	public static Intent getBillingIntent(Context ctx){
		Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(ctx, BillingActivity.class);
        return intent;
	}
}
