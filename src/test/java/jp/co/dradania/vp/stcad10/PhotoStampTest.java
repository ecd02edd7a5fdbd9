/*
 * Walks one photo stamp through the app's screens from end to end. The path runs from home to the
 * editor list and the camera menu, then a camera run on Robolectric's camera shadow and a gallery
 * pick served by the Gallery provider. From there the photo is cut after a size query, clipped by
 * tracing a loop, retouched, given an effect with hand drawing, saved as an .lxp and reopened from
 * the saved list. A second test starts the effect screen the way an outside app would, with a
 * photo path and a size. jpeg, process, data, stroke and Gallery are shared with PhotoRulesTest.
 */
package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/** A photo stamp from a gallery photo through the app's screens, and from an outside app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStampTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		device();
	}

	@Test
	public void galleryPhotoCutOutAndEffectSavedAsLxpInTheSavedList() throws Exception {
		Activity main = home();
		tap(main.findViewById(R.id.rel_main_makestamp));
		Activity editors = build(SelectEditorActivity.class, next(main, SelectEditorActivity.class));
		clickRow(editors, 2); // "picture"
		CameraMenuActivity menu = build(CameraMenuActivity.class, next(editors, CameraMenuActivity.class));

		// the camera runs on the camera shadow as far as it goes (it hands over no picture), then BACK
		Camera.CameraInfo back = new Camera.CameraInfo();
		// A back-facing camera at index 0, so the camera screen finds one to open.
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		tap(menu.findViewById(R.id.imageCameraMenu));
		TakePhotoActivity cam = build(TakePhotoActivity.class, next(menu, TakePhotoActivity.class));
		CameraView cv = (CameraView) ((ViewGroup) cam.findViewById(android.R.id.content)).getChildAt(0);
		// Each callback registered on the view's fake holder is called by hand as a real surface
		// would call it: first created, then changed to 320x470.
		for (SurfaceHolder.Callback cb : shadowOf(cv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(cv.getHolder());
			cb.surfaceChanged(cv.getHolder(), 0, 320, 470);
		}
		tap(cam.findViewById(R.id.imageTakePhoto));
		// Tapping the take-photo button asks the camera for autofocus; the camera is read from the
		// view's mCamera field.
		assertTrue(shadowOf(cameraOf(cv)).hasRequestedAutoFocus());
		cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// BACK from the camera screen leads to a new camera menu.
		menu = build(CameraMenuActivity.class, next(cam, CameraMenuActivity.class));

		// the gallery: its content row gives the path of a JPEG in column 1
		File jpg = jpeg(640, 480);
		tap(menu.findViewById(R.id.imageAlbumMenu));
		Intent pick = shadowOf(menu).getNextStartedActivity();
		// The album button asks for any image by ACTION_PICK.
		assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The provider is registered on the authority "media", the URI's authority, and its row's
		// _data holds the JPEG's path.
		Robolectric.setupContentProvider(Gallery.class, "media").path = jpg.getPath();
		shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Intent toCut = next(menu, CutRectPhotoActivity.class);
		// The path from the row goes into the cut data unchanged.
		assertEquals(jpg.getPath(), data(toCut).getFilePath());

		// cut: the stamp size asked of the size screen, then decide
		CutRectPhotoActivity cut = build(CutRectPhotoActivity.class, toCut);
		tap(cut.findViewById(R.id.hd_right_img));
		Intent toSize = next(cut, SelectMediaSizeActivity.class);
		SelectMediaSizeActivity size = build(SelectMediaSizeActivity.class, toSize);
		// 30x30 is chosen, and the result is handed back to the cut screen.
		tap(size.findViewById(R.id.rel_lay_sz_30x30));
		deliver(cut, toSize, size);
		draw(cut);
		tap(cut.findViewById(R.id.ft_center_img));
		Intent toClip = next(cut, ClipPhotoActivity.class);
		assertEquals(SelectMediaSizeActivity.MEDIA_SIZ_30X30, data(toClip).getSizetype());

		// clip: trace a closed line round the middle, the engine makes the mask
		ClipPhotoActivity clip = build(ClipPhotoActivity.class, toClip);
		draw(clip);
		ViewGroup frm = clip.findViewById(R.id.frm_lay_center);
		AdjustScaleView pic = (AdjustScaleView) frm.getChildAt(0);
		View pen = frm.getChildAt(1);
		// 41 points 10 degrees apart: i = 36 is back at the start and points 37 to 40 run past it,
		// so the line crosses itself and the outline is closed. The circle has radius 150 around
		// (240, 240) in picture pixels and is mapped to the view with the picture's zoom and
		// offset.
		for (int i = 0; i <= 40; i++) {
			double a = Math.PI * 2 * i / 36;
			float x = (float) (240 + 150 * Math.cos(a)) * pic.getZoom() + pic.getOffsetX();
			float y = (float) (240 + 150 * Math.sin(a)) * pic.getZoom() + pic.getOffsetY();
			touch(pen, i == 0 ? MotionEvent.ACTION_DOWN : i == 40 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y);
		}
		tap(clip.findViewById(R.id.ft_center_img));
		process(clip, next(clip, ProcessImageActivity.class));
		Intent toRetouch = next(clip, RetouchPhotoActivity.class);
		byte[] mask = data(toRetouch).getClipMaskData();
		// The mask is 480 wide with one byte per pixel: the centre (240, 240), inside the loop,
		// reads -1 (the byte 0xFF), and the corner (0, 0) reads 0.
		assertEquals("-1 0", mask[240 * 480 + 240] + " " + mask[0]);

		// retouch: decide as it is
		RetouchPhotoActivity re = build(RetouchPhotoActivity.class, toRetouch);
		tap(re.findViewById(R.id.ft_center_img));
		until(re::isFinishing);
		Intent toEffects = next(re, SelectEffectTypeActivity.class);
		// The clip result reaches the effect screen as 1.
		assertEquals(1, data(toEffects).getClipResult());

		String lxp = effectAndSave(build(SelectEffectTypeActivity.class, toEffects), 0x10);
		Bitmap st = BitmapFactory.decodeFile(lxp);
		// A 30x30 stamp is saved at 240x240.
		assertEquals("240x240", st.getWidth() + "x" + st.getHeight());
		assertEquals(0, Color.alpha(st.getPixel(2, 2)));				// cut away
		assertEquals(0xFF, Color.alpha(st.getPixel(120, 120)));		// kept
		assertEquals(Color.WHITE, st.getPixel(150, 100));			// green is light: white
		assertEquals(Color.BLACK, st.getPixel(150, 75));			// the hand-drawn line on it

		// the saved list's photo tab shows it and reopens it
		editors = build(SelectEditorActivity.class, null);
		// Row 4 leads to SelectImageItemActivity, the saved list.
		clickRow(editors, 4);
		SelectImageItemActivity saved = build(SelectImageItemActivity.class, next(editors, SelectImageItemActivity.class));
		saved.findViewById(R.id.toggleButton2).performClick();
		ready(saved);
		// Once the list is ready, the first cell's tag holds the file just saved.
		assertEquals(lxp, ((StampItemData) cells(saved).get(0).getTag()).getFilePath());
		tapFirstCell(saved);
		// Tapping that cell opens MakeFreeActivity with the same file as ViewContents.
		assertEquals(lxp, ((StampItemData) next(saved, MakeFreeActivity.class).getSerializableExtra("ViewContents")).getFilePath());
	}

	@Test
	public void outsideAppStartsTheEffectsWithAPhotoPathAndASize() throws Exception {
		// A 300x400 photo, taller than it is wide.
		File jpg = jpeg(300, 400);
		Intent in = new Intent().setClassName(ctx, SelectEffectTypeActivity.class.getName())
				.putExtra("Collon_Image", jpg.getPath()).putExtra("Collon_Stamp", SelectMediaSizeActivity.MEDIA_SIZ_60X30);
		SelectEffectTypeActivity sel = build(SelectEffectTypeActivity.class, in);
		until(() -> sel.findViewById(R.id.include2).getVisibility() != View.VISIBLE); // first-run set-up, then the fitted photo
		Bitmap ph = StampFileManager.loadRectPhotoTemporary(ctx);
		// The photo is fitted to the 60x30 medium at 480x240. Its 400 height scaled by 0.6 gives
		// 240, and its width becomes 180, placed from x 150 to 330. So x 10 lies in the white
		// margin, and (200, 60) falls in the top-left quarter, which is red.
		assertEquals("480x240", ph.getWidth() + "x" + ph.getHeight());
		assertEquals(Color.WHITE, ph.getPixel(10, 120));			// a tall photo fitted in the middle
		assertTrue(Color.red(ph.getPixel(200, 60)) > 200);
		String lxp = effectAndSave(sel, 0x40);
		Bitmap st = BitmapFactory.decodeFile(lxp);
		assertEquals("480x240", st.getWidth() + "x" + st.getHeight());

		// a photo that cannot be read: the screen closes
		SelectEffectTypeActivity bad = build(SelectEffectTypeActivity.class, new Intent(in).putExtra("Collon_Image", jpg.getPath() + ".x"));
		until(bad::isFinishing);
		// BACK goes back to the caller
		SelectEffectTypeActivity again = build(SelectEffectTypeActivity.class, in);
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		// No screen is started: the activity just closes and returns to the caller.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	/** Effect screen → each change processed → decide → confirm → save; returns the saved file. */
	private String effectAndSave(SelectEffectTypeActivity sel, int type) throws Exception {
		ViewGroup tbl = sel.findViewById(R.id.tbl_lay_media);
		// Thumbnails carry their effect type as an Integer tag, so findViewWithTag(type) picks the
		// one for that type.
		View thumb = tbl.findViewWithTag(type);
		tap(thumb);
		Intent toEffect = next(sel, EffectPhotoActivity.class);
		assertEquals(type, data(toEffect).getEffectType());
		EffectPhotoActivity ef = build(EffectPhotoActivity.class, toEffect);
		// The effect screen's first processing is run and handed back before the hand drawing
		// starts.
		process(ef, next(ef, ProcessImageActivity.class));
		ef.findViewById(R.id.rel_lay_pm1_tegaki).performClick();	// hand drawing, the black pen
		draw(ef);
		ViewGroup frm = ef.findViewById(R.id.frm_lay_center);
		// A line in picture pixels; the first test finds it black at (150, 75) in the 240x240
		// stamp.
		stroke(frm.getChildAt(1), (AdjustScaleView) frm.getChildAt(0), 135, 75, 165, 75);
		tap(ef.findViewById(R.id.rel_lay_pm1_kettei));
		Intent toProc = next(ef, ProcessImageActivity.class);
		// After deciding with hand drawing, the high half of the effect type reads 0x10000.
		assertEquals(0x10000, data(toProc).getEffectType() & 0xffff0000);
		process(ef, toProc);
		// The Intent from confirmSave carries the StampItemData as ViewContents, and
		// FinishStampActivity is built from it.
		Intent toFinish = confirmSave(ef);
		String lxp = ((StampItemData) toFinish.getSerializableExtra("ViewContents")).getPrintImagePath();
		// The file is saved in a usrp folder under a fourteen-digit name with the .lxp suffix; the
		// path itself is the failure message.
		assertTrue(lxp, lxp.matches(".*/usrp/\\d{14}\\.lxp"));
		build(FinishStampActivity.class, toFinish);					// the last screen opens on it
		return lxp;
	}

	/** The device's media store: a row of the picked picture, its file path in column 1; its content read from file. */
	public static class Gallery extends ContentProvider {
		/**
		 * path is the _data column that query returns, and file is what openFile opens, so the
		 * row's path can be unreadable while the content still reads.
		 */
		String path, file;
		@Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			// Opens the same file for any URI, read only.
			return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Returns one row for any query, _id 7 and path, whatever the URI or selection.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
			c.addRow(new Object[] { 7, path });
			return c;
		}
		/**
		 * Only reading is served: the type is JPEG for every URI, and insert, delete and update
		 * change nothing.
		 */
		@Override public String getType(Uri u) { return "image/jpeg"; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static Camera cameraOf(CameraView cv) throws Exception {
		// mCamera is a private field of CameraView, so it is read by reflection.
		java.lang.reflect.Field f = CameraView.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(cv);
	}

	/** A JPEG with four coloured quarters: red, green / blue, yellow. */
	static File jpeg(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		int[] col = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int i = 0; i < 4; i++) {
			p.setColor(col[i]);
			// Quarter i sits at column i % 2 and row i / 2, so red is top left, green top right,
			// blue bottom left and yellow bottom right. For 640x480, blue fills x 0 to 320 and y
			// 240 to 480.
			c.drawRect(i % 2 * w / 2, i / 2 * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2, p);
		}
		// The file is named by width only, so two calls with the same width write over one file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + w + ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality 95 keeps each quarter's colour close to its own, so the per-channel checks
			// against 128 hold.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	/** ProcessImageActivity run as started, its result given back to the caller. */
	static void process(Activity caller, Intent in) {
		// Waits until the processing screen finishes, then hands its result back to the caller
		// under the same Intent.
		Activity p = build(ProcessImageActivity.class, in);
		until(p::isFinishing);
		deliver(caller, in, p);
	}

	static PhotoEditData data(Intent in) {
		// The screens here pass their edit state under the "PhotoEditData" key.
		return (PhotoEditData) in.getSerializableExtra("PhotoEditData");
	}

	/** A pen stroke from (x0,y0) to (x1,y1) in the picture's pixels. */
	static void stroke(View pen, AdjustScaleView pic, float x0, float y0, float x1, float y1) {
		// 33 evenly spaced points, with DOWN at the first and UP at the last; picture pixels
		// become view coordinates through the picture's zoom and offset.
		for (int i = 0; i <= 32; i++) {
			float x = (x0 + (x1 - x0) * i / 32) * pic.getZoom() + pic.getOffsetX(), y = (y0 + (y1 - y0) * i / 32) * pic.getZoom() + pic.getOffsetY();
			touch(pen, i == 0 ? MotionEvent.ACTION_DOWN : i == 32 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y);
		}
	}
}
