/*
 * Static actions started from the app's menus and dialogs: in-app screens, the billing screen, a
 * store page, a support email chooser and a share chooser. handleMoreAPPS, handleRecommend,
 * handleSupport and searchMarket catch ActivityNotFoundException and show a toast instead. The
 * other three pass any launch failure up to the caller.
 */
package com.dalrotec.control.center.spread;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dalrotec.control.center.R;
import com.dalrotec.control.center.RecommendAppActivity;
import com.dalrotec.control.center.ui.QandAActivity;
import com.dalrotec.control.center.utils.HiUtil;

public class SpreadOperation {

	public static void handleMoreAPPS(Context ctx) {
		Intent intent = new Intent();
		intent.setClass(ctx, RecommendAppActivity.class);

		try {
			ctx.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(ctx, R.string.market_unavaliable, Toast.LENGTH_LONG)
					.show();
		}
	}

	public static void handleRmAD(Context ctx) {	
		ctx.startActivity(HiUtil.getBillingIntent(ctx));
	}

	public static void handleRecommend(Context ctx, String pkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details" + "?id=" + pkg));

		try {
			ctx.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(ctx, R.string.market_unavaliable, Toast.LENGTH_LONG)
					.show();
		}
	}

	public static void handleSupport(Context context) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("plain/text");

		// Recipients come from a string-array resource, so the address list can change without
		// touching this code.
		String to[] = context.getResources().getStringArray(
				R.array.config_Email);

		email.putExtra(Intent.EXTRA_EMAIL, to);
		email.putExtra(Intent.EXTRA_CC, "");
		email.putExtra(Intent.EXTRA_SUBJECT, "");

		try {
			// The chooser lists every app that handles this send, under the hi_title_mail title.
			context.startActivity(Intent.createChooser(email,
					context.getResources().getString(R.string.hi_title_mail)));
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(context.getApplicationContext(),
					R.string.email_unavailable, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	public static void handleShare(Context context) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The share text is a format string filled with this app's package name.
		sendIntent.putExtra(
				Intent.EXTRA_TEXT,
				context.getResources().getString(R.string.hi_share_text,
						context.getPackageName()));

		context.startActivity(Intent.createChooser(sendIntent, "Share..."));
	}

	public static void handleQandA(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(ctx, QandAActivity.class);
		ctx.startActivity(intent);
	}

	/**
	 * Returns false only when no activity handles the URI, after showing a toast on the
	 * application context.
	 */
	public static boolean searchMarket(Context ctx, String uri) {

		boolean isSuccess = true;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		try {
			ctx.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Toast.makeText(ctx.getApplicationContext(),
					R.string.market_unavailable, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}

}
