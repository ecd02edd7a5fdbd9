package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Free design on a chosen stamp size, saved and reopened, and the editor's rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeDesignTest {
	private static final String PICT = "11/013030/02item/p01.png", FRAME = "99/013030/99frame/f01.png";
	private Context ctx;

	@Before
	public void setUp() {
		ctx = firstRun();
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

		// a picture: picker categories → picture grid → back up to the editor; the finger moves a little, as a real tap does
		View addPic = free.findViewById(R.id.image_add_pic);
		touch(addPic, MotionEvent.ACTION_DOWN, 1, 1);
		touch(addPic, MotionEvent.ACTION_MOVE, 2, 2);
		touch(addPic, MotionEvent.ACTION_UP, 2, 2);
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
		text(free, "ABC");
		assertEquals(2, ed.getItems().length);
		assertEquals("ABC", ed.getItems()[1].getText().getText());

		// a stroke with the black pen
		free.findViewById(R.id.rel_lay_pm1_tegaki).performClick();
		stroke(free, ed);
		assertTrue(dark(ed.getHandImage()) > 0);

		// decide → confirm → save
		tap(free.findViewById(R.id.rel_lay_pm1_kettei));
		Intent toFinish = confirmSave(free);
		deliver(sizes, toEditor, free);
		assertTrue(sizes.isFinishing());

		String lxc = ((StampItemData) toFinish.getSerializableExtra("ViewContents")).getPrintImagePath();
		assertTrue(lxc, lxc.matches(".*/usrx/\\d{14}\\.lxc"));
		StampFileManager.XmlItem[] layers = StampFileManager.loadXMLContent(null, null, lxc);
		assertEquals(5, layers.length); // picture, text, frame, hand, then the size record
		MakeFreeEditView.ItemInfo[] items = ed.getItems();
		assertTrue(items[0].left > 0 && items[0].top > 0); // where the drag left it
		assertEquals("1" + box(items[0]) + ",0" + box(items[1]) + ",2 0 0 240 240,3 0 0 240 240",
				kind(layers[0]) + box(layers[0]) + "," + kind(layers[1]) + box(layers[1]) + ","
						+ kind(layers[2]) + box(layers[2]) + "," + kind(layers[3]) + box(layers[3]));
		assertEquals("ABC", layers[1].mTxt.getText());
		int drawn = dark(layers[3].mBmp);
		assertEquals(dark(ed.getHandImage()), drawn);
		assertTrue(new java.io.File(StampFileManager.createThumbnailPath(lxc, false)).exists());
		Bitmap print = shown(build(FinishStampActivity.class, toFinish));
		assertEquals("240x240", print.getWidth() + "x" + print.getHeight());
		assertTrue(dark(print) > drawn);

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

	@Test
	public void undoTakesBackEachKindOfEdit() {
		MakeFreeActivity free = build(MakeFreeActivity.class, new Intent().putExtra("MediaType", 1));
		MakeFreeEditView ed = editor(free);
		View undo = free.findViewById(R.id.image_undo_pic);
		assertFalse(undo.isEnabled());

		// picture: added at the size of its stamp (15x15 → 120 px) in the middle; only the 5 newest edits are kept
		pick(free, R.id.image_add_pic, PICT, 0);
		String added = state(ed);
		assertEquals(" 60 60 120 120 0.0|-|1", added);
		tap(undo);
		assertEquals("|-|0", state(ed));
		pick(free, R.id.image_add_pic, PICT, 0);
		assertEquals(added, state(ed));
		for (int i = 0; i < 6; i++) {
			RectF d = ed.getItems()[0].getRectOnDisp();
			drag(ed, d.centerX(), d.centerY(), d.centerX() + 3, d.centerY());
		}
		assertEquals(5, ed.undo(true));
		for (int i = 0; i < 5; i++) tap(undo);
		assertFalse(undo.isEnabled());
		assertTrue(state(ed), state(ed).endsWith("0.0|-|0")); // the picture stays where the first move left it
		// moved, resized at the bottom-left handle, turned at the top-right handle; undone one by one
		String[] st = { state(ed), null, null, null };
		RectF d = ed.getItems()[0].getRectOnDisp();
		drag(ed, d.centerX(), d.centerY(), d.centerX() - 20, d.centerY() + 10);
		st[1] = state(ed);
		d = ed.getItems()[0].getRectOnDisp();
		drag(ed, d.left, d.bottom, d.left - 20, d.bottom + 20);
		st[2] = state(ed);
		d = ed.getItems()[0].getRectOnDisp();
		drag(ed, d.right, d.top, d.right + d.width(), d.centerY());
		st[3] = state(ed);
		assertTrue(ed.getItems()[0].width() > 125 && ed.getItems()[0].getDegree() > 30);
		for (int i = 3; i > 0; i--) {
			assertFalse(st[i].equals(st[i - 1]));
			tap(undo);
			assertEquals(st[i - 1], state(ed));
		}

		// frame: added, replaced, trashed, each undone
		free.findViewById(R.id.rel_lay_pm1_hankofu).performClick();
		pick(free, R.id.image_add_pic, FRAME, 1);
		String frame = state(ed);
		assertTrue(frame, frame.endsWith("| 0 0 240 240|1"));
		pick(free, R.id.image_add_pic, "99/001515/99frame/f01.png", 0);
		assertTrue(state(ed).endsWith("| 60 60 120 120|2"));
		tap(undo);
		assertEquals(frame, state(ed));
		tap(free.findViewById(R.id.image_te_trash));
		assertTrue(state(ed).endsWith("|-|2"));
		tap(undo);
		assertEquals(frame, state(ed));

		// text: added above the picture; the picture trashed and brought back under it; the text undone
		free.findViewById(R.id.rel_lay_pm1_fuchi).performClick();
		text(free, "AB");
		String both = state(ed);
		assertEquals(2, ed.getItems().length);
		free.findViewById(R.id.rel_lay_pm1_chosei).performClick();
		tap(free.findViewById(R.id.image_te_trash));
		assertEquals(1, ed.getItems().length);
		assertEquals("AB", ed.getItems()[0].getText().getText());
		tap(undo);
		assertEquals(both, state(ed));
		free.findViewById(R.id.rel_lay_pm1_fuchi).performClick();
		tap(free.findViewById(R.id.incm2_text).findViewById(R.id.image_te_undo));
		assertEquals(frame, state(ed));

		// hand drawing: a stroke undone, then "erase all" undone
		free.findViewById(R.id.rel_lay_pm1_tegaki).performClick();
		View handUndo = free.findViewById(R.id.incm2_tegaki).findViewById(R.id.image_te_undo);
		stroke(free, ed);
		assertTrue(dark(ed.getHandImage()) > 0);
		tap(handUndo);
		assertEquals(0, dark(ed.getHandImage()));
		stroke(free, ed);
		int drawn = dark(ed.getHandImage());
		tap(free.findViewById(R.id.incm2_tegaki).findViewById(R.id.image_te_trash));
		assertEquals(0, dark(ed.getHandImage()));
		tap(handUndo); // the stroke is drawn again from its path: the same line, give or take its soft edge
		assertEquals(drawn, dark(ed.getHandImage()), drawn / 50);
		// what is left: the stroke, then the first frame
		tap(handUndo);
		assertEquals(0, dark(ed.getHandImage()));
		tap(handUndo);
		assertTrue(state(ed), state(ed).endsWith("|-|0"));
		assertFalse(handUndo.isEnabled());
	}

	@Test
	public void textFormatChangesAreLoggedOncePerSessionWithinSpacingLimits() {
		MakeFreeActivity free = build(MakeFreeActivity.class, new Intent().putExtra("MediaType", 1));
		MakeFreeEditView ed = editor(free);
		free.findViewById(R.id.rel_lay_pm1_fuchi).performClick();
		text(free, "AB");
		assertEquals("AB black 1 lv1 font0", fmt(ed));
		int n = ed.undo(true);
		// buttons that change nothing log nothing
		format(free, R.id.toggleBlack, R.id.togglePosCC, R.id.button_space_std);
		assertEquals(n, ed.undo(true));
		// each change in its own session is logged once, and undo takes it back
		View undo = free.findViewById(R.id.incm2_text).findViewById(R.id.image_te_undo);
		String[] after = { "AB white 1 lv1 font0", "AB black 0 lv1 font0", "AB black 2 lv1 font0", "AB black 1 lv2 font0", "AB black 1 lv0 font0" };
		int[] ids = { R.id.toggleWhite, R.id.togglePosLT, R.id.togglePosRB, R.id.button_space_pls, R.id.button_space_min };
		for (int i = 0; i < ids.length; i++) {
			format(free, ids[i]);
			assertEquals(after[i], fmt(ed));
			assertEquals(n + 1, ed.undo(true));
			tap(undo);
			assertEquals("AB black 1 lv1 font0", fmt(ed));
		}
		// several changes in one session: one entry, and undo takes back all of them
		format(free, R.id.toggleWhite, R.id.togglePosLT, R.id.button_space_pls);
		assertEquals("AB white 0 lv2 font0", fmt(ed));
		assertEquals(n + 1, ed.undo(true));
		tap(undo);
		assertEquals("AB black 1 lv1 font0", fmt(ed));

		// spacing: 0 to 10 levels; a step past either end changes and logs nothing; "standard" is 1
		int[] up = new int[12], down = new int[12];
		java.util.Arrays.fill(up, R.id.button_space_pls);
		java.util.Arrays.fill(down, R.id.button_space_min);
		format(free, up);
		assertEquals("AB black 1 lv10 font0", fmt(ed));
		format(free, R.id.button_space_pls);
		assertEquals(n + 1, ed.undo(true));
		format(free, down);
		assertEquals("AB black 1 lv0 font0", fmt(ed));
		format(free, R.id.button_space_min);
		assertEquals(n + 2, ed.undo(true));
		format(free, R.id.button_space_std);
		assertEquals("AB black 1 lv1 font0", fmt(ed));
		assertEquals(n + 3, ed.undo(true));
		tap(undo);
		assertEquals("AB black 1 lv0 font0", fmt(ed));
		tap(undo);
		assertEquals("AB black 1 lv10 font0", fmt(ed));
		tap(undo);
		assertEquals("AB black 1 lv1 font0", fmt(ed));

		// font: from the font screen, logged once; the same font again logs nothing
		for (int i = 0; i < 2; i++) {
			tap(free.findViewById(R.id.image_tx_form));
			tap(free.findViewById(R.id.imageFontBt));
			Intent toFont = next(free, SelectFontActivity.class);
			assertEquals("AB", ((StampItemData) toFont.getSerializableExtra("SelectFont")).getDataText().getText());
			SelectFontActivity font = build(SelectFontActivity.class, toFont);
			tap(font.findViewById(R.id.rel_lay_bs_font2));
			deliver(free, toFont, font);
			tap(free.findViewById(R.id.hd_right_img));
			assertEquals("AB black 1 lv1 font1", fmt(ed));
			assertEquals(n + 1, ed.undo(true));
		}
		assertEquals(SelectFontActivity.FONT_NAMES[1], ((TextView) free.findViewById(R.id.textFontName)).getText().toString());

		// a double tap on the text opens it in the input screen: the words change, font and spacing stay; one entry
		format(free, R.id.button_space_pls);
		RectF d = ed.getTouchItem().getRectOnDisp();
		long[] at = { 0, 50, 150, 200 }; // down, up, and down again 100 ms later, up
		for (int i = 0; i < 4; i++)
			ed.dispatchTouchEvent(MotionEvent.obtain(at[i & 2], at[i], i % 2, d.centerX(), d.centerY(), 0));
		Intent toInput = next(free, InputTextActivity.class);
		assertEquals("AB", ((StampItemData) toInput.getSerializableExtra("TextItemInput")).getDataText().getText());
		InputTextActivity input = build(InputTextActivity.class, toInput);
		((EditText) input.findViewById(R.id.inp_text)).setText("XYZ");
		tap(input.findViewById(R.id.hd_right_img));
		deliver(free, toInput, input);
		assertEquals("XYZ black 1 lv2 font1", fmt(ed));
		assertEquals(n + 3, ed.undo(true));
		assertEquals(1, ed.getItems().length);

		// the size handle stretches text freely, each side up to the largest size
		d = ed.getTouchItem().getRectOnDisp();
		drag(ed, d.left, d.bottom, d.left - 4000, d.bottom + 4000);
		assertEquals(" 720 720", box(ed.getItems()[0]).replaceFirst(" \\S+ \\S+", ""));
	}

	@Test
	public void savedPhotoReopensAsPictureAndLeavingFollowsTheChanges() throws Exception {
		Bitmap photo = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLACK);
		String lxp = StampFileManager.savePhotoStamp(photo, ctx.getPackageName(), null);
		StampContentsDB db = new StampContentsDB(ctx, true);
		db.insert(db.newRecord(lxp, 0x10000000, "c", 0, 1));
		db.close();
		SelectImageItemActivity saved = grid(48, 0x10000000);
		saved.findViewById(R.id.toggleButton2).performClick(); // saved photos
		tapFirstCell(saved);
		MakeFreeActivity free = build(MakeFreeActivity.class, next(saved, MakeFreeActivity.class));
		MakeFreeEditView ed = editor(free);
		assertEquals(" 0 0 240 240 0.0|-|0", state(ed)); // the photo is the first picture, on its own size
		assertEquals(" 0 0 240 240", box(new RectF(ed.mRectFace)));
		back(free); // nothing changed: straight back to the saved list
		Intent in = next(free, SelectImageItemActivity.class);
		assertEquals(48, in.getByteExtra("ImageType", (byte) 0));
		assertEquals(0x10000000, in.getIntExtra("ImageCategory", 0));

		// a new design: a cancelled confirmation gives back "decide"; a rebuilt screen keeps the layers
		ActivityController<MakeFreeActivity> c = Robolectric.buildActivity(MakeFreeActivity.class, new Intent().putExtra("MediaType", 1)).setup();
		ed = editor(c.get());
		pick(c.get(), R.id.image_add_pic, PICT, 0);
		c.get().findViewById(R.id.rel_lay_pm1_fuchi).performClick();
		text(c.get(), "AB");
		View decide = c.get().findViewById(R.id.rel_lay_pm1_kettei);
		tap(decide);
		assertFalse(decide.isEnabled());
		shadowOf(c.get()).receiveResult(next(c.get(), ConfirmSaveActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue(decide.isEnabled());
		// changed: BACK asks before leaving; "cancel" stays
		back(c.get());
		assertFalse(c.get().isFinishing());
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(c.get().getString(R.string.msg_confirm_close2edit), shadowOf(dlg).getMessage());
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(c.get().isFinishing());
		String layers = state(ed).replaceAll("\\|\\d+$", "");
		c.recreate();
		free = c.get();
		ed = editor(free);
		assertEquals(layers + "|0", state(ed));
		assertEquals("AB", ed.getItems()[1].getText().getText());
		// after a change, "OK" leaves with a cancel for the size screen
		RectF d = ed.getItems()[0].getRectOnDisp();
		drag(ed, d.centerX(), d.centerY(), d.centerX() + 10, d.centerY());
		back(free);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(free.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(free).getResultCode());
		assertEquals(null, shadowOf(free).getNextStartedActivity());
	}

	@Test
	public void sizeButtonsOpenTheEditorOnTheirMediaSize() {
		int[] ids = { R.id.rel_lay_sz_15x15, R.id.rel_lay_sz_30x30, R.id.rel_lay_sz_45x45, R.id.rel_lay_sz_30x15, R.id.rel_lay_sz_60x15,
				R.id.rel_lay_sz_60x30, R.id.rel_lay_sz_90x45, R.id.rel_lay_sz_15x30, R.id.rel_lay_sz_15x60, R.id.rel_lay_sz_30x60, R.id.rel_lay_sz_45x90 };
		int[] mm = { 15, 15, 30, 30, 45, 45, 30, 15, 60, 15, 60, 30, 90, 45, 15, 30, 15, 60, 30, 60, 45, 90 };
		ActivityController<SelectMediaSizeActivity> c = Robolectric.buildActivity(SelectMediaSizeActivity.class, null).setup();
		for (int i = 0; i < ids.length; i++) {
			tap(c.get().findViewById(ids[i]));
			Intent in = next(c.get(), MakeFreeActivity.class);
			assertEquals(i, in.getIntExtra("MediaType", -1));
			assertEquals(mm[2 * i] * 8 + "x" + mm[2 * i + 1] * 8, SelectMediaSizeActivity.MEDIA_WIDTH[i] + "x" + SelectMediaSizeActivity.MEDIA_HEIGHT[i]);
			assertEquals(i, SelectMediaSizeActivity.findMediaSizeType(mm[2 * i] * 8, mm[2 * i + 1] * 8));
			c.pause(); // the editor is cancelled: this screen stays and takes taps again
			shadowOf(c.get()).receiveResult(in, Activity.RESULT_CANCELED, null);
			c.resume();
			assertFalse(c.get().isFinishing());
		}
		assertEquals(-1, SelectMediaSizeActivity.findMediaSizeType(240, 241));
		assertEquals(-1, SelectMediaSizeActivity.findMediaSizeType(0, 0));
		// the editor's canvas takes the chosen size
		MakeFreeEditView ed = editor(build(MakeFreeActivity.class, new Intent().putExtra("MediaType", 6)));
		assertEquals(" 0 0 720 360", box(new RectF(ed.mRectFace)));
		// query mode (from the photo cut screen) only answers the size
		SelectMediaSizeActivity q = build(SelectMediaSizeActivity.class, new Intent().putExtra("QueryOfSize", true));
		tap(q.findViewById(R.id.rel_lay_sz_15x60));
		assertTrue(q.isFinishing());
		assertEquals(null, shadowOf(q).getNextStartedActivity());
		assertEquals(8, shadowOf(q).getResultIntent().getIntExtra("TypeOfMedium", -1));
	}

	// ---- the app's screens, driven as the system would ----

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

	/** Adds a picture or frame: the add button, then the picker's answer as it sends it. */
	private static void pick(MakeFreeActivity a, int button, String asset, int size) {
		MakeFreeEditView ed = editor(a);
		String before = state(ed);
		tap(a.findViewById(button));
		Intent picker = shadowOf(a).getNextStartedActivity();
		StampItemData item = new StampItemData(asset, 0);
		item.setContentType(StampItemData.IMG_CONTENTS);
		item.setBmpSizeType(size);
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("BmpItemInput", item));
		until(() -> !state(ed).equals(before));
	}

	private static void text(MakeFreeActivity a, String s) {
		tap(a.findViewById(R.id.image_tx_input));
		Intent toInput = next(a, InputTextActivity.class);
		InputTextActivity input = build(InputTextActivity.class, toInput);
		((EditText) input.findViewById(R.id.inp_text)).setText(s);
		tap(input.findViewById(R.id.hd_right_img));
		deliver(a, toInput, input);
	}

	/** One session of the text format panel: open, press the buttons, close. */
	private static void format(MakeFreeActivity a, int... buttons) {
		tap(a.findViewById(R.id.image_tx_form));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rel_lay_tx_form_inp).getVisibility());
		for (int id : buttons) a.findViewById(id).performClick();
		tap(a.findViewById(R.id.hd_right_img));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.rel_lay_tx_form_inp).getVisibility());
	}

	private static String fmt(MakeFreeEditView ed) {
		DataText t = ed.getTouchItem().getText();
		return t.getText() + (t.isBlack() ? " black " : " white ") + t.getLayout() + " lv" + t.getTargetSpaceLv() + " font" + t.getFontType();
	}

	/** Items (box, angle) | frame box | undo entries. */
	private static String state(MakeFreeEditView ed) {
		StringBuilder b = new StringBuilder();
		if (ed.getItems() != null)
			for (MakeFreeEditView.ItemInfo i : ed.getItems()) b.append(box(i)).append(' ').append(i.getDegree());
		return b + "|" + (ed.getFrameItem() == null ? "-" : box(ed.getFrameItem())) + "|" + ed.undo(true);
	}

	/** " left top width height" as a layer stores them (whole pixels). */
	private static String box(RectF r) {
		return " " + (int) r.left + " " + (int) r.top + " " + (int) r.width() + " " + (int) r.height();
	}

	private static int kind(StampFileManager.XmlItem x) {
		return x.mItemType;
	}
}
