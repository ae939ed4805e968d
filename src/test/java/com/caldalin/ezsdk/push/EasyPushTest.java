/*
 * Checks EasyPush under Robolectric: binding and unbinding its service, the once-a-day rule for
 * the mainstay dialog, the saved package list, the common folder under external storage, and
 * reading the cached recommendation list that writeList creates. Each test gets a fresh activity
 * from the field initializer. Tests that touch the folder mount storage and create the folder
 * through commonFolderAvailable before they write.
 */
package com.caldalin.ezsdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;

import com.dalrotec.control.center.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasyPushTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own started activity.
	 */
	Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void bindsAndUnbindsTheService() {
		// Registers the EasyPushService binder, so bindToService can connect under Robolectric.
		AppStart.hostEasyPush();
		EasyPush.ServiceToken token = EasyPush.bindToService(mActivity, null);
		// Runs the queued connection callback, after which EasyPush.mService is expected to be
		// set.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(EasyPush.mService);
		List<ServiceConnection> unbound = shadowOf(mActivity.getApplication()).getUnboundServiceConnections();
		// Counted after binding, so only this test's unbinds are measured.
		int before = unbound.size();
		EasyPush.unbindFromService(token);
		// Unbinding the same token twice adds only one entry, so the second call does nothing.
		EasyPush.unbindFromService(token);
		assertEquals(before + 1, shadowOf(mActivity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void mainstayDialogOnceADayAndPackageListSaved() {
		// With no stamp saved, the dialog is due.
		assertTrue(EasyPush.needToDisplayMainstayDialog(mActivity));
		EasyPush.saveDisplayMainstayDialogInfo(mActivity);
		assertFalse(EasyPush.needToDisplayMainstayDialog(mActivity));
		// Moving the stamp back exactly 24 hours, 86,400,000 ms, makes the dialog due again.
		mActivity.getSharedPreferences(EasyConstants.CALDALIN_SHARED_PREFERENCE, Context.MODE_PRIVATE).edit()
				.putLong("display_mainstay_stamp", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
		assertTrue(EasyPush.needToDisplayMainstayDialog(mActivity));

		assertEquals("", EasyPush.getInstalledPackageListForApp(mActivity));
		EasyPush.saveInstalledPackageListForApp(mActivity, "com.a,com.b");
		assertEquals("com.a,com.b", EasyPush.getInstalledPackageListForApp(mActivity));
	}

	@Test
	public void commonFolderNeedsMountedStorageAndNoFileInTheWay() throws Exception {
		// Robolectric's default storage state is not mounted, so no folder is available.
		assertFalse(EasyPush.commonFolderAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "caldalin");
		// With storage mounted, the call creates the folder as a directory.
		assertTrue(EasyPush.commonFolderAvailable());
		assertTrue(folder.isDirectory());
		assertTrue(folder.delete());
		// A plain file at the folder's path makes the folder unavailable.
		assertTrue(folder.createNewFile());
		assertFalse(EasyPush.commonFolderAvailable());
	}

	@Test
	public void cachedListIsReadOnlyOnTheDayItWasWritten() throws Exception {
		// With no service set, the items are expected to come from the file written below.
		EasyPush.mService = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creates the folder that writeList writes into, since FileWriter cannot create missing
		// parent folders.
		assertTrue(EasyPush.commonFolderAvailable());
		File list = writeList("<application title=\"Quick Notes\" packagename=\"com.example.notes\""
				+ " publisher=\"Example Notes Ltd\" iconurl=\"http://host/notes.png\" />");
		// Each application element's attributes map to the item's title, package name, publisher
		// and icon URL.
		List<EasyPush.ApplicationItem> items = EasyPush.getLatestApplications(mActivity, "com.x", null);
		assertEquals(1, items.size());
		assertEquals("Quick Notes", items.get(0).getTitle());
		assertEquals("com.example.notes", items.get(0).getPackageName());
		assertEquals("Example Notes Ltd", items.get(0).getPublisher());
		assertEquals("http://host/notes.png", items.get(0).getIconUrl());

		// Once the same file is dated one day back, it is ignored and an empty list comes back.
		assertTrue(list.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L));
		assertTrue(EasyPush.getLatestApplications(mActivity, "com.x", null).isEmpty());
	}

	@Test
	public void checkUpdateReportsOnlyAListedAppNotInstalled() throws Exception {
		EasyPush.mService = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(EasyPush.commonFolderAvailable());
		// The first element has no packagename.
		writeList("<application title=\"No package\" /><application title=\"Quick Notes\" packagename=\"com.example.notes\" />");
		// Passing com.example.notes as the third argument gives false, and an empty third argument
		// gives true. So only the entry with a package counts, and only while its name is not
		// passed.
		assertFalse(EasyPush.checkUpdate(mActivity, "com.x", "com.example.notes"));
		assertTrue(EasyPush.checkUpdate(mActivity, "com.x", ""));
	}

	static File writeList(String applications) throws Exception {
		// Writes into the folder that commonFolderAvailable creates, so callers must call that
		// first.
		File list = new File(Environment.getExternalStorageDirectory(), "caldalin/.latest_list");
		FileWriter writer = new FileWriter(list);
		// The entries are wrapped in a recommends root element.
		writer.write("<recommends>" + applications + "</recommends>");
		writer.close();
		return list;
	}
}
