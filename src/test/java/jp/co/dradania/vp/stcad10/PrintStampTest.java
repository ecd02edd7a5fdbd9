package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;

import jp.co.dradania.vp.gy18xlib.ServerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandInPrinter;

/** Printing a stamp on the stand-in printer (stubs/StandInPrinter.java). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintStampTest {
	private StandInPrinter printer;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed to the printer and print() reads the port back with getPort(), so tests
		// never hard-code it.
		printer = new StandInPrinter(0).start();
		printer.printMs = 300;
	}

	@After
	public void tearDown() {
		// Stopping here lets the next test start its own printer with clean state.
		printer.stop();
	}

	@Test
	public void clothStampFromFinishScreenPrintsMirrored() throws Exception {
		device();
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.set_key02), true).commit();
		// what ConfirmImageActivity hands on: a bundled 15x15 picture, moved left in its range and saved
		String pict = "14/001515/02item/p01.png";
		Bitmap clip = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(clip);
		c.drawColor(Color.WHITE);
		// Drawing at x −40 shifts the picture left inside a white 120x120 clip, so the stamp is
		// not symmetric left to right and the mirror check below can tell orientations apart.
		c.drawBitmap(BitmapFactory.decodeStream(ctx.getAssets().open(pict)), -40, 0, null);
		StampItemData content = new StampItemData(pict, 3);	// bundled category 3 (folder 14)
		content.setContentType(StampItemData.IMG_CONTENTS);
		content.setBmpSizeType(0);
		content.setPrintImagePath(StampFileManager.saveEditResultTemp(clip, ctx));
		content.setEndStep(51);
		FinishStampActivity finish = build(FinishStampActivity.class, new Intent().putExtra("ViewContents", content));
		Bitmap built = shown(finish);

		tap(finish.findViewById(R.id.image_print));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();	// cloth
		// Discovery is asynchronous, so the test polls until the list dialog exists before reading
		// it.
		until("printer list", () -> dialog().getListView() != null);
		AlertDialog list = dialog();
		assertEquals(1, list.getListView().getCount());
		ServerInfo found = (ServerInfo)list.getListView().getAdapter().getItem(0);
		assertEquals("standin-printer 127.0.0.1", found.getHostname() + " " + found.getIPAddress());
		shadowOf(list).clickOnItem(0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// print? OK
		Intent in = next(finish, PrintStampActivity.class);

		PrintStampActivity print = build(PrintStampActivity.class, in);
		String success = print.getString(R.string.msg_err_prt_success);
		until("success dialog", () -> dialog() != null && success.equals(shadowOf(dialog()).getMessage()));
		// 120x120 packed per row, light = 1; mirrored for cloth then turned 180°: upside down only
		assertEquals(120 + "x" + 120 + " " + 1800, printer.width + "x" + printer.height + " " + printer.image.length);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 120; x++) {
				// Column x sits in byte 14 − x/8 of its row at bit x%8, so byte order within a row
				// runs backwards. Printed row y is checked against built row 119 − y. For example,
				// x 0, y 0 reads byte 14 bit 0 and must be 1 exactly when built pixel (0, 119) is
				// transparent.
				boolean light = ((printer.image[y * 15 + 14 - x / 8] >> (x % 8)) & 1) == 1;
				assertEquals(x + "," + y, Color.alpha(built.getPixel(x, 119 - y)) < 128, light);
			}
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog();
		assertTrue(print.isFinishing());
	}

	/** Runs a print task for a 15x15 stamp (media 1) on this thread; onPrint runs as printing starts. */
	private int print(Runnable onPrint) {
		// The 120x120 bitmap is left blank because these checks look only at the result code and
		// whether an image arrived.
		Gy18xPrintTask task = new Gy18xPrintTask(new ServerInfo("p", "127.0.0.1", printer.getPort(), 0),
				Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888), (byte)1);
		task.setListener((Gy18xPrintTask.Callback)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Gy18xPrintTask.Callback.class }, (o, m, a) -> {
					if (m.getName().equals("onPrintStarted")) onPrint.run();
					return null;
				}));
		// doInBackground runs synchronously here, so the result and any onPrint side effect are
		// both in place when it returns.
		return task.doInBackground();
	}

	@Test
	public void printerStatesGiveTheirResultCodes() {
		printer.coverOpen = true;
		assertEquals(Gy18xPrintTask.Result.ERROR_COVER_OPEN, print(() -> { }));
		assertNull(printer.image);

		printer.coverOpen = false;
		printer.holder = 4;	// 30x30 holder for a 15x15 stamp: ejected
		assertEquals(Gy18xPrintTask.Result.ERROR_INSERT_MEDIA, print(() -> { }));
		assertEquals(0, printer.holder);
		assertNull(printer.image);

		printer.holder = 1;	// right holder, taken out as printing starts
		// The holder is emptied only once printing has started, so the full 1800-byte image still
		// arrives and the task still reports a missing medium.
		assertEquals(Gy18xPrintTask.Result.ERROR_INSERT_MEDIA, print(() -> printer.holder = 0));
		assertEquals(1800, printer.image.length);
	}
}
