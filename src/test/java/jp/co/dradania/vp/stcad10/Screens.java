package jp.co.dradania.vp.stcad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's screens, driven as the system would: shared by the tests. */
final class Screens {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until ok holds (worker threads post to it); fails with what after 30 s. */
	static void until(String what, BooleanSupplier ok) {
		for (int i = 0; !ok.getAsBoolean(); i++) {
			if (i == 3000) throw new AssertionError(what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	static void until(BooleanSupplier ok) {
		until("screen did not settle", ok);
	}

	static <T extends Activity> T build(Class<T> cls, Intent in) {
		return Robolectric.buildActivity(cls, in).setup().get();
	}

	/** The activity a started last, which must be cls. */
	static Intent next(Activity a, Class<?> cls) {
		idle();
		Intent in = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started by " + a.getLocalClassName(), in);
		assertEquals(cls.getName(), in.getComponent().getClassName());
		return in;
	}

	/** Hands the result of callee, started by caller with started, back to caller. */
	static void deliver(Activity caller, Intent started, Activity callee) {
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	/**
	 * The confirm screen an editor started: "save", then its result back to the editor, which closes.
	 * Returns what starts the finish screen.
	 */
	static Intent confirmSave(Activity editor) {
		Intent toSave = next(editor, ConfirmSaveActivity.class);
		ConfirmSaveActivity save = build(ConfirmSaveActivity.class, toSave);
		tap(save.findViewById(R.id.ft_center_img));
		until(save::isFinishing); // the save runs on a worker thread and ends the screen
		Intent toFinish = next(save, FinishStampActivity.class);
		deliver(editor, toSave, save);
		assertTrue(editor.isFinishing());
		return toFinish;
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static void touch(View v, int act, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0));
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 1, 1);
		touch(v, MotionEvent.ACTION_UP, 1, 1);
		idle();
	}

	static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The list of a list screen (editor menu, categories). */
	static ListView list(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.li_lay_list)).getChildAt(0);
	}

	static void clickRow(Activity a, int pos) {
		ListView lv = list(a);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** What starts the picture grid: its image type and category. */
	static Intent type(int type, int cat) {
		return new Intent().putExtra("ImageType", (byte) type).putExtra("ImageCategory", cat);
	}

	static SelectImageItemActivity grid(int type, int cat) {
		return build(SelectImageItemActivity.class, type(type, cat));
	}

	/** The grid loads on worker threads and takes taps once they are idle. */
	static void ready(Activity g) {
		idle();
		until(() -> g.findViewById(R.id.inc_proc).getVisibility() == View.GONE);
	}

	static List<ImageView> cells(Activity g) {
		List<ImageView> l = new ArrayList<>();
		ViewGroup t = g.findViewById(R.id.tbl_lay_thumbnail);
		for (int r = 0; r < t.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) t.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				if (row.getChildAt(c).getTag() instanceof StampItemData) l.add((ImageView) row.getChildAt(c));
		}
		return l;
	}

	/** Taps the grid's first cell until the grid takes it and closes. */
	static void tapFirstCell(SelectImageItemActivity g) {
		ready(g);
		View first = cells(g).get(0);
		until(() -> {
			tap(first);
			return g.isFinishing();
		});
	}

	/** The stamp a preview screen shows. */
	static Bitmap shown(Activity a) {
		return ((AdjustScaleView) ((ViewGroup) a.findViewById(R.id.frm_lay_center)).getChildAt(0)).mSrc.getBitmap();
	}

	/** Opaque dark pixels. */
	static int dark(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (Color.alpha(b.getPixel(x, y)) > 128 && Color.red(b.getPixel(x, y)) < 128) n++;
		return n;
	}

	/** A frame of the window, as the system draws it (views take their scroll and zoom then). */
	static Bitmap draw(Activity a) {
		idle();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	/** A file under the app's folder on external storage (Android/data/<pkg>/rel), its folder made. */
	static File appFile(String rel) throws IOException {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		File f = new File(StampFileManager.makeEditFilePath(pkg, "../" + rel)).getCanonicalFile();
		f.getParentFile().mkdirs();
		return f;
	}
}
