/*
 * Runs the app under Robolectric and dumps what it shows. Other tests reuse hostEasyPush and
 * launch. start calls hostEasyPush before launch, so the bind answer is in place before the
 * activity can ask for it. show prints each visible view tree's texts and then draws the tree to a
 * PNG.
 */
package com.dalrotec.control.center;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldalin.ezsdk.push.EasyPushService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import recommend.RecommendServer;

/**
 * The start, not a test: Robolectric is the Android host here, and this class does the host's
 * part. It starts the recommendation server stand-in on port 80, mounts external storage, lets
 * EasyPushService bind as Android would, starts the app from the manifest's launcher intent,
 * prints the texts the screen and its dialogs show and writes PNGs of them under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Held as Android holds a running service: its binder keeps only a weak reference. */
	static EasyPushService sEasyPushService;

	/** The host's part: a mounted external storage and EasyPushService bound as Android binds it. */
	public static void hostEasyPush() {
		// Without mounted storage, EasyPush.commonFolderAvailable reports false, as EasyPushTest
		// checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs its onCreate before its binder is handed out.
		EasyPushService service = sEasyPushService = Robolectric.setupService(EasyPushService.class);
		// Any bindService with this intent now delivers this component name and binder to its
		// ServiceConnection.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EasyPushService.class),
				new ComponentName(app, EasyPushService.class), service.onBind(null));
	}

	public static MyActivity launch() {
		// Passes the manifest's launcher intent to MyActivity, so the activity sees the same
		// intent that a launcher tap would give it.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dalrotec.control.center");
		// setup() drives create, start, resume and visible, so the views are laid out and have a
		// size.
		return Robolectric.buildActivity(MyActivity.class, launcher).setup().get();
	}

	@Test
	public void start() throws Exception {
		// Serves the files under stubs/recommend on port 80 until stop(0) at the end.
		HttpServer server = RecommendServer.start(new File("stubs/recommend"), 80);
		hostEasyPush();
		MyActivity activity = launch();
		// Gives threads started during launch time to finish; idle() then runs whatever they
		// posted to the main looper.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		show("screen", activity.getWindow().getDecorView());
		int n = 0;
		// getShownDialogs also returns dialogs that were later dismissed, so only those still
		// showing are drawn, numbered dialog1, dialog2 and so on.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				show("dialog" + (++n), dialog.getWindow().getDecorView());
			}
		}
		server.stop(0);
	}

	static void show(String name, View root) throws Exception {
		System.out.println("== " + name + " ==");
		printTexts(root);
		// The bitmap takes the view's laid-out size, which launch's setup() provided.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must exist, or FileOutputStream throws FileNotFoundException.
		File png = new File("target/start-" + name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getPath());
	}

	static void printTexts(View view) {
		// A view that is invisible or gone skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels print as well; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
