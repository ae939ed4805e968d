/*
 * Robolectric tests of the billing screen reached from the main screen's remove-ad row, talking to
 * a store billing service bound in @Before. open() launches the main screen, clicks the row,
 * builds BillingActivity from the recorded intent and waits for the inventory query dialog to
 * close. The tests cover an unpaid purchase, no network, an item already owned, and the pro flag
 * read back from preferences at start. IS_PRO_KEY_INSTALLED is a static field shared by every test
 * in the JVM, so @After resets it to keep one test's purchase from leaking into the next.
 */
package com.dalrotec.control.center.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StorePurchaseActivity;
import com.android.vending.billing.StoreBillingService;
import com.dalrotec.control.center.AppStart;
import com.dalrotec.control.center.ControlsApplication;
import com.dalrotec.control.center.MyActivity;
import com.dalrotec.control.center.R;
import com.dalrotec.control.center.RecommendAppActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	Application mApp = RuntimeEnvironment.getApplication();
	StoreBillingService mStore;

	/** The host's part: the store's billing service, bound as Android binds it. */
	@Before
	public void hostStore() {
		// setupService creates the service and runs its onCreate, so the binder handed over below
		// belongs to mStore and sees what recordOwned records.
		mStore = Robolectric.setupService(StoreBillingService.class);
		// Only a bind intent with exactly this action and package is routed to the binder; any
		// other intent would not connect.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", StoreBillingService.class.getName()), mStore.onBind(null));
	}

	@After
	public void notPro() {
		ControlsApplication.IS_PRO_KEY_INSTALLED = false;
	}

	/** Opens the billing screen from the remove-ad row and waits for the inventory query. */
	BillingActivity open() throws Exception {
		AppStart.launch().findViewById(R.id.actionRmAD).performClick();
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
		// The message check keeps some earlier progress dialog from satisfying the wait; the cast
		// throws if the latest dialog is of another type.
		RecommendAppActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
				return progress != null && !progress.isShowing()
						&& "Querying inventory...".equals(shadowOf(progress).getMessage().toString());
			}
		});
		return activity;
	}

	static String product(Activity activity) {
		return ((TextView) activity.findViewById(R.id.product_name_tv)).getText().toString();
	}

	@Test
	public void unpaidPurchaseIsReported() throws Exception {
		BillingActivity activity = open();
		Button buy = (Button) activity.findViewById(R.id.product_buy_btn);
		// With nothing owned the intro shows and the button offers a purchase.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.billing_pro_intro_ll).getVisibility());
		assertEquals("Buy", buy.getText().toString());

		// Robolectric records the IntentSender instead of running it; send fires the
		// PendingIntent, which starts the purchase screen, and its result is fed back under the
		// original request code.
		buy.performClick();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		Intent storeScreen = shadowOf(mApp).getNextStartedActivity();
		StorePurchaseActivity store = Robolectric.buildActivity(StorePurchaseActivity.class, storeScreen).create().get();
		shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
				shadowOf(store).getResultIntent());
		// The product text field carries the error, the buy button hides and pro stays off.
		assertEquals("The purchase was not paid.", product(activity));
		assertEquals(View.GONE, buy.getVisibility());
		assertFalse(ControlsApplication.IS_PRO_KEY_INSTALLED);
	}

	@Test
	public void noNetworkIsShown() {
		// A null active network means no connection; the message must be set by the end of setup,
		// since nothing is awaited.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppStart.launch().findViewById(R.id.actionRmAD).performClick();
		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, shadowOf(mApp).getNextStartedActivity())
				.setup().get();
		assertEquals("No network.", product(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.product_buy_btn).getVisibility());
	}

	@Test
	public void ownedItemSetsProAndRestartsWithoutAds() throws Exception {
		// Recorded before open so the inventory query returns it; the SKU must match the one the
		// app checks.
		mStore.recordOwned("control.center.pro.key");
		BillingActivity activity = open();
		assertEquals("You have already bought the pro version.", product(activity));
		Button ok = (Button) activity.findViewById(R.id.product_buy_btn);
		assertEquals("OK", ok.getText().toString());

		// OK turns pro on and restarts the main screen with FLAG_ACTIVITY_CLEAR_TASK; the rebuilt
		// screen must hide both ad layouts and the remove-ad and more-apps rows.
		ok.performClick();
		assertTrue(ControlsApplication.IS_PRO_KEY_INSTALLED);
		Intent restart = shadowOf(mApp).getNextStartedActivity();
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		MyActivity settings = Robolectric.buildActivity(MyActivity.class, restart).setup().get();
		for (int id : new int[] { R.id.ad_layout, R.id.ad_layout_2, R.id.actionRmAD, R.id.actionMoreAPPS }) {
			assertEquals(View.GONE, settings.findViewById(id).getVisibility());
		}
	}

	@Test
	public void savedPurchaseRestoresProAtStart() {
		// Stores 1 under the key named by billing_is_installed in preferences named after the
		// package; commit writes synchronously, so the rerun of onCreate reads it.
		mApp.getSharedPreferences(mApp.getPackageName(), Context.MODE_PRIVATE).edit()
				.putInt(mApp.getString(R.string.billing_is_installed), 1).commit();
		mApp.onCreate();
		assertTrue(ControlsApplication.IS_PRO_KEY_INSTALLED);
	}
}
