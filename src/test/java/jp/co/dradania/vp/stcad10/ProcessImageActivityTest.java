package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The photo engine (libphoto_stamp) through ProcessImageActivity, started with the intent and the static
 * bitmaps ClipPhotoActivity and EffectPhotoActivity give it. Size type 0: working 480x480, stamp 120x120.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessImageActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Runs ProcessImageActivity until its worker posts the result; returns the PhotoEditData sent back. */
	private PhotoEditData process(PhotoEditData d) {
		ProcessImageActivity a = build(ProcessImageActivity.class, new Intent(ctx, ProcessImageActivity.class).putExtra("PhotoEditData", d));
		until("processing did not end", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return (PhotoEditData) shadowOf(a).getResultIntent().getSerializableExtra("PhotoEditData");
	}

	private static PhotoEditData dat(int type, int flag, int th) {
		PhotoEditData d = new PhotoEditData(false);
		d.setEffectType(type);
		d.setEffectFlag(flag);
		d.setThVal(th);
		return d;
	}

	/** The working photo: vertical bands of the given grays, saved where the effect screen loads it from. */
	private void photo(int... grays) {
		Bitmap b = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 480; x++)
			for (int y = 0; y < 480; y++)
				b.setPixel(x, y, 0xFF000000 | grays[x * grays.length / 480] * 0x10101);
		StampFileManager.saveRectPhotoTemporary(b, ctx);
	}

	/** The mask as Retouch saves it (opaque blue disc of radius r kept, transparent cut); r 0: all kept, opaque white. */
	private void mask(int r) {
		Bitmap b = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		if (r == 0) b.eraseColor(Color.WHITE);
		else new Canvas(b).drawCircle(240, 240, r, new Paint() {{ setColor(Color.BLUE); }});
		StampFileManager.saveMaskPhotoTemporary(b, ctx);
	}

	/** One run as EffectPhotoActivity.processImage starts it; returns the stamp as rows of B black, W white, . transparent. */
	private String[] effect(PhotoEditData d) {
		EffectPhotoActivity.mBmProcImage = StampFileManager.loadRectPhotoTemporary(ctx);
		process(d);
		Bitmap s = StampFileManager.loadEditResultTemp(ctx);
		assertEquals(120, s.getWidth());
		assertEquals(120, s.getHeight());
		String[] rows = new String[120];
		for (int y = 0; y < 120; y++) {
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < 120; x++) {
				int c = s.getPixel(x, y);
				sb.append(Color.alpha(c) == 0 ? '.' : c == Color.BLACK ? 'B' : c == Color.WHITE ? 'W' : '?');
			}
			rows[y] = sb.toString();
		}
		return rows;
	}

	/** A pattern tile as drawn on the stamp at (x, y): B where it has ink. */
	private char tile(int id, int x, int y) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		Bitmap t = BitmapFactory.decodeResource(ctx.getResources(), id, o);
		return Color.alpha(t.getPixel(x % t.getWidth(), y % t.getHeight())) >= 0x80 ? 'B' : 'W';
	}

	@Test
	public void cutOutKeepsTheInsideOfAClosedOutline() throws Exception {
		Paint pen = new Paint();
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeWidth(28);
		pen.setColor(Color.argb(128, 255, 0, 0));
		Bitmap pic = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		pic.eraseColor(Color.GRAY);
		Bitmap tgk = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		new Canvas(tgk).drawCircle(240, 240, 150, pen);
		ClipPhotoActivity.mBmProcImage = pic;
		ClipPhotoActivity.mBmClipTegaki = tgk;
		PhotoEditData d = process(dat(0, 0, 128));
		byte[] m = d.getClipMaskData();
		assertEquals(1, d.getClipResult());
		assertEquals(-1, m[240 * 480 + 240]);			// inside kept
		assertEquals(-1, m[240 * 480 + 390]);			// the traced band kept
		assertEquals(0, m[240 * 480 + 420]);			// outside cut
		assertEquals(0, m[0]);
		assertNotNull(StampFileManager.loadRectPhotoTemporary(ctx));

		// an open outline encloses nothing: the clip error, nothing kept
		tgk.eraseColor(0);
		new Canvas(tgk).drawArc(new RectF(90, 90, 390, 390), 0, 300, false, pen);
		ClipPhotoActivity.mBmProcImage = pic;
		ClipPhotoActivity.mBmClipTegaki = tgk;
		d = process(dat(0, 0, 128));
		assertEquals(-1, d.getClipResult());
		for (byte b : d.getClipMaskData()) assertEquals(0, b);
	}

	@Test
	public void standardEffectMakesATwoColourStamp() throws Exception {
		photo(0x20, 0xE0);
		mask(0);
		PhotoEditData d = dat(0x10, 0, 128);
		String[] s = effect(d);
		for (String row : s) assertEquals("B".repeat(60) + "W".repeat(60), row);
		assertEquals(0x12, d.getEffectType());
		File gray = new File(Environment.getExternalStorageDirectory(), "Android/data/" + ctx.getPackageName() + "/edt/gray.bin");
		assertEquals(480 * 480, gray.length());
	}

	@Test
	public void standardKeepsTheMaskThresholdReverseAndFrame() throws Exception {
		photo(100);
		mask(160);
		String[] s = effect(dat(0x10, 0, 128));
		assertTrue(s[60].matches("\\.+B+\\.+"));								// dark inside, cut outside clear
		assertEquals(".".repeat(120), s[0]);
		assertTrue(effect(dat(0x10, 0, 100))[60].matches("\\.+W+\\.+"));		// gray 100 is not below threshold 100
		s = effect(dat(0x10, 0x100, 128));										// reverse: a negative on black
		assertTrue(s[60].matches("B+W+B+"));
		assertEquals("B".repeat(120), s[0]);
		PhotoEditData d = dat(0x10, 0, 64);
		d.setClipResult(1);
		d.setEdgeWidth(40);														// 40 on a 120 px stamp: a 10 px frame
		assertTrue(effect(d)[60].matches("\\.+B{10}W+B{10}\\.+"));
	}

	@Test
	public void comicDrawsEdgesBlackAndMidTonesWithTheToneTile() throws Exception {
		photo(0, 90, 255);
		mask(0);
		PhotoEditData d = dat(0x30, 4, 200);
		d.setThVal2(56);
		d.setThVal3(112);
		String[] s = effect(d);
		// pop: everything short of white takes the tile (dots), lines stay
		PhotoEditData p = dat(0xb0, 2, 200);
		p.setThVal2(0);
		p.setThVal3(255);
		String[] q = effect(p);
		for (int y = 0; y < 120; y++) {
			StringBuilder c = new StringBuilder(), o = new StringBuilder();
			for (int x = 0; x < 120; x++) {
				boolean line = x == 39 || x == 40 || x == 79 || x == 80;
				c.append(line || x < 39 ? 'B' : x < 79 ? tile(R.drawable.patt_50per_15, x, y) : 'W');
				o.append(line ? 'B' : x < 79 ? tile(R.drawable.patt_dot_15, x, y) : 'W');
			}
			assertEquals(c.toString(), s[y]);
			assertEquals(o.toString(), q[y]);
		}
		assertEquals(0x32, d.getEffectType());
	}

	@Test
	public void lineDrawsOnlyTheEdgesAtTheChosenWidth() throws Exception {
		photo(0, 255);
		mask(0);
		PhotoEditData d = dat(0x20, 0, 242);
		d.setThVal2(0);
		assertEquals("W".repeat(59) + "BB" + "W".repeat(59), effect(d)[60]);
		d.setThVal2(100);														// 6 px more on each side
		assertEquals("W".repeat(53) + "B".repeat(14) + "W".repeat(53), effect(d)[60]);
	}

	@Test
	public void silhouetteFillsTheMaskWithTheToneTile() throws Exception {
		photo(128);
		mask(160);
		String[] s = effect(dat(0x50, 1, 128));
		String[] r = effect(dat(0x50, 0x101, 128));							// reverse: the r tile on black
		for (int y = 40; y < 80; y++)
			for (int x = 40; x < 80; x++) {
				assertEquals(tile(R.drawable.patt_border_15, x, y), s[y].charAt(x));
				assertEquals(tile(R.drawable.patt_border_15r, x, y), r[y].charAt(x));
			}
		assertEquals('.', s[0].charAt(0));
		assertEquals('B', r[0].charAt(0));
		PhotoEditData d = dat(0x50, 1, 128);
		d.setClipResult(1);
		d.setEdgeWidth(40);														// a white 1 px gap, then the frame
		assertTrue(effect(d)[60].matches("\\.+B{10}W.+WB{10}\\.+"));
	}

	@Test
	public void realDithersAndGraffitiHatches() throws Exception {
		photo(128);
		mask(0);
		String[] s = effect(dat(0x40, 0, 104));
		String[] g = effect(dat(0x60, 0, 168));
		int[][] bayer = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 120; x++) {
				assertEquals(bayer[y & 3][x & 3] >= 10 ? 'B' : 'W', s[y].charAt(x));
				assertEquals((x + y) % 4 == 0 ? 'B' : 'W', g[y].charAt(x));
			}
	}
}
