package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.draw;
import static jp.co.dradania.vp.stcad10.Screens.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Start command: plays the device's part, starts the launcher activity, waits for first-run setup
 * and writes the window to target/StartApp.png. Its static helpers (the device's part,
 * the launch) serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** External storage mounted with free space, Wi-Fi connected. */
	static void device() {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setRssi(-50);
		shadowOf(wm).setConnectionInfo(wi);
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** The device, then the first-run set-up the start screen runs (fonts and the DB of bundled content). */
	static Context firstRun() {
		device();
		Context ctx = RuntimeEnvironment.getApplication();
		StampMainActivity.initEnviroment(ctx);
		return ctx;
	}

	/** Starts the activity the manifest's launcher intent resolves to. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
		ActivityInfo ai = ctx.getPackageManager().resolveActivity(in, 0).activityInfo;
		in.setClassName(ai.packageName, ai.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity((Class<Activity>) Class.forName(ai.name), in).setup();
	}

	/** Waits for first-run setup: its thread ends by hiding the "initialising" overlay on the main looper. */
	static void waitSetup(Activity a) {
		View busy = a.findViewById(R.id.include2);
		until("first-run setup did not finish", () -> busy.getVisibility() != View.VISIBLE);
	}

	/** The launcher activity, once its first-run setup is done. */
	static Activity home() throws Exception {
		Activity a = launch().get();
		waitSetup(a);
		return a;
	}

	@Test
	public void start() throws Exception {
		device();
		Bitmap bmp = draw(home());
		File png = new File("target", "StartApp.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("StartApp: wrote " + png.getAbsolutePath());
	}
}
