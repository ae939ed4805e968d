/*
 * Launches MyActivity through AppStart.launch and checks its settings screen. It covers row titles
 * and order, ad layouts per locale, an update dialog shown once, and the control center toggle
 * with its service, stored flag and row enabling. It also covers the screens the rows open with
 * their slide animation, and the support, share and back actions. The helpers read a row's text
 * and its Switch by child index, following how the two settings row views add their children.
 * nextStarted takes started activities one at a time from the application's queue.
 */
package com.dalrotec.control.center;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrotec.control.center.billing.BillingActivity;
import com.dalrotec.control.center.service.ControlsService;
import com.dalrotec.control.center.settings.ControlPanelSettings;
import com.dalrotec.control.center.settings.MusicPlayerSettings;
import com.dalrotec.control.center.settings.PluginConfigSettings;
import com.dalrotec.control.center.settings.ShortcutAppSettings;
import com.dalrotec.control.center.settings.ShortcutToggleSettings;
import com.dalrotec.control.center.settings.ThemeManagerSettings;
import com.dalrotec.control.center.settings.UserManualSettings;
import com.dalrotec.control.center.ui.QandAActivity;
import com.dalrotec.control.center.widget.HiCtrlSettingsItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	/** The text a settings row shows on its left. */
	static String text(View row) {
		// Child 0 is the left text view, which HiCtrlSettingsItemView adds first.
		return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
	}

	static CompoundButton toggle(MyActivity activity) {
		// Child 1 is the Switch, which HiCtrlSettingsToggleItemView adds after removing the image.
		return (CompoundButton) ((ViewGroup) activity.mControlCenter).getChildAt(1);
	}

	static Intent nextStarted() {
		// Each call removes the intent it returns, so consecutive calls give consecutive started
		// activities.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void launcherOpensSettingsWithTitledRowsAndUpdateDialogOncePerVersion() {
		MyActivity activity = AppStart.launch();
		assertEquals("Control center", text(activity.mControlCenter));
		// Titles are matched to rows by position, so the two arrays must stay in the same order.
		String[] titles = { "Theme manager", "Control panel", "Shortcut toggles", "Shortcut apps", "Function config",
				"Music control", "User manual", "Support", "Share", "Q&A", "Remove ads" };
		View[] rows = { activity.mThemeManagerSettings, activity.mControlPanelSettings, activity.mShortcutToggleSettings,
				activity.mShortcutAppSettings, activity.mPluginFuncSettings, activity.mMusicCtrlSettings,
				activity.mUserManualSettings, activity.mActionSupport, activity.mActionShare, activity.mQandA,
				activity.mActionRmAD };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(titles[i], text(rows[i]));
		}
		// In the default locale, the first ad layout and the remove-ads row show, and the second
		// ad layout is gone.
		assertEquals(View.VISIBLE, activity.mAdLayout.getVisibility());
		assertEquals(View.VISIBLE, activity.mActionRmAD.getVisibility());
		assertEquals(View.GONE, activity.mAdLayout2.getVisibility());
		assertEquals(View.VISIBLE, activity.mActionMoreAPPS.getVisibility());

		// The dialog showing at launch is expected to be the update dialog, whose positive button
		// opens BillingActivity.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BillingActivity.class.getName(), nextStarted().getComponent().getClassName());

		ShadowDialog.reset();
		// A second launch of the same version shows no dialog.
		AppStart.launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * Runs with zh-rCN resources, which select Chinese for the China region.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocaleShowsOnlySecondAdLayoutAndNoBuyPro() {
		MyActivity activity = AppStart.launch();
		// Here only the second ad layout shows, and both the remove-ads row and the dialog's
		// positive button are hidden.
		assertEquals(View.VISIBLE, activity.mAdLayout2.getVisibility());
		assertEquals(View.GONE, activity.mAdLayout.getVisibility());
		assertEquals(View.GONE, activity.mActionRmAD.getVisibility());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void toggleStartsAndStopsServiceStoresFlagAndEnablesRows() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		MyActivity activity = AppStart.launch();
		HiCtrlSettingsItemView[] configRows = { activity.mThemeManagerSettings, activity.mControlPanelSettings,
				activity.mShortcutToggleSettings, activity.mShortcutAppSettings, activity.mPluginFuncSettings,
				activity.mMusicCtrlSettings };
		assertFalse(toggle(activity).isChecked());
		for (View row : configRows) {
			assertFalse(row.isEnabled());
		}
		assertTrue(activity.mUserManualSettings.isEnabled());

		// Cleared so that getNextStartedService returns the toggle's start and not an earlier one.
		app.clearStartedServices();
		toggle(activity).performClick();
		assertEquals(ControlsService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// Defaults opposite to the expected value make a missing key fail the assert; the check
		// below uses true for the same reason.
		assertTrue(activity.mSettings.getBoolean("settings_boot_enabled", false));
		for (View row : configRows) {
			assertTrue(row.isEnabled());
		}
		// A fresh launch reads the stored flag back into the toggle.
		assertTrue(toggle(AppStart.launch()).isChecked());

		toggle(activity).performClick();
		// A second click stops the same service and stores false.
		assertEquals(ControlsService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertFalse(activity.mSettings.getBoolean("settings_boot_enabled", true));
		for (View row : configRows) {
			assertFalse(row.isEnabled());
		}
		assertFalse(toggle(AppStart.launch()).isChecked());
	}

	@Test
	public void rowsOpenTheirScreensWithSlideAnimation() {
		MyActivity activity = AppStart.launch();
		// Turns the control center on, so the config rows are enabled before they are clicked.
		toggle(activity).performClick();
		View[] rows = { activity.mThemeManagerSettings, activity.mControlPanelSettings, activity.mShortcutToggleSettings,
				activity.mShortcutAppSettings, activity.mPluginFuncSettings, activity.mMusicCtrlSettings,
				activity.mUserManualSettings };
		Class<?>[] screens = { ThemeManagerSettings.class, ControlPanelSettings.class, ShortcutToggleSettings.class,
				ShortcutAppSettings.class, PluginConfigSettings.class, MusicPlayerSettings.class, UserManualSettings.class };
		// Each click should start its screen with push_right_in entering and push_right_out
		// leaving. The screen's title must equal the row's text.
		for (int i = 0; i < rows.length; i++) {
			rows[i].performClick();
			Intent intent = nextStarted();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(R.anim.push_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
			assertEquals(R.anim.push_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
			// The screen is built from the intent that was started, as the system would build it.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
			assertEquals(text(rows[i]), screen.getTitle().toString());
		}
		activity.mQandA.performClick();
		Intent qanda = nextStarted();
		assertEquals(QandAActivity.class.getName(), qanda.getComponent().getClassName());
		assertEquals("Q&A", Robolectric.buildActivity(QandAActivity.class, qanda).setup().get().getTitle().toString());

		// More apps opens RecommendAppActivity, and remove-ads opens BillingActivity.
		activity.mActionMoreAPPS.performClick();
		assertEquals(RecommendAppActivity.class.getName(), nextStarted().getComponent().getClassName());
		activity.mActionRmAD.performClick();
		assertEquals(BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void supportMailsConfigAddressesShareNamesPackageAndBackFinishes() {
		MyActivity activity = AppStart.launch();
		activity.mActionSupport.performClick();
		// Support is wrapped in a chooser, and the inner ACTION_SEND carries the config_Email
		// addresses.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(activity.getResources().getStringArray(R.array.config_Email),
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		activity.mActionShare.performClick();
		// The share text must contain the app's package name.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.dalrotec.control.center"));

		// checkActivities(true) makes startActivity throw when nothing resolves the intent, so
		// support must show the no-mail toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.mActionSupport.performClick();
		assertEquals("No mail app is available", ShadowToast.getTextOfLatestToast());

		// The back control finishes the activity.
		activity.mFinish.performClick();
		assertTrue(activity.isFinishing());
	}
}
