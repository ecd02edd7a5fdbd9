package jp.co.dradania.vp.stcad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Job 4 and 7 of screens.md §5: free design on a chosen stamp size, saved and reopened, and the editor's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeDesignTest {
	private Context ctx;

	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 4096, 4096);
		ctx = RuntimeEnvironment.getApplication();
		StampMainActivity.initEnviroment(ctx); // first-run set-up: fonts and the DB of bundled content
	}

	@Test
	public void pictureFrameTextAndDrawingSavedAsLxcAndReopened() throws Exception {
		SelectEditorActivity menu = build(SelectEditorActivity.class, null);
		clickRow(menu, 3); // "free"
		SelectMediaSizeActivity sizes = build(SelectMediaSizeActivity.class, next(menu, SelectMediaSizeActivity.class));
		tap(sizes.findViewById(R.id.rel_lay_sz_30x30));
		Intent toEditor = next(sizes, MakeFreeActivity.class);
		assertEquals(SelectMediaSizeActivity.MEDIA_SIZ_30X30, toEditor.getIntExtra("MediaType", -1));
		MakeFreeActivity free = build(MakeFreeActivity.class, toEditor);
		MakeFreeEditView ed = editor(free);

		// a picture: picker categories → picture grid → back up to the editor
		tap(free.findViewById(R.id.image_add_pic));
		Intent toCat = next(free, SelectCategoryActivity.class);
		assertEquals(2, toCat.getByteExtra("CategoryMode", (byte) 0));
		SelectCategoryActivity cat = build(SelectCategoryActivity.class, toCat);
		clickRow(cat, 1); // first bundled category (row 0 is "saved pictures")
		Intent toGrid = next(cat, SelectImageItemActivity.class);
		assertEquals(68, toGrid.getByteExtra("ImageType", (byte) 0));
		SelectImageItemActivity grid = build(SelectImageItemActivity.class, toGrid);
		tapFirstCell(grid);
		deliver(cat, toGrid, grid);
		until(cat::isFinishing);
		deliver(free, toCat, cat);
		until(() -> ed.getItems() != null);
		// drag it to the right and down
		RectF pic = ed.getItems()[0].getRectOnDisp();
		drag(ed, pic.centerX(), pic.centerY(), pic.centerX() + 30, pic.centerY() + 20);

		// a frame of this size
		free.findViewById(R.id.rel_lay_pm1_hankofu).performClick();
		tap(free.findViewById(R.id.image_add_pic));
		Intent toFrames = next(free, SelectImageItemActivity.class);
		assertEquals(80, toFrames.getByteExtra("ImageType", (byte) 0));
		assertEquals(SelectMediaSizeActivity.MEDIA_SIZ_30X30, toFrames.getIntExtra("ImageCategory", -1));
		SelectImageItemActivity frames = build(SelectImageItemActivity.class, toFrames);
		tapFirstCell(frames);
		deliver(free, toFrames, frames);
		until(() -> ed.getFrameItem() != null);

		// a text
		free.findViewById(R.id.rel_lay_pm1_fuchi).performClick();
		tap(free.findViewById(R.id.image_tx_input));
		Intent toInput = next(free, InputTextActivity.class);
		InputTextActivity input = build(InputTextActivity.class, toInput);
		((EditText) input.findViewById(R.id.inp_text)).setText("ABC");
		tap(input.findViewById(R.id.hd_right_img));
		deliver(free, toInput, input);
		assertEquals(2, ed.getItems().length);
		assertEquals("ABC", ed.getItems()[1].getText().getText());

		// a stroke with the black pen
		free.findViewById(R.id.rel_lay_pm1_tegaki).performClick();
		View hand = ((ViewGroup) free.findViewById(R.id.frm_lay_center)).getChildAt(1);
		stroke(free, ed);
		assertTrue(dark(ed.getHandImage()) > 0);

		// decide → confirm → save
		tap(free.findViewById(R.id.rel_lay_pm1_kettei));
		Intent toSave = next(free, ConfirmSaveActivity.class);
		ConfirmSaveActivity save = build(ConfirmSaveActivity.class, toSave);
		tap(save.findViewById(R.id.ft_center_img));
		until(save::isFinishing); // the save runs on a worker thread
		Intent toFinish = next(save, FinishStampActivity.class);
		deliver(free, toSave, save);
		assertTrue(free.isFinishing());
		deliver(sizes, toEditor, free);
		assertTrue(sizes.isFinishing());

		String lxc = ((StampItemData) toFinish.getSerializableExtra("ViewContents")).getPrintImagePath();
		assertTrue(lxc, lxc.matches(".*/usrx/\\d{14}\\.lxc"));
		StampFileManager.XmlItem[] layers = StampFileManager.loadXMLContent(null, null, lxc);
		assertEquals(5, layers.length); // picture, text, frame, hand, then the size record
		MakeFreeEditView.ItemInfo[] items = ed.getItems();
		assertEquals("1" + box(items[0]) + ",0" + box(items[1]) + ",2 0 0 240 240,3 0 0 240 240",
				kind(layers[0]) + box(layers[0]) + "," + kind(layers[1]) + box(layers[1]) + ","
						+ kind(layers[2]) + box(layers[2]) + "," + kind(layers[3]) + box(layers[3]));
		assertEquals("ABC", layers[1].mTxt.getText());
		int drawn = dark(layers[3].mBmp);
		assertEquals(dark(ed.getHandImage()), drawn);
		assertTrue(new java.io.File(StampFileManager.createThumbnailPath(lxc, false)).exists());

		// reopened from the saved list: the same layers in the same places
		menu = build(SelectEditorActivity.class, null);
		clickRow(menu, 4); // "saved"
		SelectImageItemActivity saved = build(SelectImageItemActivity.class, next(menu, SelectImageItemActivity.class));
		tapFirstCell(saved);
		Intent reopen = next(saved, MakeFreeActivity.class);
		assertEquals(lxc, ((StampItemData) reopen.getSerializableExtra("ViewContents")).getFilePath());
		MakeFreeEditView again = editor(build(MakeFreeActivity.class, reopen));
		items = again.getItems();
		assertEquals(2, items.length);
		assertEquals(box(layers[0]) + box(layers[1]) + "ABC", box(items[0]) + box(items[1]) + items[1].getText().getText());
		assertEquals(" 0 0 240 240", box(again.getFrameItem()));
		assertEquals(drawn, dark(again.getHandImage()));
	}

	// ---- the app's screens, driven as the system would ----

	private static <T extends Activity> T build(Class<T> cls, Intent in) {
		return Robolectric.buildActivity(cls, in).setup().get();
	}

	private static Intent next(Activity a, Class<?> cls) {
		Intent in = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started by " + a.getLocalClassName(), in);
		assertEquals(cls.getName(), in.getComponent().getClassName());
		return in;
	}

	private static void deliver(Activity caller, Intent started, Activity callee) {
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	private static void clickRow(Activity a, int pos) {
		ListView lv = (ListView) ((ViewGroup) a.findViewById(R.id.li_lay_list)).getChildAt(0);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	private static void touch(View v, int act, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0));
	}

	private static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
		idle();
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 4; i++)
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	/** A horizontal stroke through the middle of the face, given to the centre panel the way a finger would. */
	private static void stroke(MakeFreeActivity a, MakeFreeEditView ed) {
		float zm = ed.getZoom(), y = ed.getOffsetY() + 120 * zm;
		drag(a.findViewById(R.id.frm_lay_center), ed.getOffsetX() + 40 * zm, y, ed.getOffsetX() + 200 * zm, y);
	}

	private static MakeFreeEditView editor(Activity a) {
		ViewGroup c = a.findViewById(R.id.frm_lay_center);
		until(() -> c.getChildCount() == 3);
		return (MakeFreeEditView) c.getChildAt(0);
	}

	private static void tapFirstCell(SelectImageItemActivity g) {
		idle();
		until(() -> g.findViewById(R.id.inc_proc).getVisibility() == View.GONE);
		ViewGroup t = g.findViewById(R.id.tbl_lay_thumbnail);
		View cell = null;
		for (int r = 0; cell == null; r++)
			for (int c = 0; cell == null && c < ((ViewGroup) t.getChildAt(r)).getChildCount(); c++)
				if (((ViewGroup) t.getChildAt(r)).getChildAt(c).getTag() instanceof StampItemData) cell = ((ViewGroup) t.getChildAt(r)).getChildAt(c);
		View first = cell;
		until(() -> {
			tap(first);
			return g.isFinishing();
		});
	}

	/** " left top width height" as a layer stores them (whole pixels). */
	private static String box(RectF r) {
		return " " + (int) r.left + " " + (int) r.top + " " + (int) r.width() + " " + (int) r.height();
	}

	private static int kind(StampFileManager.XmlItem x) {
		return x.mItemType;
	}

	private static int dark(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.alpha(b.getPixel(x, y)) > 128 && Color.red(b.getPixel(x, y)) < 128) n++;
		return n;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier ok) {
		for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("screen did not settle", ok.getAsBoolean());
	}
}
