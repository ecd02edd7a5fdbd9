/*
 * Checks the rules under the photo stamp screens, run by Robolectric with native graphics. It
 * covers where the cut rectangle lands in the photo's own pixels for each turn, how the size query
 * reshapes frame and cut, how the retouch pens change the mask, how an open outline fails, and
 * each effect's default parameters and ranges. Each test builds a screen from an Intent with a
 * PhotoEditData extra, drives its views, then reads the PhotoEditData carried by the next Intent.
 * Photos come from PhotoStampTest.jpeg, and ProcessImageActivity runs through
 * PhotoStampTest.process, as in the flow test.
 */
package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.PhotoStampTest.data;
import static jp.co.dradania.vp.stcad10.PhotoStampTest.process;
import static jp.co.dradania.vp.stcad10.PhotoStampTest.stroke;
import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the photo stamp job rests on: the cut rectangle, the size query, retouching the mask, the effect parameters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRulesTest {
	/**
	 * The application context, used for resources, the package name and the temporary photo files
	 * that StampFileManager reads and writes.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		device();
	}

	@Test
	public void cutRectIsTakenInThePhotosPixelsForEachRotation() throws Exception {
		// A 640x480 JPEG with red and green quarters on top and blue and yellow below; the turn
		// loop and the size query both cut this same file.
		String path = PhotoStampTest.jpeg(640, 480).getPath();
		float frame = 0.65f * ctx.getResources().getDisplayMetrics().widthPixels; // the square frame on screen
		// quarters clockwise from top left: red, green, yellow, blue; each quarter turn moves them one place on
		for (int turn = 0; turn < 5; turn++) {
			// A fresh PhotoEditData on each pass, so no turn or zoom carries over from the
			// previous one.
			PhotoEditData d = new PhotoEditData(true);
			d.setFilePath(path);
			d.setZoom(turn < 4 ? 1 : 0.5f);		// 1: the file's region decoded; 0.5: the whole file sampled
			d.setOrientation((byte) (turn < 4 ? 0 : 1));	// 4: a photo taken sideways (EXIF) with no turn pressed
			CutRectPhotoActivity cut = build(CutRectPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
			for (int i = 0; i < turn % 4; i++) tap(cut.findViewById(R.id.ft_right_img));	// a quarter turn left each
			draw(cut);
			tap(cut.findViewById(R.id.ft_center_img));
			Intent toClip = next(cut, ClipPhotoActivity.class);
			int o = data(toClip).getOrientation();
			// Each tap takes one from the turn, modulo 4: turn 1 gives 3, turn 2 gives 2 and turn
			// 3 gives 1; the fifth pass keeps the EXIF value 1.
			assertEquals(turn < 4 ? (4 - turn) % 4 : 1, o);
			// An odd turn swaps the sides, so the turned photo is 480x640. The frame is in screen
			// pixels, and dividing by the zoom gives photo pixels, so at zoom 0.5 the cut's side
			// is twice the frame's.
			int w = o % 2 == 0 ? 640 : 480, h = o % 2 == 0 ? 480 : 640, side = Math.round(frame / data(toClip).getZoom());
			// The cut is the frame's square centred on the turned photo, each edge within 2 px.
			assertRect(new Rect(w / 2 - side / 2, h / 2 - side / 2, w / 2 + side / 2, h / 2 + side / 2), data(toClip).getCutRect());
			// The clip view's image is sampled at the middle of each quarter of a 480-pixel
			// square, clockwise from the top left.
			Bitmap clip = ((ClipPhotoView) ((ViewGroup) build(ClipPhotoActivity.class, toClip).findViewById(R.id.frm_lay_center)).getChildAt(0)).getImage();
			// Turning shifts the colour order: o = 1 gives "B" + "RGY" = BRGY, o = 3 gives "GYB" +
			// "R" = GYBR, and o = 0 leaves RGYB.
			assertEquals("RGYB".substring(4 - o) + "RGYB".substring(0, 4 - o),
					"" + hue(clip.getPixel(120, 120)) + hue(clip.getPixel(360, 120)) + hue(clip.getPixel(360, 360)) + hue(clip.getPixel(120, 360)));
		}

		// the size query answers 60x30: the frame and the cut take its 2:1 shape
		PhotoEditData d = new PhotoEditData(true);
		d.setFilePath(path);
		CutRectPhotoActivity cut = build(CutRectPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
		// Tapping the size button disables it until the size screen answers.
		tap(cut.findViewById(R.id.hd_right_img));
		assertEquals(false, cut.findViewById(R.id.hd_right_img).isEnabled());
		Intent toSize = next(cut, SelectMediaSizeActivity.class);
		assertEquals(true, toSize.getBooleanExtra("QueryOfSize", false));
		SelectMediaSizeActivity size = build(SelectMediaSizeActivity.class, toSize);
		tap(size.findViewById(R.id.rel_lay_sz_60x30));
		// The size screen puts the chosen size in its result Intent as TypeOfMedium.
		assertEquals(SelectMediaSizeActivity.MEDIA_SIZ_60X30, shadowOf(size).getResultIntent().getIntExtra("TypeOfMedium", -1));
		// That result is handed back to the cut screen, which enables the size button again.
		deliver(cut, toSize, size);
		assertEquals(true, cut.findViewById(R.id.hd_right_img).isEnabled());
		draw(cut);
		tap(cut.findViewById(R.id.ft_center_img));
		Intent toClip = next(cut, ClipPhotoActivity.class);
		Rect r = data(toClip).getCutRect();
		// A 60x30 stamp gives a cut twice as wide as it is high, so width over height rounds to 2.
		assertEquals(SelectMediaSizeActivity.MEDIA_SIZ_60X30 + " 2", data(toClip).getSizetype() + " " + Math.round(r.width() / (float) r.height()));
		// The cut stays centred on the 640-wide photo, within 2 px.
		assertEquals(320, r.centerX(), 2);
		Bitmap clip = ((ClipPhotoView) ((ViewGroup) build(ClipPhotoActivity.class, toClip).findViewById(R.id.frm_lay_center)).getChildAt(0)).getImage();
		// The clip image keeps the 2:1 shape at 480x240.
		assertEquals("480x240", clip.getWidth() + "x" + clip.getHeight());

		// a file that holds no picture: back to the photo screen
		d.setFilePath(java.io.File.createTempFile("empty", ".jpg").getPath());
		cut = build(CutRectPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
		assertTrue(cut.isFinishing());
		next(cut, TakePhotoActivity.class);
	}

	@Test
	public void aGalleryPickTakesTheExifTurnAndARowWithNoReadablePathIsReadThroughTheContent() throws Exception {
		// The same four-quarter JPEG, tagged below as turned 270 degrees.
		String jpg = PhotoStampTest.jpeg(640, 480).getPath();
		ExifInterface exif = new ExifInterface(jpg);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
		exif.saveAttributes();
		// The provider is registered on the "media" authority, the same one as in the picked
		// content URI. Its path field is the row's _data column, and its file field is what it
		// opens for reading.
		PhotoStampTest.Gallery g = Robolectric.setupContentProvider(PhotoStampTest.Gallery.class, "media");
		g.path = g.file = jpg;
		String sub = StampFileManager.makeEditFilePath(ctx.getPackageName(), "sub_photo.lxp");
		// In the first pass the row's path can be read, so that path is kept and ROTATE_270
		// becomes turn 3. In the second pass the path is gone, so the content is read through the
		// provider and saved as sub_photo.lxp. Here want == sub compares references, which holds
		// because the array holds sub itself.
		for (String want : new String[] { jpg + " 3", sub }) {		// (the copy's turn unchecked: Robolectric's ExifInterface misreads that PNG)
			CameraMenuActivity menu = build(CameraMenuActivity.class, new Intent().putExtra("PhotoEditData", true)); // back from cutting: gallery at once
			Intent pick = shadowOf(menu).getNextStartedActivity();
			shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
			PhotoEditData d = data(next(menu, CutRectPhotoActivity.class));
			assertEquals(want, d.getFilePath() + (want == sub ? "" : " " + d.getOrientation()));
			assertEquals(0.5f, d.getZoom(), 0.01f);		// the photo's long side fitted to the screen's short side
			g.path = "/storage/gone.jpg";					// next: a row whose path cannot be read
		}
		// The copy made in the second pass holds the full 640x480 picture.
		Bitmap b = BitmapFactory.decodeFile(sub);
		assertEquals("640x480", b.getWidth() + "x" + b.getHeight());
	}

	@Test
	public void retouchErasesAndRestoresTheMaskWithTheScaledPen() throws Exception {
		// a 45x45 stamp: working 360x360, its pens scaled as against 15x15
		Bitmap ph = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
		// Saved as the rect photo that the retouch screen loads; its 360 side matches the mask's
		// side.
		ph.eraseColor(Color.GRAY);
		StampFileManager.saveRectPhotoTemporary(ph, ctx);
		// One byte per pixel, row by row: 0xFF keeps the pixel and 0 cuts it.
		byte[] mask = new byte[360 * 360];
		java.util.Arrays.fill(mask, 0, 360 * 180, (byte) 0xFF);	// top half kept, bottom half cut
		PhotoEditData d = new PhotoEditData(false);
		d.setSizeType(SelectMediaSizeActivity.MEDIA_SIZ_45X45);
		d.setClipMaskData(mask);
		RetouchPhotoActivity re = build(RetouchPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
		draw(re);
		ViewGroup frm = re.findViewById(R.id.frm_lay_center);
		ClipPhotoView pic = (ClipPhotoView) frm.getChildAt(0);
		View pen = frm.getChildAt(1);
		stroke(pen, pic, 20, 60, 340, 60);				// the eraser is the tool at first
		re.findViewById(R.id.rel_lay_right).performClick();		// the eraser chosen again
		stroke(pen, pic, 20, 120, 340, 120);
		re.findViewById(R.id.rel_lay_rc).performClick();		// the restore pen
		stroke(pen, pic, 60, 20, 60, 340);
		stroke(pen, pic, 300, 20, 300, 340);
		tap(re.findViewById(R.id.ft_left_img));				// undo takes back the last stroke
		tap(re.findViewById(R.id.ft_center_img));
		// The decide step ends with the screen finishing, so the test waits for that before
		// reading the next Intent.
		until(re::isFinishing);
		Intent toEffects = next(re, SelectEffectTypeActivity.class);
		assertEquals(1, data(toEffects).getClipResult());
		Bitmap m = StampFileManager.loadMaskPhotoTemporary(ctx);
		// Scans column 180 of the saved mask through the kept top half: w counts cut pixels around
		// the first eraser line (y 60), and w2 around the second (y 120).
		int w = 0, w2 = 0;
		for (int y = 0; y < 180; y++) {
			if (Color.alpha(m.getPixel(180, y)) < 0x80) {
				if (y < 90) w++;
				else w2++;
			}
		}
		// 18 * 360 / 480 = 13.5, so any count from 12.5 to 14.5 passes; the pen width scales with
		// the working size.
		assertEquals(18f * 360 / 480, w, 1);		// 18 px as on a 15x15 stamp's 480 px
		// Both eraser strokes have the same width, so choosing the eraser again keeps the same
		// pen.
		assertEquals(w, w2);
		// restored where the restore pen went, the undone stroke left as it was
		assertEquals("ff ff 0 0 ff", a(m, 60, 60) + " " + a(m, 60, 300) + " " + a(m, 300, 60) + " " + a(m, 300, 300) + " " + a(m, 200, 30));
	}

	@Test
	public void anOpenOutlineGivesTheClipErrorAndTheScreenStays() throws Exception {
		PhotoEditData d = new PhotoEditData(true);
		d.setFilePath(PhotoStampTest.jpeg(640, 480).getPath());
		// Only the left, right and bottom of the cut rectangle are set; the clip screen builds its
		// picture from them.
		d.setCutLef(80);
		d.setCutRight(560);
		d.setCutBottom(480);
		ClipPhotoActivity clip = build(ClipPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
		draw(clip);
		ViewGroup frm = clip.findViewById(R.id.frm_lay_center);
		stroke(frm.getChildAt(1), (AdjustScaleView) frm.getChildAt(0), 100, 100, 380, 380);	// a line: nothing enclosed
		View go = clip.findViewById(R.id.ft_center_img);
		tap(go);
		// The engine runs through ProcessImageActivity, and its result comes back to the clip
		// screen.
		process(clip, next(clip, ProcessImageActivity.class));
		// No next screen is started after the failed clip.
		assertEquals(null, shadowOf(clip).getNextStartedActivity());
		assertEquals(ctx.getString(R.string.msg_clip_err), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(true, go.isEnabled());									// to try again
	}

	@Test
	public void effectParametersStartAtTheirDefaultsAndStayInTheirRanges() throws Exception {
		StampMainActivity.initEnviroment(ctx); // fonts for the effect screen's canvas
		// One bitmap serves for both files: it is saved grey as the rect photo, then erased white
		// and saved as the mask, so the effect screen has a photo and a full mask to load.
		Bitmap ph = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
		ph.eraseColor(Color.GRAY);
		StampFileManager.saveRectPhotoTemporary(ph, ctx);
		ph.eraseColor(Color.WHITE);
		StampFileManager.saveMaskPhotoTemporary(ph, ctx);
		// type clip | ThVal ThVal2 ThVal3 edge flag hankofu hankofu2 | panel, bar, its value's place above: lowest, highest
		Object[][] t = {
				{ 0x10, 1, "128 0 0 0 0 0 0", R.id.incm2_stand_chosei, R.id.seekBar_contrast, 0, 0, 255 },
				{ 0x10, 1, "128 0 0 0 0 0 0", R.id.incm2_fuchi1, R.id.seekBar_fuchi_w, 3, 0, 50 },
				{ 0x20, 0, "242 0 0 0 0 0 0", R.id.incm2_line_chosei, R.id.seekBar_line_chu, 0, 192, 254 },
				{ 0x20, 0, "242 0 0 0 0 0 0", R.id.incm2_line_chosei, R.id.seekBar_line_w, 1, 0, 100 },
				{ 0x30, 0, "236 56 112 0 4 0 0", R.id.incm2_comic_chosei, R.id.seekBar_line_chu, 0, 128, 254 },
				{ 0x30, 0, "236 56 112 0 4 0 0", R.id.incm2_comic_chosei, R.id.seekBar_gray_val, 2, 0, 255 },
				{ 0x40, 0, "104 0 0 0 0 0 0", R.id.incm2_stand_chosei, R.id.seekBar_contrast, 0, 64, 128 },
				{ 0x50, 0, "128 0 0 0 0 0 0", 0 },
				{ 0x60, 0, "168 0 0 0 0 0 0", R.id.incm2_stand_chosei, R.id.seekBar_contrast, 0, 0, 255 },
				{ 0x70, 0, "128 0 0 0 0 25 0", R.id.incm2_hankofu, R.id.seekBar_yugami, 5, 0, 100 },
				{ 0x90, 0, "236 56 112 0 4 25 0", R.id.incm2_hankofu, R.id.seekBar_kasure, 6, 0, 100 },
				{ 0xa0, 0, "236 0 255 0 3 0 0", R.id.incm2_pop_chosei, R.id.seekBar_line_chu, 0, 128, 254 },
				{ 0xb0, 0, "236 0 255 0 2 0 0", 0 },
				{ 0xc0, 0, "236 0 255 0 1 0 0", 0 },
				{ 0xd0, 1, "128 0 0 40 16 0 0", R.id.incm2_fuchi2, R.id.seekBar_fuchi_w, 3, 20, 100 },
				{ 0xd0, 0, "128 0 0 0 16 0 0", 0 },
				{ 0xe0, 1, "236 56 112 40 20 0 0", 0 },
				{ 0xf0, 1, "128 0 0 40 16 0 0", 0 },
		};
		// Each row builds the effect screen for its type and clip result, checks all seven values
		// in the first ProcessImageActivity Intent, then slides the given bar to each end.
		// Example: for row 0x20 with seekBar_line_chu, index 0 starts at 242, reads 254 at the
		// right end and 192 at the left.
		for (Object[] c : t) {
			PhotoEditData d = new PhotoEditData(false);
			d.setEffectType((Integer) c[0]);
			d.setClipResult((Integer) c[1]);
			EffectPhotoActivity ef = build(EffectPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
			Intent p = next(ef, ProcessImageActivity.class);
			// The type in hex is the failure message; c[2] is the whole values string.
			assertEquals(Integer.toHexString((Integer) c[0]), c[2], values(data(p)));
			// Rows with 0 name no panel, so only their defaults are checked.
			if ((Integer) c[3] == 0) continue;
			process(ef, p);
			// The bar is looked up inside its panel because panels reuse bar ids; seekBar_line_chu
			// sits in three of them.
			SeekBar sb = ef.findViewById((Integer) c[3]).findViewById((Integer) c[4]);
			for (int end = 1; end >= 0; end--) {						// slid right to its end, then left to its end
				slide(sb, end == 1);
				p = next(ef, ProcessImageActivity.class);
				// end 1 reads c[7], the highest value, and end 0 reads c[6], the lowest; c[5]
				// picks the field out of values.
				assertEquals(Integer.toHexString((Integer) c[0]), "" + c[6 + end], values(data(p)).split(" ")[(Integer) c[5]]);
				// Each slide's processing is handed back before the next slide starts.
				process(ef, p);
			}
		}

		// comic: black level kept at or below the gray level, whichever bar moves
		PhotoEditData d = new PhotoEditData(false);
		d.setEffectType(0x30);
		EffectPhotoActivity ef = build(EffectPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
		process(ef, next(ef, ProcessImageActivity.class));
		View comic = ef.findViewById(R.id.incm2_comic_chosei);
		SeekBar black = comic.findViewById(R.id.seekBar_black_val), gray = comic.findViewById(R.id.seekBar_gray_val);
		// Sliding black to its right end drags gray along, so both read 255.
		slide(black, true);
		Intent p = next(ef, ProcessImageActivity.class);
		assertEquals("236 255 255", values(data(p)).substring(0, 11));
		process(ef, p);
		// Sliding gray to its left end drags black down, so both read 0.
		slide(gray, false);
		assertEquals("236 0 0", values(data(next(ef, ProcessImageActivity.class))).substring(0, 7));

		// silhouette: a tone pattern, then reverse, each processed at once
		d.setEffectType(0x50);
		ef = build(EffectPhotoActivity.class, new Intent().putExtra("PhotoEditData", d));
		process(ef, next(ef, ProcessImageActivity.class));
		View silho = ef.findViewById(R.id.incm2_silho_chosei);
		// The star pattern sets the effect flag to 3.
		silho.findViewById(R.id.image_bal_pt_star).performClick();
		p = next(ef, ProcessImageActivity.class);
		assertEquals(3, data(p).getEffectFlag());
		process(ef, p);
		// Reverse adds 0x100 to the flag, giving 0x103.
		silho.findViewById(R.id.image_ch_han_on).performClick();
		assertEquals(0x103, data(next(ef, ProcessImageActivity.class)).getEffectFlag());
	}

	/** A finger on the bar, let go at its right or left end. */
	private static void slide(SeekBar sb, boolean right) {
		// x at ±10000 lies far beyond either end, so the bar settles at its maximum or minimum;
		// the finger goes down and up at the same point.
		touch(sb, MotionEvent.ACTION_DOWN, right ? 10000 : -10000, 0);
		touch(sb, MotionEvent.ACTION_UP, right ? 10000 : -10000, 0);
	}

	/**
	 * The seven parameters in the table's column order, separated by spaces, so a whole row can be
	 * compared at once.
	 */
	private static String values(PhotoEditData d) {
		return d.getThVal() + " " + d.getThVal2() + " " + d.getThVal3() + " " + d.getEdgeWidth() + " " + d.getEffectFlag() + " "
				+ d.getHankofuVal() + " " + d.getHankofuVal2();
	}

	/**
	 * The alpha in hex: "ff" where the pixel is kept, "0" where it is cut.
	 */
	private static String a(Bitmap b, int x, int y) {
		return Integer.toHexString(Color.alpha(b.getPixel(x, y)));
	}

	/**
	 * JPEG shifts colours a little, so each channel is only tested against 128: red with green is
	 * yellow, then red alone, green, blue; none of them gives '?'.
	 */
	private static char hue(int c) {
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		return r > 128 ? (g > 128 ? 'Y' : 'R') : g > 128 ? 'G' : b > 128 ? 'B' : '?';
	}

	/**
	 * Each edge may be off by 2 px, to absorb rounding of the frame and the zoom; the message
	 * shows both rects.
	 */
	private static void assertRect(Rect want, Rect got) {
		String msg = want.toShortString() + " != " + got.toShortString();
		assertEquals(msg, want.left, got.left, 2);
		assertEquals(msg, want.top, got.top, 2);
		assertEquals(msg, want.right, got.right, 2);
		assertEquals(msg, want.bottom, got.bottom, 2);
	}
}
