package com.dalrotec.control.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	static MyActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dalrotec.control.center");
		return Robolectric.buildActivity(MyActivity.class, launcher).setup().get();
	}

	/** The text a settings row shows on its left. */
	static String text(View row) {
		return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
	}

	@Test
	public void launcherOpensSettingsWithTitledRowsAndUpdateDialog() {
		MyActivity activity = launch();
		assertEquals("Control center", text(activity.mControlCenter));
		assertEquals("Theme manager", text(activity.mThemeManagerSettings));
		assertEquals("Remove ads", text(activity.mActionRmAD));
		assertEquals(View.VISIBLE, activity.mAdLayout.getVisibility());
		assertEquals(View.GONE, activity.mAdLayout2.getVisibility());
		assertEquals(View.VISIBLE, activity.mActionMoreAPPS.getVisibility());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Buy pro", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
