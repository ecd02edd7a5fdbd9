package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Editor menu → category → picture grid → confirm → finish, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickStampTest {
	private static final String PICT = "11/013030/02item/p01.png"; // bundled picture, category 0, 30x30 mm
	private static final int DL = 0x0FFFFFFF, SAVED = 0x10000000;
	private Context ctx;

	@Before
	public void setUp() {
		ctx = firstRun();
	}

	@Test
	public void bundledPicturePickedInItsCategoryBecomesTwoColourPrint() {
		SelectEditorActivity menu = build(SelectEditorActivity.class, null);
		clickRow(menu, 0); // "basic"
		Intent toCat = next(menu, SelectCategoryActivity.class);
		SelectCategoryActivity cat = build(SelectCategoryActivity.class, toCat);
		clickRow(cat, 0); // first bundled category (type 0, folder 11)
		Intent toGrid = next(cat, SelectImageItemActivity.class);
		SelectImageItemActivity grid = build(SelectImageItemActivity.class, toGrid);
		tapFirstCell(grid);
		Intent toConfirm = next(grid, ConfirmImageActivity.class);
		assertEquals(PICT, ((StampItemData) toConfirm.getSerializableExtra("SelectItem")).getFilePath());
		deliver(cat, toGrid, grid);
		assertTrue(cat.isFinishing());

		ConfirmImageActivity confirm = build(ConfirmImageActivity.class, toConfirm);
		tap(confirm.findViewById(R.id.ft_center_img)); // "decide with this range"
		FinishStampActivity finish = build(FinishStampActivity.class, next(confirm, FinishStampActivity.class));
		Bitmap print = shown(finish);
		assertEquals(SelectMediaSizeActivity.MEDIA_WIDTH[1], print.getWidth());
		assertEquals(SelectMediaSizeActivity.MEDIA_HEIGHT[1], print.getHeight());
		assertEquals("[0, ff000000]", colours(print).toString()); // transparent and black only
	}

	@Test
	public void eachImageTypeListsItsRowsFromAssetsOrFiles() throws Exception {
		String pict = file("dl/set/001515/02item/d.png", true), frame = file("dl/set/013030/99frame/f.png", true);
		String text = file("dl/set/056030/00text/t.cxl", false), saveText = file("usrx/1.cxl", false);
		String photo1 = file("usrp/1.lxp", true), photo2 = file("usrp/2.lxp", true);
		file("dl/set/056030/00textT/t.tnp", true);
		file("usrxT/1.tnp", true);
		StampContentsDB db = new StampContentsDB(ctx, true);
		Object[][] rows = { { pict, DL, 0, 0 }, { frame, DL, 1, 1 }, { text, DL, 2, 5 },
				{ saveText, SAVED, 2, 1 }, { photo1, SAVED, 0, 1 }, { photo2, SAVED, 0, 1 } };
		for (Object[] r : rows) db.insert(db.newRecord((String) r[0], (Integer) r[1], "c", (Integer) r[2], (Integer) r[3]));
		db.close();
		String bf = "99/013030/99frame/f01.png", bt = "11/013030/00text/t01.cxl";

		// bundled category: pictures and frames left, texts right (thumbnail <folder>T/<name>.lxp), from assets
		check(grid(16, 0), PICT + " 0 2 drawn", bt + " 0 1 drawn");
		// downloaded category: the same split, from files
		check(grid(32, DL), pict + " fffffff 2 drawn," + frame + " fffffff 2 drawn", text + " fffffff 1 drawn");
		// saved: texts left, photos right newest first, from files
		check(grid(48, 0), saveText + " 10000000 1 drawn", photo2 + " 10000000 2 drawn," + photo1 + " 10000000 2 drawn");
		// picture picker for free design: pictures only (no frames, no texts), saved ones newest first
		check(grid(68, 0), PICT + " 0 2 drawn", null);
		check(grid(68, SAVED), photo2 + " 10000000 2 drawn," + photo1 + " 10000000 2 drawn", null);
		// frame picker: the category is the size type; bundled frames left, downloaded frames right
		ActivityController<SelectImageItemActivity> c = Robolectric.buildActivity(SelectImageItemActivity.class, type(80, 1)).setup();
		check(c.get(), bf + " 1 2 drawn", frame + " fffffff 2 drawn");
		// a screen rebuilt while the right tab is chosen still reads downloaded frames from files
		c.get().findViewById(R.id.toggleButton2).performClick();
		ready(c.get());
		c.recreate();
		ready(c.get());
		assertEquals(frame + " fffffff 2 drawn", listed(c.get()));
	}

	@Test
	public void backRoutes() throws Exception {
		SelectCategoryActivity cat = build(SelectCategoryActivity.class, new Intent().putExtra("CategoryMode", (byte) 0));
		back(cat, SelectEditorActivity.class);
		SelectCategoryActivity dl = build(SelectCategoryActivity.class, new Intent().putExtra("CategoryMode", (byte) 1));
		tap(dl.findViewById(R.id.hd_right_img)); // "delete": edit mode, which BACK only leaves
		back(dl, null);
		assertFalse(dl.isFinishing());
		back(dl, SelectEditorActivity.class);
		SelectCategoryActivity pick = build(SelectCategoryActivity.class, new Intent().putExtra("CategoryMode", (byte) 2));
		back(pick, null); // picture picker of the free design: cancels to its caller
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
		// the grid reopened from the confirm screen (flag bit 0) goes back to its category list
		assertEquals(0, back(build(SelectImageItemActivity.class, type(17, 0)), SelectCategoryActivity.class).getByteExtra("CategoryMode", (byte) 9));
		assertEquals(1, back(build(SelectImageItemActivity.class, type(33, DL)), SelectCategoryActivity.class).getByteExtra("CategoryMode", (byte) 9));
		back(build(SelectImageItemActivity.class, type(48, 0)), SelectEditorActivity.class);
		SelectImageItemActivity g = build(SelectImageItemActivity.class, type(16, 0)); // started for result: cancels
		back(g, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());

		Intent in = back(build(ConfirmImageActivity.class, item(PICT, 0)), SelectImageItemActivity.class);
		assertEquals(17, in.getByteExtra("ImageType", (byte) 0));
		assertEquals(0, in.getIntExtra("ImageCategory", -1));
		in = back(build(ConfirmImageActivity.class, item("/x/dl/set/013030/02item/d.png", DL)), SelectImageItemActivity.class);
		assertEquals(33, in.getByteExtra("ImageType", (byte) 0));
		assertEquals(DL, in.getIntExtra("ImageCategory", -1));

		Intent fin = item(PICT, 0);
		((StampItemData) fin.getSerializableExtra("SelectItem")).setPrintImagePath(file("edt/stamp.lxp", true));
		fin.putExtra("ViewContents", fin.getSerializableExtra("SelectItem"));
		in = back(build(FinishStampActivity.class, fin), ConfirmImageActivity.class);
		assertEquals(PICT, ((StampItemData) in.getSerializableExtra("SelectItem")).getFilePath());
		((StampItemData) fin.getSerializableExtra("ViewContents")).setCategory(SAVED);
		FinishStampActivity saved = build(FinishStampActivity.class, fin);
		back(saved, null);
		assertFalse(saved.isFinishing()); // a saved stamp asks "back to home?" instead
		assertEquals(saved.getString(R.string.msg_return_to_home), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void inkPreviewRecoloursDarkPartsInChosenInk() {
		ConfirmImageActivity confirm = build(ConfirmImageActivity.class, item(PICT, 0));
		tap(confirm.findViewById(R.id.hd_right_img));
		File ink = new File(StampFileManager.makeEditFilePath(ctx.getPackageName(), "ink.lxp"));
		assertTrue(ink.exists());
		ActivityController<InkImageActivity> c = Robolectric.buildActivity(InkImageActivity.class, next(confirm, InkImageActivity.class)).setup();
		Bitmap shown = shown(c.get());
		int c1 = ctx.getColor(R.color.ink_color_c1), c2 = ctx.getColor(R.color.ink_color_c2);
		assertEquals(new TreeSet<>(Arrays.asList(hex(c1), hex(Color.WHITE))), colours(shown));
		c.get().findViewById(R.id.imageInkC2).performClick();
		assertEquals(new TreeSet<>(Arrays.asList(hex(c2), hex(Color.WHITE))), colours(shown));
		c.pause().stop().destroy();
		assertFalse(ink.exists()); // the preview file goes with the screen
	}

	// ---- the app's screens, driven as the system would ----

	/** BACK, then what it started: nothing (cls null), or cls with this screen closing. */
	private static Intent back(Activity a, Class<?> cls) {
		Screens.back(a);
		if (cls == null) {
			assertNull(shadowOf(a).getNextStartedActivity());
			return null;
		}
		assertTrue(a.isFinishing());
		return next(a, cls);
	}

	private static Intent item(String path, int cat) {
		StampItemData d = new StampItemData(path, cat);
		d.setContentType(StampItemData.IMG_CONTENTS);
		d.setBmpSizeType(1);
		return new Intent().putExtra("SelectItem", d);
	}

	/** Left tab, then right tab (null: the screen has none to show). */
	private static void check(SelectImageItemActivity g, String left, String right) {
		ready(g);
		assertEquals(left, listed(g));
		if (right != null) {
			g.findViewById(R.id.toggleButton2).performClick();
			ready(g);
			assertEquals(right, listed(g));
		}
	}

	/** "path category content-type drawn|blank" per cell shown. */
	private static String listed(Activity g) {
		List<String> l = new ArrayList<>();
		for (ImageView iv : cells(g)) {
			StampItemData d = (StampItemData) iv.getTag();
			Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
			boolean drawn = false;
			for (int y = 12; y < b.getHeight() - 12; y++)
				for (int x = 12; x < b.getWidth() - 12; x++)
					drawn |= Color.red(b.getPixel(x, y)) < 128;
			l.add(d.getFilePath() + " " + Integer.toHexString(d.getCategory()) + " " + d.getContentType() + (drawn ? " drawn" : " blank"));
		}
		return String.join(",", l);
	}

	private static TreeSet<String> colours(Bitmap b) {
		TreeSet<String> s = new TreeSet<>();
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				s.add(hex(b.getPixel(x, y)));
		return s;
	}

	private static String hex(int c) {
		return Integer.toHexString(c);
	}

	/** A file under the app's external folder; pictures are a copy of the bundled one. */
	private String file(String rel, boolean picture) throws java.io.IOException {
		File f = appFile(rel);
		try (InputStream in = ctx.getAssets().open(PICT); FileOutputStream out = new FileOutputStream(f)) {
			if (picture) in.transferTo(out);
		}
		return f.getPath();
	}
}
