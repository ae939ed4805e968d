/*
 * Serves the recommendation files, hosts the push service and launches the app. The mainstay
 * dialog is expected to offer a featured app, to open its store page when accepted and to save the
 * list in the .mainstay cache. A second launch on the same day must then show no dialog, even when
 * the mainstay finished broadcast arrives.
 */
package com.dalrotec.control.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.caldalin.ezsdk.push.EasyConstants;
import com.caldalin.ezsdk.push.EasyPush;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import recommend.RecommendServer;

@RunWith(RobolectricTestRunner.class)
public class MainstayTest {

	@Test
	public void settingsOffersFirstFeaturedAppNotInstalledOnceADay() throws Exception {
		HttpServer server = RecommendServer.start(new File("stubs/recommend"), 80);
		try {
			// With com.example.clock set up through RecommendAppActivityTest.install, the expected
			// offer is a different app.
			RecommendAppActivityTest.install("com.example.clock");
			AppStart.hostEasyPush();
			MyActivity activity = AppStart.launch();
			// Waits until the latest dialog is showing and carries the expected message.
			RecommendAppActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					Dialog dialog = ShadowDialog.getLatestDialog();
					return dialog.isShowing() && "Try Quick Notes, recommended for you today."
							.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
				}
			});
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Accepting the offer starts an ACTION_VIEW intent on the store details page for
			// com.example.notes.
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("http://play.google.com/store/apps/details?id=com.example.notes", store.getDataString());
			// The featured list is also cached in the .mainstay file.
			assertTrue(new String(Files.readAllBytes(RecommendAppActivityTest.cached(".mainstay").toPath())).contains("Quick Notes"));
		} finally {
			// Stopped in finally, so port 80 is freed even when an assertion fails.
			server.stop(0);
		}

		// Reset so that getLatestDialog sees only dialogs shown after this point.
		ShadowDialog.reset();
		MyActivity again = AppStart.launch();
		EasyPush.ApplicationItem item = new EasyPush.ApplicationItem();
		item.setTitle("Quick Notes");
		item.setPackageName("com.example.notes");
		ArrayList<EasyPush.ApplicationItem> list = new ArrayList<EasyPush.ApplicationItem>();
		list.add(item);
		// The broadcast carries the same app in its list extra; on the same day, no dialog may
		// follow.
		again.sendBroadcast(new Intent(EasyConstants.CALDALIN_MAINSTAY_FINISHED).putExtra("list", list));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
