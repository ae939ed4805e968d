/*
 * Robolectric test of small helpers: HiUtil.isInstalled on a present and an absent package,
 * SpreadOperation's market links, and FileMutex. The market link is first started and recorded.
 * Once unresolved activities throw, the same link must fail with a toast. FileMutex is a
 * process-wide singleton that one named holder owns at a time; the test releases every name it
 * takes.
 */
package com.dalrotec.control.center.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.caldalin.ezsdk.push.FileMutex;
import com.dalrotec.control.center.spread.SpreadOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void installedCheckMarketLinksAndFileMutex() {
		assertTrue(HiUtil.isInstalled(mApp, mApp.getPackageName()));
		assertFalse(HiUtil.isInstalled(mApp, "com.example.absent"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SpreadOperation.handleRecommend(activity, "com.example.notes");
		assertEquals("market://details?id=com.example.notes", shadowOf(mApp).getNextStartedActivity().getDataString());
		// From here on startActivity throws ActivityNotFoundException for an intent nothing
		// resolves, so searchMarket must report false and show the toast.
		shadowOf(mApp).checkActivities(true);
		assertFalse(SpreadOperation.searchMarket(activity, "market://details?id=com.example.notes"));
		assertEquals("The market is not available", ShadowToast.getTextOfLatestToast());

		FileMutex mutex = FileMutex.getInstance();
		assertTrue(mutex.requestMutex(mApp, "first"));
		// A second name is refused while the first holds the mutex, and is granted once the first
		// releases it.
		assertFalse(mutex.requestMutex(mApp, "second"));
		mutex.relaseMutex("first");
		assertTrue(mutex.requestMutex(mApp, "second"));
		mutex.relaseMutex("second");
	}
}
