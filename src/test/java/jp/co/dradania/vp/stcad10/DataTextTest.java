/*
 * Tests DataText with real font metrics. Template text layers are parsed from XML, drawn by
 * DrawStampCanvas and written back, and their font, size, spacing and position are checked. Other
 * tests cover the clamped spacing levels and their percentage rate, the largest level that fits a
 * length, copies that share no state, and the properties isSameFormat compares.
 */
package jp.co.dradania.vp.stcad10;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Real font metrics, so the layout checks see a true ascent and per-character widths. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DataTextTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static final float EPS = 0.01f;

	/**
	 * Writes the XML as UTF-8 to a new temporary file, because loadXMLContent reads from a path.
	 */
	private StampFileManager.XmlItem[] load(String xml) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return StampFileManager.loadXMLContent(null, null, f.getPath());
	}

	/**
	 * One Text layer with X 10, Y 20, width 380 and height 50. Only the value, font, alignment,
	 * direction, space and colour vary.
	 */
	private static String layer(String val, String font, String align, String dir, String space, String color) {
		return "<Layer Type=\"Text\"><X>10</X><Y>20</Y><Height>50</Height><Width>380</Width><Rotation>0</Rotation>"
				+ "<Value>" + val + "</Value><FontName>" + font + "</FontName><Align>" + align + "</Align>"
				+ "<Direction>" + dir + "</Direction><KeepAspectRatio>True</KeepAspectRatio><Space>" + space + "</Space>"
				+ "<Color>" + color + "</Color></Layer>";
	}

	/** A template text is read, drawn where its XML rectangle says, and written back unchanged. */
	@Test
	public void templateTextIsReadDrawnAndWrittenBack() throws Exception {
		// The three layers name a system font, a name that matches no font, and an app font, which
		// the asserts below see as SY_FONT_FLG|1, -1 and 0.
		StampFileManager.XmlItem[] its = load("<Stamp><Height>200</Height><Width>400</Width><LayerList>"
				+ layer("ab山", "Serif Bold", "Right", "Horizone", "30", "White")
				+ layer("Foo字", "Foo", "Left", "Vertical", "0", "Black")
				+ layer("あ", "AR P丸ゴシック体E", "Center", "Vertical", "10", "Black") + "</LayerList></Stamp>");
		StampFileManager.XmlItem it = its[0];
		DataText dt = it.mTxt;
		assertEquals(SelectFontActivity.SY_FONT_FLG | 1, dt.getFontType());
		assertEquals(-1, its[1].mTxt.getFontType());
		// 'a' and 'b' are below 0x0100, so they are half width; '山' is in the Han script, so it is
		// kanji.
		assertArrayEquals(new byte[] {1, 1, 2}, dt.getCharType());

		new DrawStampCanvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), null).drawXmlItem(it);
		Paint pn = dt.getPaint();
		assertEquals(Color.WHITE, pn.getColor());
		// The size is BASE_SIZE times the smaller of the two box-to-base ratios, so the text fills
		// one side of the box and stays within the other.
		float sc = Math.min(it.width() / dt.getBaseWidth(), it.height() / dt.getBaseHeight());
		assertEquals(dt.getBaseSize() * sc, pn.getTextSize(), EPS);
		// the line is short, so the spacing is the template's 30 % of the text size
		assertEquals(pn.getTextSize() * 0.3f, dt.getSpace(), EPS);
		// right aligned, and the glyph box stays inside the rectangle
		assertEquals(it.right, dt.getDrawPos().x + dt.getAllWidth() + dt.getAllSpace(), EPS);
		// getTopOffset is the ascent, which is negative, so adding it to the baseline gives the
		// top of the glyph box.
		float top = dt.getDrawPos().y + dt.getTopOffset();
		assertTrue(top >= it.top - EPS && top + dt.getHeight() <= it.bottom + EPS);

		for (StampFileManager.XmlItem x : new StampFileManager.XmlItem[] {its[0], its[1], its[2]}) {
			File f = tmp.newFile();
			// Each layer goes to its own file, and the single item read back must match in every
			// editable property and in the spacing rate.
			x.writeLayer(f, null);
			DataText back = StampFileManager.loadXMLContent(null, null, f.getPath())[0].mTxt;
			assertTrue(back.isSameFormat(x.mTxt));
			assertEquals(x.mTxt.getTargetSpaceRate100(), back.getTargetSpaceRate100());
			// NameStampActivity keeps only the name and finds the font again from it
			DataText r = new DataText();
			r.setTypeName(x.mTxt.getTypeName(), true);
			assertEquals(x.mTxt.getFontType(), r.getFontType());
		}
		assertEquals(0, its[2].mTxt.getFontType());
		assertEquals("Foo", its[1].mTxt.getTypeName());
	}

	@Test
	public void spacingLevelAndRateRoundTrip() {
		DataText dt = new DataText();
		dt.setText("abcd");
		dt.setSize(96f);
		// Levels -2 to 19 are clamped to 0..10. For 15 the level is 10 and its rate is 100, and
		// 100.4 rounds back to 10.
		for (int lv = -2; lv < 20; lv++) {
			dt.setTargetSpaceLv(lv);
			int set = dt.getTargetSpaceLv();
			DataText cp = new DataText(dt);
			cp.setTargetSpaceRate100(cp.getTargetSpaceRate100());
			assertEquals(set, cp.getTargetSpaceLv());
			// a rate off the grid lands on the nearest level
			cp.setTargetSpaceRate100(dt.getTargetSpaceRate100() + 0.4f);
			assertEquals(set, cp.getTargetSpaceLv());
			// the drawn spacing follows the level at the current size
			dt.setSpaceLv(set);
			// At size 96, level 3 spaces 96 × 30 / 100 = 28.8 per gap, and the three gaps of
			// "abcd" give 86.4.
			assertEquals(dt.getTargetSpaceRate100() * 96f / 100f, dt.getSpace(), EPS);
			assertEquals(3 * dt.getSpace(), dt.getAllSpace(), EPS);
		}
		dt.setDefaltSpaceLv();
		assertEquals(dt.getDefaltSpace(), dt.getSpace(), EPS);
		assertTrue(dt.getDefaltSpace() > 0);
	}

	@Test
	public void maxLevelFromSpaceIsTheLargestThatFits() {
		DataText dt = new DataText();
		dt.setText("abcd");
		dt.setSize(100f);
		// At size 100 each level adds 10 per gap, so level lv needs 30 × lv over the three gaps.
		for (int lv = 0; lv < 5; lv++) {
			dt.setSpaceLv(lv);
			// For lv 2 the need is 60. 60 minus 1e-4 still passes, because eps is max(0.01, 100 ×
			// 1e-4) = 0.01.
			float need = dt.getAllSpace();
			// an exact fit, even a hair short after float rounding (trimHorizonTextRect)
			assertEquals(lv, dt.getMaxLevelFromSpace(need - 1e-4f));
			dt.setSpaceLv(lv + 1);
			// A length halfway between two levels, such as 75 between 60 and 90, still gives the
			// lower level.
			assertEquals(lv, dt.getMaxLevelFromSpace((need + dt.getAllSpace()) / 2));
		}
		int low = dt.getMaxLevelFromSpace(-5f);
		dt.setSpaceLv(low);
		assertEquals(0f, dt.getSpace(), 0f);
		// plenty of room gives the highest level
		int top = dt.getMaxLevelFromSpace(1e9f);
		dt.setSpaceLv(top);
		float s = dt.getSpace();
		// A step past the top is clamped, so the spacing is unchanged and top is the highest
		// level.
		dt.setSpaceLv(top + 1);
		assertEquals(s, dt.getSpace(), 0f);
		// no gap: the target level wins
		dt.setText("a");
		assertEquals(top, dt.getMaxLevelFromSpace(-5f));
	}

	@Test
	public void copiesShareNoState() {
		DataText org = new DataText();
		org.setText("あ漢a");
		// createTextPaint gives org a paint, and the copy constructor leaves the copy's paint
		// unset.
		DrawStampCanvas.createTextPaint(org, new RectF(0, 0, 200, 50));
		org.setDrawPos(1, 2);
		DataText cp = new DataText(org);
		assertTrue(cp.isSameFormat(org));
		assertNotSame(org.getPaint(), cp.getPaint());
		cp.setBlackMode(false);
		cp.setDrawPos(5, 6);
		// getCharType hands out the array itself, so this write would reach org if the copy shared
		// the array.
		cp.getCharType()[0] = 9;
		cp.setText("xyz");
		assertTrue(org.isBlack());
		assertEquals(Color.BLACK, org.getPaint().getColor());
		assertEquals(1f, org.getDrawPos().x, 0f);
		assertArrayEquals(new byte[] {0, 2, 1}, org.getCharType());
		assertEquals("あ漢a", org.getText());

		// the font copy takes fnt's font and org's text
		DataText fnt = new DataText(org);
		// Monospace resolves to SY_FONT_FLG|8, which the font copy then carries.
		fnt.setTypeName("Monospace", true);
		DataText fc = new DataText(org, fnt);
		assertEquals(SelectFontActivity.SY_FONT_FLG | 8, fc.getFontType());
		assertEquals("あ漢a", fc.getText());
		assertFalse(fc.isSameFormat(org));
	}

	@Test
	public void isSameFormatSeesEveryEditableProperty() {
		DataText org = new DataText();
		org.setText("abc");
		org.setTypeName("丸ゴシック", true);
		assertFalse(org.isSameFormat(null));
		for (int i = 0; i < 6; i++) {
			DataText cp = new DataText(org);
			// Size, drawn level and typeface are outside isSameFormat, so these changes leave the
			// copy matching.
			cp.setSize(10f);
			cp.setSpaceLv(0);
			cp.SetTypeface(null);
			assertTrue(cp.isSameFormat(org));
			switch (i) {
			case 0: cp.setText("abd"); break;
			case 1: cp.setLayout((byte) 2); break;
			case 2: cp.setBlackMode(false); break;
			case 3: cp.setVerticalMode(true); break;
			case 4: cp.setTargetSpaceLv(org.getTargetSpaceLv() + 1); break;
			default: cp.setTypeName("こども", true); break;
			}
			assertFalse("case " + i, cp.isSameFormat(org));
		}
		// a spacing step past either end is no change, so updateText logs nothing
		for (int end : new int[] {-1000, 1000}) {
			// The level is clamped to 0 or 10, and the next step past that end is clamped back to
			// the same level.
			org.setTargetSpaceLv(end);
			DataText cp = new DataText(org);
			cp.setTargetSpaceLv(org.getTargetSpaceLv() + Integer.signum(end));
			assertTrue(cp.isSameFormat(org));
		}
	}
}
