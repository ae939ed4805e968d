/*
 * Robolectric tests of the recommended-apps screen, opened from the main screen's more-apps
 * button. The first test serves the list from a local HTTP server, marks one package as installed
 * and waits until the adapter is set and the list file is cached. It then checks the rows, the
 * icons, the store link and the back button. It stops the server, builds the screen again, and
 * expects the same rows from the cache alone. The second test starts no server and expects the
 * spinner closed over an empty list. waitFor is static and public because the billing tests reuse
 * it.
 */
package com.dalrotec.control.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import recommend.RecommendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecommendAppActivityTest {

	/**
	 * Kept in a field so stopServer can stop it even when an assertion fails midway; the first
	 * test nulls it after stopping it itself.
	 */
	HttpServer mServer;

	@After
	public void stopServer() {
		// Null when the test started no server or has already stopped it.
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	/** Makes the package count as installed: an activity of it resolves. */
	static void install(String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		// Registers the resolve info for an intent carrying only the package, so a package-manager
		// query for such an intent finds an activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent().setPackage(pkg), info);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 tries of 50 ms give the ten seconds; sleeping lets background threads progress, and
		// idling runs whatever they posted to the main thread.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a condition that never held fails the test instead of ending the
		// loop quietly.
		assertTrue(condition.call());
	}

	static File cached(String name) {
		return new File(Environment.getExternalStorageDirectory(), "caldalin/" + name);
	}

	static void assertRows(final ListView list) throws Exception {
		assertEquals(2, list.getAdapter().getCount());
		String[][] rows = { { "Sunny Weather", "Example Weather Co" }, { "Quick Notes", "Example Notes Ltd" } };
		// Expected ARGB value of the top-left pixel of each row's icon, compared with
		// Bitmap.getPixel.
		final int[] icons = { 0xFFE53935, 0xFF00897B };
		for (int i = 0; i < rows.length; i++) {
			// Child index equals adapter position only while the list shows its first rows from
			// the top, as it does right after setup.
			View row = list.getChildAt(i);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.application_name)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.dev_name)).getText().toString());
			final ImageView icon = (ImageView) row.findViewById(R.id.icon);
			final int color = icons[i];
			// Icons arrive after the text, so each waits; a drawable that is not a BitmapDrawable
			// throws inside call and fails the test.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == color;
				}
			});
		}
	}

	@Test
	public void moreAppsListsServedAppsNotInstalledOpensStoreAndCachesForTheDay() throws Exception {
		// Serves files under stubs/recommend, relative to the working directory, on port 80 of
		// 127.0.0.1.
		mServer = RecommendServer.start(new File("stubs/recommend"), 80);
		install("com.example.clock");
		AppStart.hostEasyPush();
		// The click's intent is only recorded by Robolectric, so the screen is built from it by
		// hand.
		AppStart.launch().mActionMoreAPPS.performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<RecommendAppActivity> controller = Robolectric.buildActivity(RecommendAppActivity.class, intent).setup();
		final RecommendAppActivity activity = controller.get();
		// the fetch may already have closed it, so ask whether it was shown at all
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.mLoadingDlg));
		// Waiting for the cache file too lets the second half rely on it; File.length gives 0 for
		// a missing file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.mAdapter != null && cached(".latest_list").length() > 0;
			}
		});
		assertFalse(activity.mLoadingDlg.isShowing());
		assertRows(activity.getListView());

		// Row 0, Sunny Weather, must open a VIEW intent on the store page of com.example.weather.
		shadowOf(activity.getListView()).performItemClick(0);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.example.weather", store.getDataString());
		activity.mBackButton.performClick();
		assertTrue(activity.isFinishing());
		controller.destroy();

		// With nothing listening, the rebuilt screen can only fill its rows and icons from the
		// cached files.
		mServer.stop(0);
		mServer = null;
		AppStart.hostEasyPush();
		RecommendAppActivity again = Robolectric.buildActivity(RecommendAppActivity.class, intent).setup().get();
		// One idle is enough here because no network fetch is awaited.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(again.mLoadingDlg.isShowing());
		assertRows(again.getListView());
	}

	@Test
	public void serverDownClosesSpinnerWithAnEmptyList() throws Exception {
		// No server is started, so the fetch fails; the adapter must still be set, with zero rows.
		AppStart.hostEasyPush();
		final RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.mAdapter != null;
			}
		});
		assertFalse(activity.mLoadingDlg.isShowing());
		assertEquals(0, activity.mAdapter.getCount());
	}
}
