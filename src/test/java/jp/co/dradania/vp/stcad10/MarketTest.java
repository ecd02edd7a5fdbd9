/*
 * Drives the market flow end to end under Robolectric. A link in the market page's WebView goes
 * straight to its client's shouldOverrideUrlLoading. The shadow DownloadManager holds the
 * resulting request, and complete() marks it successful, points the Downloads provider at a zip
 * built by set() or zip(), and sends the completion broadcast so the app asks to register the set.
 * After registration the tests read the app's contents table directly from its SQLite file through
 * rows() and categories(), and walk the editor menu to the downloaded list and picture grid.
 * Downloads.served is static and shared, so complete() must set it before broadcasting.
 */
package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Download a stamp set from the market and delete it, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketTest {
	/**
	 * Prefix of an accepted set link, with the file name following d=; the rejection test varies
	 * its scheme, path and name against it.
	 */
	private static final String LINK = "https://gallery.example/gallery_app/get.php?d=";
	/**
	 * Type the first downloaded category gets; each newer or moved set takes the next lower number
	 * (DL-1, DL-2), and items picked from the download list carry it as their category.
	 */
	private static final int DL = 0x0FFFFFFF;
	private Context ctx;
	private File root; // Android/data/<pkg> on external storage

	/** The system's download store: content://downloads/... serves the file of the finished download. */
	public static class Downloads extends ContentProvider {
		/**
		 * Set by complete() just before the broadcast; static so the test reaches it without
		 * holding the provider instance.
		 */
		static File served;
		/**
		 * Ignores uri and mode, so whatever download the app opens, it reads the file last served;
		 * opening fails with FileNotFoundException if that file is absent.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * The remaining methods answer true, null or 0 and hold no data.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		device();
		ctx = RuntimeEnvironment.getApplication();
		// Two levels up from a download path for a dummy name, which is the app folder under which
		// the asserts expect download/ and dl/.
		root = new File(StampFileManager.makeDownloadPath(ctx.getPackageName(), "x")).getParentFile().getParentFile();
		Robolectric.setupContentProvider(Downloads.class, "downloads");
	}

	@Test
	public void downloadedSetIsListedUnderDownloadAndItsPictureOpens() throws Exception {
		Activity main = home();
		tap(main.findViewById(R.id.rel_main_market));
		MarketActivity market = build(MarketActivity.class, next(main, MarketActivity.class));
		// Downloads, completes and confirms the register question for a set holding one picture,
		// one frame and one text file.
		register(download(market, "flowers.lpz", set("flowers", "Flowers")));
		// One row for the set folder and one per file, each as dattype siztype categname and path
		// below root, in insert order; file paths keep the set's top folder and size folder.
		assertEquals("256 256 Flowers dl/flowers,0 1 Flowers dl/flowers/013030/02item/p.png,"
				+ "1 1 Flowers dl/flowers/013030/99frame/f.png,2 1 Flowers dl/flowers/013030/00text/t.cxl", rows(DL));
		assertFalse(new File(root, "download/flowers.lpz").exists()); // the copies go once registered
		// Nor may the copy in the app's own Downloads directory remain.
		assertFalse(new File(market.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "flowers.lpz").exists());

		tap(main.findViewById(R.id.rel_main_makestamp));
		// Row 1 of the editor menu opens the downloaded category list.
		SelectCategoryActivity cat = downloadList(build(SelectEditorActivity.class, next(main, SelectEditorActivity.class)));
		assertEquals("Flowers", rowText(cat, 0));
		clickRow(cat, 0);
		SelectImageItemActivity grid = build(SelectImageItemActivity.class, next(cat, SelectImageItemActivity.class));
		ready(grid);
		View cell = cell(grid, "/02item/p.png");
		// The grid may not take taps right after it loads, so the tap repeats until an activity
		// start is queued.
		until(() -> {
			tap(cell);
			return shadowOf(grid).peekNextStartedActivity() != null;
		});
		Intent toConfirm = next(grid, ConfirmImageActivity.class);
		StampItemData item = (StampItemData) toConfirm.getSerializableExtra("SelectItem");
		// The picked item carries the unpacked file's absolute path and the downloaded category's
		// type.
		assertEquals(new File(root, "dl/flowers/013030/02item/p.png").getPath(), item.getFilePath());
		assertEquals(DL, item.getCategory());
		ConfirmImageActivity confirm = build(ConfirmImageActivity.class, toConfirm);
		assertNotNull(shown(confirm));
	}

	@Test
	public void deletingDownloadedSetRemovesRowsAndFolder() throws Exception {
		// Built without an intent; the download steps only need its WebView and dialogs.
		MarketActivity market = build(MarketActivity.class, null);
		register(download(market, "flowers.lpz", set("flowers", "Flowers")));
		assertTrue(new File(root, "dl/flowers/013030/02item/p.png").exists());

		SelectCategoryActivity cat = downloadList(build(SelectEditorActivity.class, null));
		tap(cat.findViewById(R.id.hd_right_img)); // "delete"
		assertEquals(cat.getString(R.string.hd_title_del_content), ((TextView) cat.findViewById(R.id.hd_title)).getText().toString());
		// In delete mode a row tap asks for confirmation instead of opening the category.
		clickRow(cat, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cat.getString(R.string.msg_confirm_delete), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> ((ViewGroup) cat.findViewById(R.id.li_lay_list)).getChildCount() == 0); // the list rebuilt empty
		// The folder row and the file rows are all gone, so group_concat finds nothing and rows()
		// gives an empty string.
		assertEquals("", rows(DL));
		assertFalse(new File(root, "dl/flowers").exists());
	}

	@Test
	public void onlyPlainNamedLinksDownloadAndOneAtATime() throws Exception {
		// Built through a controller so the test can later drive pause, stop and destroy.
		ActivityController<MarketActivity> c = Robolectric.buildActivity(MarketActivity.class).setup();
		MarketActivity m = c.get();
		offer(m, "https://gallery.example/sets/a.lpz"); // no php?d=
		offer(m, "http://gallery.example/gallery_app/get.php?d=a.lpz"); // cleartext
		offer(m, LINK + "../a.lpz");
		offer(m, LINK + "a.zip"); // not a set
		// None of the four rejected links reached DownloadManager.
		assertEquals("", loading());
		offer(m, LINK + "a.lpz");
		offer(m, LINK + "b.lpz"); // the first is still loading
		// Only one download is held, titled with its file name.
		assertEquals("a.lpz", loading());
		AlertDialog ask = complete(m, set("a", "A"));
		offer(m, LINK + "b.lpz"); // the register question is open
		assertEquals("", loading());
		// Refusing registration leaves nothing unpacked and frees the screen for the next link.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		offer(m, LINK + "b.lpz");
		assertEquals("b.lpz", loading());
		assertFalse(new File(root, "dl/a").exists()); // refused: nothing unpacked
		// The back key is sent before the lifecycle is torn down.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		c.pause().stop().destroy(); // leaving drops the running download and its timer
		assertEquals("", loading());
	}

	@Test
	public void unzipRefusesEscapingEntriesAndWrongPassword() throws Exception {
		String pkg = ctx.getPackageName();
		// The second entry climbs two levels out of the set folder; unzipTo must return null and
		// write neither it nor the harmless first entry.
		File slip = zip("slip.lpz", "s/category.txt", "S", "s/../../evil.txt", "x");
		assertNull(StampFileManager.unzipTo(slip.getPath(), null, pkg, null, true));
		assertFalse(new File(root, "evil.txt").exists());
		assertFalse(new File(root, "dl/s").exists()); // nothing extracted

		// Zip4j standard encryption builds a password-protected set holding one category file.
		File dir = new File(ctx.getCacheDir(), "enc/e");
		dir.mkdirs();
		Files.write(new File(dir, "category.txt").toPath(), "E".getBytes(StandardCharsets.UTF_8));
		File enc = new File(ctx.getCacheDir(), "enc.lpz");
		ZipParameters p = new ZipParameters();
		p.setEncryptFiles(true);
		p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		p.setPassword("pw1");
		// addFolder stores folder e as the top entry, which gives the set its top folder.
		new ZipFile(enc.getPath()).addFolder(dir.getPath(), p);
		// A wrong password yields null; the right one returns the set folder under dl, named after
		// the top folder.
		assertNull(StampFileManager.unzipTo(enc.getPath(), null, pkg, "pw2", true));
		assertEquals(new File(root, "dl/e").getPath(), StampFileManager.unzipTo(enc.getPath(), null, pkg, "pw1", true));
		// getDLCategory reads category.txt of the unpacked folder.
		assertEquals("E", StampFileManager.getDLCategory(new File(root, "dl/e").getPath()));
	}

	@Test
	public void categoryNamesDropBomAndDigitsAndNumbersCountDownForNewAndMovedSets() throws Exception {
		MarketActivity m = build(MarketActivity.class, null);
		// The byte-order mark and leading digits are stripped from category.txt's line, so this
		// category is stored as アルファ and 034Beta becomes Beta.
		register(download(m, "a.lpz", set("a", "\uFEFF12アルファ")));
		register(download(m, "b.lpz", set("b", "034Beta")));
		// Worked numbers: a is registered first and takes DL, b next takes DL-1; each has four
		// rows, the folder and three files.
		assertEquals(DL + " アルファ 4," + (DL - 1) + " Beta 4", categories());
		register(download(m, "b.lpz", set("b", "034Beta"))); // newest already: keeps its number
		assertEquals(DL + " アルファ 4," + (DL - 1) + " Beta 4", categories());
		register(download(m, "a.lpz", set("a", "\uFEFF12アルファ"))); // moves to the top
		// a moves to DL-2 below b, which keeps DL-1; a's old rows are replaced, so both counts
		// stay 4.
		assertEquals((DL - 1) + " Beta 4," + (DL - 2) + " アルファ 4", categories());
		SelectCategoryActivity list = downloadList(build(SelectEditorActivity.class, null)); // newest first
		assertEquals("アルファ,Beta", rowText(list, 0) + "," + rowText(list, 1));
	}

	// ---- the system's part: the page's link, the download and its broadcast ----

	private static void offer(MarketActivity m, String url) {
		WebView web = m.findViewById(R.id.webView1);
		// Calls the client's link handler directly, as a tapped page link would; the app decides
		// there whether to start a DownloadManager request.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		idle();
	}

	/** Titles of the downloads the system holds. */
	private String loading() {
		StringBuilder b = new StringBuilder();
		// Titles are appended without a separator, so an empty result means no download is held.
		Cursor c = ctx.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
		while (c.moveToNext()) b.append(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
		return b.toString();
	}

	/** The page offers the set's link; DownloadManager fetches the file and broadcasts. Returns the register question. */
	private AlertDialog download(MarketActivity m, String name, File lpz) {
		offer(m, LINK + name);
		// The request must be the only one held, titled with name, before it completes.
		assertEquals(name, loading());
		return complete(m, lpz);
	}

	/** The system fetched the file of the running download and broadcasts that it is complete. */
	private AlertDialog complete(MarketActivity m, File lpz) {
		DownloadManager dm = ctx.getSystemService(DownloadManager.class);
		Cursor c = dm.query(new DownloadManager.Query());
		// Takes the first held download; with none, the column read fails, so a download must be
		// running.
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
		// Marks the shadow request finished so the app's status query sees success.
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Points the provider at the zip before the broadcast, so the app's read of the finished
		// download gets this file.
		Downloads.served = lpz;
		ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The app must answer the broadcast with the register question; any other latest dialog
		// fails here.
		assertEquals(m.getString(R.string.msg_download_entry), shadowOf(ask).getMessage());
		return ask;
	}

	/** OK on the register question, then waits for the "registering" progress to close. */
	private static void register(AlertDialog ask) {
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Registering shows a progress dialog; the loop waits until that latest dialog closes.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** A set as the market packs it: one top folder, category.txt, one size folder. */
	private File set(String top, String category) throws Exception {
		// The top folder entry has null content and is written empty; the three files are copied
		// from assets, and category.txt gets a CRLF line end.
		return zip(top + ".lpz", top + "/", null,
				top + "/category.txt", category + "\r\n",
				top + "/013030/02item/p.png", "11/013030/02item/p01.png",
				top + "/013030/99frame/f.png", "99/013030/99frame/f01.png",
				top + "/013030/00text/t.cxl", "11/013030/00text/t01.cxl");
	}

	/** Entries as (name, content): an asset path is copied, other text is written as UTF-8. */
	private File zip(String name, String... entries) throws Exception {
		File f = new File(ctx.getCacheDir(), name);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			// Entries come in pairs, so the array needs an even length; an odd count fails on
			// entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				String v = entries[i + 1];
				// Content of two digits and a slash, such as 11/013030/02item/p01.png, is taken as
				// an asset path.
				if (v != null && v.matches("\\d\\d/.*")) {
					try (InputStream in = ctx.getAssets().open(v)) {
						in.transferTo(z);
					}
				} else if (v != null) {
					z.write(v.getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return f;
	}

	// ---- the app's screens and DB ----

	private String rows(int type) {
		// Strips root plus a slash from each path so rows compare relative paths, joined in _id
		// order.
		return query("select group_concat(r, ',') from (select dattype || ' ' || siztype || ' ' || categname || ' ' || replace(fpath, ?, '') r"
				+ " from contents where type = ? order by _id)", root.getPath() + "/", Integer.toString(type));
	}

	private String categories() {
		// Keeps rows whose type exceeds 255, which includes DL and its lower neighbours; each
		// group yields type, name and row count, highest type first.
		return query("select group_concat(r, ',') from (select type || ' ' || categname || ' ' || count(*) r from contents"
				+ " where type > 255 group by type order by type desc)");
	}

	private String query(String sql, String... args) {
		// Opens the app's database file read-only on each call and closes it in finally, so no
		// handle outlives the query.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(StampContentsDB.getDBFilePath(ctx), null, SQLiteDatabase.OPEN_READONLY);
		try {
			String s = DatabaseUtils.stringForQuery(db, sql, args);
			// stringForQuery gives null when group_concat finds no rows, which becomes an empty
			// string.
			return s == null ? "" : s;
		} finally {
			db.close();
		}
	}

	/** Editor menu → "download" → the category list of downloaded sets. */
	private static SelectCategoryActivity downloadList(SelectEditorActivity menu) {
		// Row 1 of the editor menu is the downloaded-sets entry.
		clickRow(menu, 1);
		return build(SelectCategoryActivity.class, next(menu, SelectCategoryActivity.class));
	}

	private static String rowText(Activity a, int pos) {
		ListView lv = list(a);
		// Asks the adapter for a fresh row view, so rows not laid out on screen can be read as
		// well.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.text_ItemName)).getText().toString();
	}

	/** The picture grid's cell that shows the file ending in end. */
	private static View cell(Activity g, String end) {
		// Each cell's tag is the StampItemData it shows; the first whose path ends with end is
		// returned.
		for (ImageView v : cells(g))
			if (((StampItemData) v.getTag()).getFilePath().endsWith(end)) return v;
		throw new AssertionError(end + " not shown");
	}
}
