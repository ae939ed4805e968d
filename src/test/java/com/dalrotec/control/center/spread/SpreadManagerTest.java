/*
 * Robolectric test of the bottom dialog that SpreadManager shows over a plain activity: a Support
 * row, an image between, and a Share row. Each row click starts a wrapper intent whose
 * EXTRA_INTENT holds the real one and closes the dialog, so the test shows it again before each
 * click. The cancel button closes it too.
 */
package com.dalrotec.control.center.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotec.control.center.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpreadManagerTest {

	@Test
	public void bottomDialogRunsSupportAndShareAndCancels() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SpreadManager manager = new SpreadManager(activity);
		manager.init();
		manager.show();
		// Runs work the dialog posted on showing before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isShowing());
		DialogContainer rows = manager.mSpreadDialog.mContainer;
		assertEquals(3, rows.getChildCount());
		assertEquals("Support", ((TextView) rows.getChildAt(0)).getText().toString());
		assertTrue(rows.getChildAt(1) instanceof ImageView);
		assertEquals("Share", ((TextView) rows.getChildAt(2)).getText().toString());

		rows.getChildAt(0).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		// The SEND intent sits inside the started intent's EXTRA_INTENT, as a chooser wraps it,
		// and must carry the mail address extra.
		assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertTrue(((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_EMAIL));
		assertFalse(manager.isShowing());

		manager.show();
		rows.getChildAt(2).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_TEXT));
		assertFalse(manager.isShowing());

		manager.show();
		manager.mSpreadDialog.findViewById(R.id.cancel).performClick();
		assertFalse(manager.isShowing());
	}
}
