/*
 * Exercises name stamps: a text template is picked from the grid, its text is typed in
 * InputTextActivity, a font is chosen in SelectFontActivity, and the design is saved through
 * ConfirmSaveActivity into usrx with a thumbnail and a DB row under SAVED. Child screens are built
 * on their own, and result() hands their outcome back to the parent as the system would. saved()
 * writes stamps straight to disk and DB so the reopen and delete tests start from known files. The
 * lower tests call StampFileManager's XML reader and writer, InputTextActivity and
 * SelectFontActivity directly.
 */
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** A name stamp from a template; saved stamps reopened and deleted; and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NameStampTest {
	/**
	 * Category of saved designs: save() asserts it on the finished item, and savedRows() and the
	 * delete grid query by it.
	 */
	private static final int SAVED = 0x10000000;
	private Context ctx;

	@Before
	public void setUp() {
		ctx = firstRun();
	}

	@Test
	public void templateTypedAndFontChosenIsSavedWithThumbnailAndListedUnderSaved() throws Exception {
		SelectImageItemActivity grid = grid(16, 0);
		ready(grid);
		grid.findViewById(R.id.toggleButton2).performClick(); // text tab
		tapFirstCell(grid);
		ConfirmImageActivity preview = build(ConfirmImageActivity.class, next(grid, ConfirmImageActivity.class));
		tap(preview.findViewById(R.id.ft_center_img)); // "next"
		// Built through a controller so the screen can be recreated later with its state.
		ActivityController<NameStampActivity> c = Robolectric.buildActivity(NameStampActivity.class,
				next(preview, NameStampActivity.class)).setup();
		// The template offers one text, shown as its button label.
		assertEquals("[なまえ]", texts(c.get()));

		((ViewGroup) c.get().findViewById(R.id.lin_lay_tx_btns_area)).getChildAt(0).performClick();
		Intent toInput = next(c.get(), InputTextActivity.class);
		// Mode 0 is the name stamp mode, in which InputTextActivity shows only the text.
		assertEquals(0, toInput.getIntExtra("TextInputMode", -1));
		InputTextActivity input = build(InputTextActivity.class, toInput);
		assertEquals("なまえ", ((EditText) input.findViewById(R.id.inp_text)).getText().toString());
		((EditText) input.findViewById(R.id.inp_text)).setText("山田<&>");
		result(c.get(), toInput, input, R.id.hd_right_img);
		assertEquals("[山田<&>]", texts(c.get()));

		tap(c.get().findViewById(R.id.imageFontBt));
		Intent toFont = next(c.get(), SelectFontActivity.class);
		result(c.get(), toFont, build(SelectFontActivity.class, toFont), R.id.rel_lay_bs_font3);
		// The third font row returns font type 2, shown by its display name.
		assertEquals(SelectFontActivity.FONT_NAMES[2], ((TextView) c.get().findViewById(R.id.textFontName)).getText().toString());
		c.recreate(); // e.g. turned: the typed text and font are kept
		assertEquals("[山田<&>]", texts(c.get()));

		String path = save(c.get());
		// Saved files are named by 14 digits under usrx in the app's external folder.
		assertTrue(path, path.matches(".*/Android/data/" + ctx.getPackageName() + "/usrx/\\d{14}\\.cxl"));
		StampFileManager.XmlItem[] doc = StampFileManager.loadXMLContent(null, null, path);
		// Two items: the typed text and a second whose right edge lies at 240.
		assertEquals(2, doc.length);
		assertEquals("山田<&>", doc[0].mTxt.getText());
		assertEquals(2, doc[0].mTxt.getFontType());
		assertEquals(SelectFontActivity.FONT_NAMES[2], doc[0].mTxt.getTypeName());
		assertEquals(240f, doc[1].right, 0f);
		Bitmap thumb = StampFileManager.loadImage(path, 0); // the grid's thumbnail of a saved design
		// The thumbnail is 240 wide, and dark() above 100 is taken as the text being drawn into
		// it.
		assertTrue("thumbnail shows the text", thumb.getWidth() == 240 && dark(thumb) > 100);
		// One DB row for the new file, with size type 1.
		assertEquals("[" + path + " 1]", savedRows().toString());
	}

	@Test
	public void savedStampReopensFromEditorMenuWithItsTextsAndSavesAsNewStamp() throws Exception {
		// Two texts stacked 100 apart in FONT_REAL_NAMES[4]; the name fixes the file path and its
		// age.
		String old = saved("20200101000000", "東京", "太郎");
		SelectEditorActivity menu = build(SelectEditorActivity.class, null);
		clickRow(menu, 4); // "saved"
		SelectImageItemActivity grid = build(SelectImageItemActivity.class, next(menu, SelectImageItemActivity.class));
		tapFirstCell(grid);
		NameStampActivity ns = build(NameStampActivity.class, next(grid, NameStampActivity.class));
		assertEquals("[東京, 太郎]", texts(ns));
		// The stored real font name maps back to the fifth display name.
		assertEquals(SelectFontActivity.FONT_NAMES[4], ((TextView) ns.findViewById(R.id.textFontName)).getText().toString());

		String path = save(ns);
		// Saving a reopened stamp writes a new file and keeps the old one and its row.
		assertFalse(old.equals(path));
		assertTrue(new File(old).exists());
		StampFileManager.XmlItem[] doc = StampFileManager.loadXMLContent(null, null, path);
		assertEquals("東京 太郎 4 4", doc[0].mTxt.getText() + " " + doc[1].mTxt.getText() + " "
				+ doc[0].mTxt.getFontType() + " " + doc[1].mTxt.getFontType());
		// queryCategoryTex lists the old row before the new one.
		assertEquals("[" + old + " 1, " + path + " 1]", savedRows().toString());
	}

	@Test
	public void deleteModeRemovesMarkedStampsRowFileAndThumbnail() throws Exception {
		// gone is newer by name, so it becomes the grid's first cell.
		String kept = saved("20200101000000", "A"), gone = saved("20200102000000", "B");
		SelectImageItemActivity grid = grid(48, SAVED);
		ready(grid);
		tap(grid.findViewById(R.id.hd_right_img)); // "delete"
		View cell = cells(grid).get(0);
		StampItemData item = (StampItemData) cell.getTag();
		assertEquals(gone, item.getFilePath()); // newest first
		until(() -> { // a tap marks the cell once the grid takes touches
			// Tapping only while unmarked keeps a second tap from clearing the mark; a marked
			// item's content count turns negative.
			if (item.getContentCount() >= 0) tap(cell);
			return item.getContentCount() < 0;
		});
		tap(grid.findViewById(R.id.imageDelete));
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion may finish after the click returns, so the loop waits for the file to go before
		// the grid is read again.
		until(() -> !new File(gone).exists());
		ready(grid);
		assertEquals("[" + kept + " 1]", savedRows().toString());
		// The thumbnail path is derived from the stamp path, so both go or stay together.
		assertFalse(new File(StampFileManager.createThumbnailPath(gone, false)).exists());
		assertTrue(new File(StampFileManager.createThumbnailPath(kept, false)).exists());
		assertEquals(1, cells(grid).size());
		assertEquals(kept, ((StampItemData) cells(grid).get(0).getTag()).getFilePath());
	}

	// ---- the rules under these jobs ----

	@Test
	public void templateXmlReaderTakesEveryTagAndWriterGivesItBack() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x2 PNG in Base64 is the picture of the image, frame and hand layers.
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), pkg = ctx.getPackageName();
		// The Thumbnail block holds its own Height and a text layer; neither reaches the result,
		// since the document height stays 120 and no item reads no.
		String doc = file("t.cxl", "<Pomrie><Thumbnail><Height>9</Height><Layer Type=\"Text\"><Value>no</Value></Layer></Thumbnail>"
				+ "<Height>120</Height><Width>240</Width><LayerList>"
				+ "<Layer Type=\"Text\"><X>10</X><Y>20</Y><Height>50</Height><Width>100</Width><Rotation>90.0</Rotation>"
				+ "<Value>&lt;A&amp;B&gt;</Value><FontName>Sans Serif Bold</FontName><Align>Right</Align><Direction>Vertical</Direction>"
				+ "<KeepAspectRatio>False</KeepAspectRatio><Space>30</Space><Color>White</Color><Lock>True</Lock></Layer>"
				+ "<Layer Type=\"Text\"><X>1</X><Y>2</Y><Height>3</Height><Width>4</Width><Value>x</Value></Layer>" // defaults
				+ "<Layer Type=\"Text\"><Value>y</Value><FontName>" + SelectFontActivity.FONT_REAL_NAMES[3] + "</FontName><Align>Center</Align></Layer>"
				+ "<Layer Type=\"Text\"><Value>z</Value><FontName>Other</FontName></Layer>"
				+ "<Layer Type=\"Text\"><X>5</X><Y>6</Y><Height>7</Height><Width>8</Width></Layer>" // no text value
				+ "<Layer Type=\"Image\"><X>1</X><Y>2</Y><Height>3</Height><Width>4</Width><Rotation>45.0</Rotation><Value>" + b64 + "</Value></Layer>"
				+ "<Layer Type=\"Frame\"><Value>" + b64 + "</Value></Layer>"
				+ "<Layer Type=\"Hand\"><X>1</X><Value>" + b64 + "</Value></Layer></LayerList></Pomrie>");
		// One entry per layer plus a closing type -1 item of the document's size. Worked example:
		// X 10, Y 20, width 100, height 50 give the rect [10,20][110,70]. Align Right gives layout
		// 2 and Center 1. A missing FontName gives type ffffffff with an empty name, and an
		// unknown one keeps its name. Frame and hand layers span 240 by 120 here, even the hand
		// layer carrying X 1.
		String read = "0 [10.0,20.0][110.0,70.0] 90.0 <A&B> 10005 Sans Serif Bold 2 V free 30 W,"
				+ "0 [1.0,2.0][5.0,5.0] 0.0 x ffffffff  0 H kept 0 B,"
				+ "0 [0.0,0.0][0.0,0.0] 0.0 y 3 " + SelectFontActivity.FONT_NAMES[3] + " 1 H kept 0 B,"
				+ "0 [0.0,0.0][0.0,0.0] 0.0 z ffffffff Other 0 H kept 0 B,"
				+ "0 [5.0,6.0][13.0,13.0] 0.0 -,"
				+ "1 [1.0,2.0][5.0,5.0] 45.0 4x2,"
				+ "2 [0.0,0.0][240.0,120.0] 0.0 4x2,"
				+ "3 [0.0,0.0][240.0,120.0] 0.0 4x2,"
				+ "-1 [0.0,0.0][240.0,120.0] 0.0 -";
		StampFileManager.XmlItem[] in = StampFileManager.loadXMLContent(pkg, null, doc);
		assertEquals(read, describe(in));
		// Lock True is read into bLock, while the writer below emits False.
		assertTrue(in[0].bLock);
		// The decoded picture of layer 5 goes to a temp file named by that index.
		assertTrue(in[5].mTmpPth, in[5].mTmpPth.endsWith("/edt/xpitm5")); // the decoded picture, to be written again

		// written the way the name stamp screen writes its layers, then joined by the save
		for (int i = 0; i < 5; i++) StampFileManager.saveXMLItemTxt(pkg, in[i], i);
		StampFileManager.saveXMLItemBmp(pkg, null, in[5].mTmpPth, in[5], 4, (byte) 1);
		StampFileManager.saveXMLItemBmp(pkg, null, in[6].mTmpPth, in[6], 5, (byte) 2);
		// The hand bitmap has no temp file of its own, so saveDrawTemporary writes one first.
		StampFileManager.saveXMLItemBmp(pkg, null, StampFileManager.saveDrawTemporary(in[7].mBmp, ctx), in[7], 6, (byte) 3);
		// Joins layer files 0 to 6 into out.cxl.
		String out = StampFileManager.saveXMLContent(pkg, 7, 3, (byte) 1, "out.cxl");
		String text = new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8);
		// The writer escapes markup, keeps the document height, writes the real font name and
		// emits Lock False.
		assertTrue(text, text.contains("<Value>&lt;A&amp;B&gt;</Value>") && text.contains("<Height>120</Height>")
				&& text.contains("<FontName>" + SelectFontActivity.FONT_REAL_NAMES[3] + "</FontName>") && text.contains("<Lock>False</Lock>"));
		assertEquals(read.replace("0 [5.0,6.0][13.0,13.0] 0.0 -,", ""), describe(StampFileManager.loadXMLContent(pkg, null, out)));
	}

	@Test
	public void inputTextShowsPropertiesExceptForNameStampAndReturnsWhatWasSet() {
		DataText dt = new DataText();
		dt.setText("x");
		dt.setVerticalMode(true);
		dt.setBlackMode(false);
		dt.setLayout((byte) 2);
		// A vertical, white, right-bottom item in font 3 shows which properties each mode keeps.
		dt.setFontType(3);
		// name stamp (mode 0): only the text, which comes back in the first font
		InputTextActivity a = build(InputTextActivity.class, new Intent().putExtra("TextInputMode", 0).putExtra("TextItemInput", new StampItemData(dt)));
		assertEquals(View.GONE, a.findViewById(R.id.rel_lay_tx_prop).getVisibility());
		((EditText) a.findViewById(R.id.inp_text)).setText("y");
		// The name stamp mode resets the font to the first one.
		DataText r = done(a);
		assertEquals("y 0 " + SelectFontActivity.FONT_NAMES[0], r.getText() + " " + r.getFontType() + " " + r.getTypeName());
		// other modes: the properties show the item and come back as shown
		a = build(InputTextActivity.class, new Intent().putExtra("TextItemInput", new StampItemData(dt)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.rel_lay_tx_prop).getVisibility());
		// Vertical, white, position 2, as set on the item.
		assertEquals("V W 2", props(a));
		assertEquals("x V W 2", format(done(a)));
		a.findViewById(R.id.toggleDirH).performClick(); // a new direction puts the text in the middle
		// The position moved to the middle, 1.
		assertEquals("H W 1", props(a));
		a.findViewById(R.id.toggleBlack).performClick();
		a.findViewById(R.id.togglePosLT).performClick();
		assertEquals("x H B 0", format(done(a)));
		// nothing given: horizontal, black, middle
		assertEquals(" H B 1", format(done(build(InputTextActivity.class, null))));
	}

	@Test
	public void fontListReturnsTheChosenFontAsSelectFont() {
		// Each pass builds a fresh screen from the same intent, since a row tap finishes it.
		Intent in = new Intent().putExtra("SelectFont", new StampItemData(new DataText()));
		int[] rows = { R.id.rel_lay_bs_font1, R.id.rel_lay_bs_font5, R.id.rel_lay_bs_fontSy1, R.id.rel_lay_bs_fontSy12 };
		int[] labels = { R.id.text_f1, R.id.text_f5, R.id.text_fs1, R.id.text_fs12 };
		List<String> got = new ArrayList<>();
		for (int i = 0; i < rows.length; i++) {
			SelectFontActivity a = build(SelectFontActivity.class, in);
			tap(a.findViewById(rows[i]));
			assertTrue(a.isFinishing());
			DataText r = ((StampItemData) shadowOf(a).getResultIntent().getSerializableExtra("SelectFont")).getDataText();
			got.add(((TextView) a.findViewById(labels[i])).getText() + ":" + Integer.toHexString(r.getFontType()) + " " + r.getTypeName());
		}
		String[] n = SelectFontActivity.FONT_NAMES, s = SelectFontActivity.SY_FAMMILY_NAMES;
		// Worked numbers: font rows 1 and 5 give types 0 and 4; system family rows 1 and 12 give
		// 0x10000 and 0x1000b, the family index added to 0x10000.
		assertEquals("[" + n[0] + ":0 " + n[0] + ", " + n[4] + ":4 " + n[4] + ", " + s[0] + ":10000 " + s[0] + ", " + s[11] + ":1000b " + s[11] + "]",
				got.toString());
	}

	@Test
	public void nameStampWritesOneLayerFilePerItemShownAndGoesBackWhereItCameFrom() throws Exception {
		// Three text layers, the middle one without a value.
		String f = file("n.cxl", "<Pomrie><Height>120</Height><Width>240</Width><LayerList>"
				+ "<Layer Type=\"Text\"><Width>240</Width><Height>60</Height><Value>A</Value></Layer>"
				+ "<Layer Type=\"Text\"><Width>240</Width><Height>60</Height></Layer>" // no text value
				+ "<Layer Type=\"Text\"><Y>60</Y><Width>240</Width><Height>60</Height><Value>B</Value></Layer></LayerList></Pomrie>");
		StampItemData item = new StampItemData(f, 0x0FFFFFFF); // a downloaded template
		item.setContentType(StampItemData.TXT_CONTENTS);
		item.setBmpSizeType(3);
		NameStampActivity ns = build(NameStampActivity.class, new Intent().putExtra("SelectItem", item));
		// Only layers with a text value get a button.
		assertEquals("[A, B]", texts(ns));
		tap(ns.findViewById(R.id.ft_center_img));
		Intent toSave = next(ns, ConfirmSaveActivity.class);
		StampItemData v = (StampItemData) toSave.getSerializableExtra("ViewContents");
		List<String> layers = new ArrayList<>();
		// Reads back one layer file per counted content; a null item shows as missing.
		for (int i = 0; i < v.getContentCount(); i++) {
			StampFileManager.XmlItem x = StampFileManager.loadLayerItem(ctx.getPackageName(), i);
			layers.add(x == null ? "missing" : x.mTxt.getText());
		}
		// Two layer files, A and B, plus the end step the screen hands to the save screen.
		assertEquals("[A, B] 68", layers + " " + v.getEndStep());
		// "save" while the storage is gone: its error, and the button works again
		ConfirmSaveActivity save = build(ConfirmSaveActivity.class, toSave);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap(save.findViewById(R.id.ft_center_img));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The failed save leaves the button enabled and include2 hidden, and shows the storage
		// error.
		assertTrue(save.findViewById(R.id.ft_center_img).isEnabled());
		assertEquals(View.INVISIBLE, save.findViewById(R.id.include2).getVisibility());
		assertEquals(save.getString(R.string.msg_err_mount_externalstorage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		item.setEndStep(0); // as the template preview hands it on
		ns = build(NameStampActivity.class, new Intent().putExtra("SelectItem", item));
		// Back from a template returns to its preview with the same file.
		back(ns);
		assertEquals(f, ((StampItemData) next(ns, ConfirmImageActivity.class).getSerializableExtra("SelectItem")).getFilePath());
		item.setEndStep(1); // opened from the saved list
		ns = build(NameStampActivity.class, new Intent().putExtra("SelectItem", item));
		ns.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent in = next(ns, SelectImageItemActivity.class);
		// Back from a saved stamp returns to the grid of saved designs, with type 48 and category
		// SAVED.
		assertEquals(48 + " " + SAVED, in.getByteExtra("ImageType", (byte) 0) + " " + in.getIntExtra("ImageCategory", 0));
	}

	// ---- the app's screens, driven as the system would ----

	/** Decides on the name stamp screen and saves on the confirm screen; returns the saved file. */
	private static String save(NameStampActivity ns) {
		// Tapping next on the name stamp screen queues the confirm screen that confirmSave drives.
		tap(ns.findViewById(R.id.ft_center_img));
		Intent toFinish = confirmSave(ns);
		// The finished screen's shown image must hold drawn text.
		assertTrue(dark(shown(build(FinishStampActivity.class, toFinish))) > 100); // the saved stamp as it prints
		StampItemData done = (StampItemData) toFinish.getSerializableExtra("ViewContents");
		assertEquals(SAVED, done.getCategory());
		// The print image path is the saved .cxl, as the callers' loads of it show.
		return done.getPrintImagePath();
	}

	/** Taps view id on the child screen and hands its result back to the parent. */
	private static void result(Activity parent, Intent started, Activity child, int id) {
		tap(child.findViewById(id));
		assertTrue(child.isFinishing());
		// The child must finish with OK before deliver hands its result to the parent.
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
		deliver(parent, started, child);
	}

	/** A saved name stamp as the save screen leaves it: .cxl in usrx, thumbnail in usrxT, DB row. */
	private String saved(String name, String... texts) throws Exception {
		// Each text layer is 100 high at Y = i*100, centred, in FONT_REAL_NAMES[4].
		StringBuilder x = new StringBuilder("<Pomrie><Height>240</Height><Width>240</Width><LayerList>");
		for (int i = 0; i < texts.length; i++)
			x.append("<Layer Type=\"Text\"><X>0</X><Y>").append(i * 100).append("</Y><Height>100</Height><Width>240</Width>")
					.append("<Value>").append(texts[i]).append("</Value><FontName>").append(SelectFontActivity.FONT_REAL_NAMES[4])
					.append("</FontName><Align>Center</Align></Layer>");
		File f = appFile("usrx/" + name + ".cxl");
		Files.write(f.toPath(), (x + "</LayerList></Pomrie>").getBytes(StandardCharsets.UTF_8));
		// The thumbnail goes where createThumbnailPath puts it, so the grid and the delete test
		// find it.
		File t = new File(StampFileManager.createThumbnailPath(f.getPath(), false));
		t.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(t)) {
			// A blank 240 by 240 PNG is written as the thumbnail.
			Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StampContentsDB db = new StampContentsDB(ctx, true);
		// Registers the file under SAVED so the editor menu's saved list and savedRows see it.
		db.insert(db.newRecord(f.getPath(), SAVED, "保存", 2, 1));
		db.close();
		return f.getPath();
	}

	/** "path sizetype" of each saved design row. */
	private List<String> savedRows() {
		StampContentsDB db = new StampContentsDB(ctx, false);
		// Column 0 is the path and column 1 the size type.
		Cursor cur = db.queryCategoryTex(SAVED, false);
		List<String> l = new ArrayList<>();
		while (cur.moveToNext()) l.add(cur.getString(0) + " " + cur.getInt(1));
		cur.close();
		db.close();
		return l;
	}

	private static DataText done(InputTextActivity a) {
		// The header's right button confirms and finishes with the edited item.
		tap(a.findViewById(R.id.hd_right_img));
		assertTrue(a.isFinishing());
		return ((StampItemData) shadowOf(a).getResultIntent().getSerializableExtra("TextItemInput")).getDataText();
	}

	private static String format(DataText d) {
		// Text, direction, colour and layout on one line, for example x V W 2.
		return d.getText() + (d.isVertical() ? " V" : " H") + (d.isBlack() ? " B " : " W ") + d.getLayout();
	}

	/** The property toggles as shown: direction, colour, position. */
	private static String props(Activity a) {
		boolean[] on = new boolean[7];
		int[] ids = { R.id.toggleDirH, R.id.toggleDirV, R.id.toggleBlack, R.id.toggleWhite, R.id.togglePosLT, R.id.togglePosCC, R.id.togglePosRB };
		for (int i = 0; i < ids.length; i++) on[i] = ((ToggleButton) a.findViewById(ids[i])).isChecked();
		// Each pair must differ and exactly one position be on, so the toggles never show a mixed
		// state.
		assertTrue(on[0] != on[1] && on[2] != on[3] && (on[4] ? 1 : 0) + (on[5] ? 1 : 0) + (on[6] ? 1 : 0) == 1);
		// Position is 0, 1 or 2 for left-top, centre or right-bottom.
		return (on[1] ? "V" : "H") + (on[2] ? " B " : " W ") + (on[4] ? 0 : on[5] ? 1 : 2);
	}

	/** "type rect degree text fonttype fontname layout direction aspect space colour" or the picture size, per layer. */
	private static String describe(StampFileManager.XmlItem[] items) {
		List<String> l = new ArrayList<>();
		for (StampFileManager.XmlItem x : items) {
			// toShortString gives the rect as [left,top][right,bottom].
			String s = x.mItemType + " " + x.toShortString() + " " + x.mDegree + " ";
			DataText t = x.mTxt;
			if (t != null) s += t.getText() + " " + Integer.toHexString(t.getFontType()) + " " + t.getTypeName() + " " + t.getLayout()
					+ (t.isVertical() ? " V" : " H") + (t.isAspectFree() ? " free " : " kept ") + t.getTargetSpaceRate100() + (t.isBlack() ? " B" : " W");
			else s += x.mBmp != null ? x.mBmp.getWidth() + "x" + x.mBmp.getHeight() : "-";
			l.add(s);
		}
		return String.join(",", l);
	}

	private String file(String name, String xml) throws Exception {
		File f = appFile("dl/set/" + name);
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/** The labels of the text buttons, in order. */
	private static String texts(NameStampActivity ns) {
		List<String> l = new ArrayList<>();
		ViewGroup g = ns.findViewById(R.id.lin_lay_tx_btns_area);
		// Each child of the text area is a Button labelled with its layer's text.
		for (int i = 0; i < g.getChildCount(); i++) l.add(((Button) g.getChildAt(i)).getText().toString());
		return l.toString();
	}
}
