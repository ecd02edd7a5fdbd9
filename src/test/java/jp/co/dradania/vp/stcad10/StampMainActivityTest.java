/*
 * Launches the activity the launcher intent resolves to and checks the start screen: its buttons
 * do nothing while first-run setup runs, setup unpacks fonts and fills the content database, each
 * button starts its screen, and a later launch finds setup already done. setUp gives each test
 * mounted storage and Wi-Fi; StartApp's home and waitSetup wait for the busy overlay to hide.
 */
package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StampMainActivityTest {

	@Before
	public void setUp() {
		device();
	}

	/**
	 * True only when all three main buttons are enabled, which marks that setup has finished.
	 */
	private static boolean enabled(Activity a) {
		return a.findViewById(R.id.rel_main_makestamp).isEnabled() && a.findViewById(R.id.rel_main_market).isEnabled()
				&& a.findViewById(R.id.rel_main_howto).isEnabled();
	}

	@Test
	public void firstLaunchUnpacksFontsRegistersBundledContentAndEnablesButtons() throws Exception {
		Activity a = launch().get();
		assertFalse(enabled(a));
		tap(a.findViewById(R.id.rel_main_makestamp));
		// A tap during setup starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
		// Back is consumed during setup, so the activity keeps running.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());

		waitSetup(a);
		assertTrue(enabled(a));
		for (String f : SelectFontActivity.FONT_FILES) assertTrue(f, new File(a.getFilesDir(), f).length() > 0);
		for (String f : SelectFontActivity.VFONT_FILES) assertTrue(f, new File(a.getFilesDir(), f).length() > 0);
		// The font archive is removed once unpacked.
		assertFalse(new File(a.getFilesDir(), "fntz.zip").exists());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(StampContentsDB.getDBFilePath(a), null, SQLiteDatabase.OPEN_READONLY);
		// 7 category rows (frames 257), 6 pictures, 11 frames (one per size), 5 text templates
		assertEquals("0:6 1:11 2:5 256:6 257:1", DatabaseUtils.stringForQuery(db,
				"select group_concat(n, ' ') from (select dattype || ':' || count(*) n from contents group by dattype order by dattype)", null));
		// Type, category name, dattype and size type of the row with the given file path.
		String q = "select type || ' ' || categname || ' ' || dattype || ' ' || siztype from contents where fpath = ?";
		assertEquals("0 こどもイラスト 0 1", DatabaseUtils.stringForQuery(db, q, new String[] { "11/013030/02item/p01.png" }));
		assertEquals("5 イベント 2 5", DatabaseUtils.stringForQuery(db, q, new String[] { "16/056030/00text/t01.cxl" }));
		assertEquals("6 フレーム 1 10", DatabaseUtils.stringForQuery(db, q, new String[] { "99/104590/99frame/f01.png" }));
		db.close();
	}

	@Test
	public void buttonsStartTheirScreens() throws Exception {
		Activity a = home();
		tap(a.findViewById(R.id.rel_main_makestamp));
		next(a, SelectEditorActivity.class);
		tap(a.findViewById(R.id.rel_main_market));
		next(a, MarketActivity.class);
		tap(a.findViewById(R.id.hd_right_img));
		next(a, SettingPrefActivity.class);
		tap(a.findViewById(R.id.rel_main_howto));
		// The how-to button opens a web page by a view intent, so next, which checks an app class,
		// is not used.
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals("http://www.stampapp.example/howto/", in.getDataString());
	}

	@Test
	public void secondLaunchSkipsSetup() throws Exception {
		ActivityController<Activity> first = launch();
		waitSetup(first.get());
		// The first activity is destroyed, so the second launch carries over only what setup
		// wrote.
		first.pause().stop().destroy();

		Activity a = launch().get();
		// The busy overlay is already hidden right after launch, with no waitSetup.
		assertEquals(View.GONE, a.findViewById(R.id.include2).getVisibility());
		assertTrue(enabled(a));
	}
}
