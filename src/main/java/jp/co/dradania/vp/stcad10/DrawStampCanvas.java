/*
 * A Canvas that paints stamp content onto a bitmap: image and text items, each rotated about its
 * own centre between save and restore. Text goes through drawDataText, which picks a typeface,
 * creates a paint if none exists, chooses a spacing level that fits the free space, places the
 * text with updateTextPos, and then draws it one character at a time with writeTextH or
 * writeTextV. Typefaces are cached lazily in three arrays. App fonts and their vertical variants
 * are loaded from files in the app's files directory, named by SelectFontActivity, and system
 * fonts are built from SelectFontActivity.SY_FONTS. Font codes with SY_FONT_FLG set choose a
 * system font; other codes index the app font arrays. mPenKnj carries app font 0 and draws
 * characters of type 2 whenever an app font is in use.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;

public class DrawStampCanvas extends Canvas {
	private static final boolean D = false;
	/**
	 * Opaque white, used to reset the canvas before a full redraw and in clear.
	 */
	private final int BaseColor = Color.argb(255, 255, 255, 255);

	private static final String sTag = "DrawStampCanvas";
	private Paint mPenKnj = new Paint();		//紙面High表記用の漢字ペン
	private Context mCtx = null;
	/**
	 * getTypefaceByType bounds these indexes by the lengths of SelectFontActivity.FONT_NAMES and
	 * SY_FAMMILY_NAMES, so those arrays must stay within the sizes given here.
	 */
	private Typeface[] mAppTyps = new Typeface[5];		// アプリ内蔵のフォントデータ
	private Typeface[] mAppTypsV = new Typeface[5];	// アプリ内蔵のフォントデータ（縦書き用） 
	private Typeface[] mSysTyps = new Typeface[21];	// システム内蔵のフォントデータ

	/**
	 * Leaves mCtx null, so this canvas cannot load app fonts from files.
	 */
	public DrawStampCanvas() {
    	super();

	}
	
	public DrawStampCanvas(Bitmap bitmap, Context ctx) {
		super(bitmap);
		mCtx = ctx;
		
	    // A canvas with no bitmap skips the white fill.
	    if(null != bitmap) {
			// キャンバスを白一色に...
			this.drawColor(BaseColor);
	    }

	    // Without a context no font is loaded and mPenKnj keeps its default typeface. Slot 0 of
	    // both app arrays is loaded eagerly because every fallback in getTypefaceByType returns
	    // it.
	    if(null != mCtx) {
			String fntdir = mCtx.getFilesDir().getPath();
			String spath = fntdir +File.separator +SelectFontActivity.FONT_FILES[0];
			mAppTyps[0] = Typeface.createFromFile(spath);					// 前廻し
			spath = fntdir +File.separator +SelectFontActivity.VFONT_FILES[0];
			mAppTypsV[0] = Typeface.createFromFile(spath);					// 横倒し
			if(null != mAppTyps[0]) {
				mPenKnj.setTypeface(mAppTyps[0]);
			}
	    }
	}
    
	/********************************************************
	 * 表示フォントタイプからフォントを取り出すメソッド
	 *
	 * @param typ	表示用のフォントタイプ
	 * @param vert	縦書き時はtrue  横書きはfalse
	 * @return		対象のフォント
	 */
    public Typeface getTypefaceByType(final int typ, final boolean vert) {
    	Typeface xTf = null;
    	
    	// A negative code falls back to app font 0.
    	if(typ < 0) {
    		// こちらでは不正なら前回しを割り当てる
    		xTf = mAppTyps[0];
    	} else if(SelectFontActivity.SY_FONT_FLG == (SelectFontActivity.SY_FONT_FLG & typ)) {
    		// システムフォントの場合
    		if(vert) {
    			// 縦書きの場合には横倒しを当てる
				xTf = mAppTypsV[0];
			} else {
				// Only the low 8 bits index SY_FONTS. An index at or beyond the length of
				// SY_FAMMILY_NAMES falls back to app font 0.
				int systyp = typ & 0xFF;
				if(systyp >= SelectFontActivity.SY_FAMMILY_NAMES.length) {
					// こちらでは不正なら前回しを割り当てる
					xTf = mAppTyps[0];
				} else {
					// Each system typeface is created once and then reused from mSysTyps.
					if(null == mSysTyps[systyp]) {
						mSysTyps[systyp] = Typeface.create(SelectFontActivity.SY_FONTS[systyp].mTy,
								SelectFontActivity.SY_FONTS[systyp].mSt);
					}
					xTf = mSysTyps[systyp];
				}
			}
    	}else {
	    	// アプリ内蔵フォントの場合
    		if(typ >= SelectFontActivity.FONT_NAMES.length) {
    			// 不正なら前回しを割り当てる
    			xTf = mAppTyps[0];
    		} else {
    			if(vert) {
    				// The file is read on first use and cached. This path needs mCtx to be set.
    				if(null == mAppTypsV[typ]) {
    					String spath = mCtx.getFilesDir().getPath() +File.separator +SelectFontActivity.VFONT_FILES[typ];
    					mAppTypsV[typ] = Typeface.createFromFile(spath);
    				}
    				xTf = mAppTypsV[typ];
        		} else {
        			if(null == mAppTyps[typ]) {
        				String spath = mCtx.getFilesDir().getPath() +File.separator +SelectFontActivity.FONT_FILES[typ];
        				mAppTyps[typ] = Typeface.createFromFile(spath);
        			}
        			xTf = mAppTyps[typ];
        		}
        	}
    	}

    	return xTf;
    }
    
	/********************************************************
	 * スタンプテンプレートを描画
	 *
	 */
	public void drawXmlItem(final StampFileManager.XmlItem item) {
		if(null == item) {
			return;
		}

		// 現状の角度を読む
    	float deg2 = item.mDegree;
		// Angles within 0.1 degree of ±180 are moved to the nearest edge of that band. For
		// example, -180 becomes -180.1 and 180 becomes 179.9. Only bitmap items use the adjusted
		// angle.
		if((-180.1f < deg2) && (deg2 <= -180f)) {
			deg2 = -180.1f;
		} else if((-180f < deg2) && (deg2 <= -179.9f)) {
			deg2 = -179.9f;
		} else if((179.9f < deg2) && (deg2 <= 180f)) {
			deg2 = 179.9f;
		} else if((180f < deg2) && (deg2 <= 180.1f)) {
			deg2 = 180.1f;
		}

		// キャンバスの操作
		this.save();
		// Bitmap items rotate by the adjusted angle and text items by the raw item.mDegree.
		if(item.mBmp != null) {
			this.rotate(deg2, item.centerX(), item.centerY());
		} else {
			this.rotate(item.mDegree, item.centerX(), item.centerY());
		}

		// The bitmap is stretched to fill the item's rectangle.
		if(item.mBmp != null) {
			// 図形描画
			this.drawBitmap(item.mBmp, null, (RectF)item, null);
		} else if(item.mTxt != null) {
			// テキスト描画
			drawDataText(item, item.mTxt, 0, false);
		}
		this.restore();
	}
	
	/********************************************************
	 * スタンプテンプレートを描画
	 *
	 */
	public void drawXmlItems(final StampFileManager.XmlItem[] arry, final int max) {
		putLogD("drawXmlItems");
		// The canvas is reset to white and then the first max entries are drawn. max must not
		// exceed arry.length, and null entries are skipped by drawXmlItem.
		this.drawColor(BaseColor);

		for(int i=0; i < max; i++){
			drawXmlItem(arry[i]);
		}
		
	}

	/********************************************************
	 * テキストを描画 
	 *
	 *
	 * @param base		テキストを描く座標
	 * @param dt		テキストとスペルの情報を持ったクラス
	 * 
	 */
	public void drawDataText(final RectF base, DataText dt, final float deg, final boolean bsave) {

		// Only when bsave is true does this method rotate the canvas itself and wrap the drawing
		// in save and restore.
		if(bsave) {
			this.save();					// ここでの回転じゃない
			this.rotate(deg, base.centerX(), base.centerY());
		}

		// フォントがないかの確認
		if(null == dt.getTypeface()) {
			dt.SetTypeface(getTypefaceByType(dt.getFontType(), false));
		}

		// テキストペンが無い場合は作成。
    	RectF rct = new RectF(base);
		Paint hpn = dt.getPaint();
		// The paint is built once. createTextPaint also sizes and positions the text.
		if(null == hpn) {
			createTextPaint(dt, rct);
		}

		// 余白が広い時は文字間隔を広くする
		// 余白設置....
    	RectF rct1 = new RectF(base);
    	// The free space along the writing direction is turned into a spacing level, and the
    	// smaller of that and the target level is used. For example, a fit level of 2 with a
    	// target of 3 gives 2.
    	int lv = 0;
    	if(dt.isVertical()) {
        	// 縦書きの場合には
			lv = dt.getMaxLevelFromSpace(rct1.height() -dt.getAllHeight());
    	} else {
    		// 横書きの場合
			lv = dt.getMaxLevelFromSpace(rct1.width() -dt.getAllWidth());
    	}
		if(lv < dt.getTargetSpaceLv()) {
			dt.setSpaceLv(lv);
		} else {
			dt.setSpaceLv(dt.getTargetSpaceLv());
		}

		// 位置補正... 
		rct1.set(base);
		// upsp is false because the spacing level was just set. This step recomputes size and
		// position for that spacing.
		updateTextPos(dt, rct1, false);
		
		// テキストの書き込み
		if(dt.isVertical()) {
			writeTextV(dt);
		} else {
			writeTextH(dt);
		}
		
		if(bsave) {
			this.restore();
		}
	}

	/********************************************************
	 * スタンプを描画
	 *
	 */
	public void drawItem(final MakeFreeEditView.ItemInfo item) {
		if(null == item) {
			return;
		}

		// 画像テキストを読む
		Bitmap pict = item.getBitmap();
		DataText txt = item.getText();

		// 現状の角度を読む
		float deg2 = item.getDegree();
		if((-180.1f < deg2) && (deg2 <= -180f)) {
			deg2 = -180.1f;
		} else if((-180f < deg2) && (deg2 <= -179.9f)) {
			deg2 = -179.9f;
		} else if((179.9f < deg2) && (deg2 <= 180f)) {
			deg2 = 179.9f;
		} else if((180f < deg2) && (deg2 <= 180.1f)) {
			deg2 = 180.1f;
		}

		// キャンバスの操作
		this.save();
		if(pict != null) {
			this.rotate(deg2, item.centerX(), item.centerY());
		} else {
			this.rotate(item.getDegree(), item.centerX(), item.centerY());
		}

		if(pict != null) {
			// 図形描画
			this.drawBitmap(pict, null, item, null);
		} else if(txt != null) {
			// テキスト描画
			drawDataText(item, txt, 0, false);
		}
		this.restore();
	}
	
	/********************************************************
	 * スタンプの再描画
	 */
	public void redrawItems(final MakeFreeEditView.ItemInfo[] arry) {
		this.drawColor(BaseColor);
		for(int i=0; i < arry.length; i++) {
			drawItem(arry[i]);
		}
	}

	/********************************************************
	 * 半透明のグレーで塗りつぶす
	 */
	public void drawTransGray() {
		// Alpha 0x94 leaves what is already drawn visible beneath the grey.
		this.drawColor(Color.argb(0x94, 100, 94, 100));
	}
	
	/********************************************************
	 * スタンプ描画エリアのクリア
	 */
	public void clear() {
		this.drawColor(BaseColor);
	}

	/********************************************************
	 * テキストをセンタリングする処理
	 *
	 * @param dt:		センタリングの対象のテキスト情報を含むクラス
	 * @param rct:		テキスト描画範囲
	 * @param upsp:		テキスト間隔の再計算
	 */
	public static void updateTextPos(DataText dt, final RectF rct, final boolean upsp) {
		float dy;
		float dx;

		// テキストのサイズを設定
		if(dt.isVertical()) {
			// 縦書きの場合
			dy = rct.height();
			dx = rct.width();
			// The text scales to fit both axes. For example, a 200×100 rectangle with a 100×25
			// base gives sc = min(2, 4) = 2, so the size is baseSize×2.
			float sc = Math.min(dx /dt.getBaseWidth(), dy /dt.getBaseHeight());
			dt.setSize(dt.getBaseSize() *sc);

			// 再計算の必要がある
	    	if(upsp) {
				int lv = dt.getMaxLevelFromSpace(rct.height() -dt.getAllHeight());
				if(lv < dt.getTargetSpaceLv()) {
					dt.setSpaceLv(lv);
				} else {
					dt.setSpaceLv(dt.getTargetSpaceLv());
				}
			}

			// 横センタリングの座標補正 
			dx = (rct.width() -dt.getAllWidth())/2 +rct.left;

			// 縦方向補正
			switch(dt.getLayout()) {
			case 0:
				// 上詰め
				dy = rct.top -dt.getTopOffset();
				break;
			case 2:
				// 下詰め
				dy = rct.height() -dt.getAllHeight() -dt.getAllSpace() +rct.top -dt.getTopOffset();
				break;
			default:
				// 中寄せ
				dy = (rct.height() -dt.getAllHeight() -dt.getAllSpace())/2 +rct.top -dt.getTopOffset();
				break;
			}
		} else {
			// 横書きの場合、、
			dx = rct.width();
			dy = rct.height();
			
			float sc = Math.min(dx /dt.getBaseWidth(), dy /dt.getBaseHeight());
			dt.setSize(dt.getBaseSize() *sc);

			// 再計算の必要がある
	    	if(upsp) {
				int lv = dt.getMaxLevelFromSpace(rct.width() -dt.getAllWidth());
				if(lv < dt.getTargetSpaceLv()) {
					dt.setSpaceLv(lv);
				} else {
					dt.setSpaceLv(dt.getTargetSpaceLv());
				}
			}

			// 縦センタリングの座標補正 
	    	dy = rct.centerY() -(dt.getHeight()/2 +dt.getTopOffset());
	    	
			// 横方向補正
			switch(dt.getLayout()) {
			case 0:
				// 上詰め
				dx = rct.left;
				break;
			case 2:
				// 下詰め
				dx = rct.width() -dt.getAllWidth() -dt.getAllSpace() +rct.left;
				break;
			default:
				// 中寄せ
				dx = (rct.width() -dt.getAllWidth() -dt.getAllSpace())/2 +rct.left;
				break;
			}
		}
		
		dt.setDrawPos(dx, dy);
	}

	/********************************************************
	 * ペンを作成する
	 *
	 * @param dt:		スタンプ情報を含むクラス
	 * @param rct:		文字描画を行う範囲
	 */
	public static void createTextPaint(DataText dt, final RectF rct) {
		putLogE("---createTextPaint:");
    	Paint pn = new Paint();
		// Only black or white text is possible.
		pn.setColor(dt.isBlack() ? Color.BLACK : Color.WHITE);
		pn.setTextScaleX(1.0f);
		pn.setTypeface(dt.getTypeface());
		dt.setPaint(pn, true);

		// The new paint's text is positioned at once so that drawing has a valid start point.
		updateTextPos(dt, rct, false);
	}

	/********************************************************
	 * 横書きのテキスト描画 
	 *
	 * @param dt:		スタンプ情報を含むクラス
	 */
	private void writeTextH(DataText dt){
		boolean bsys = ((SelectFontActivity.SY_FONT_FLG & dt.getFontType()) == SelectFontActivity.SY_FONT_FLG) ? true : false;

		float[] cw = dt.getCharWidth();
		float sp = dt.getSpace();
		float x = dt.getDrawPos().x;
		float y = dt.getDrawPos().y;
		String str = dt.getText();
		Paint pn = dt.getPaint();

		if(bsys) {
			// システムフォントの場合
			for (int i = 0; i < cw.length; i++) {
				this.drawText(str, i,i+1, x, y, pn);
				x += cw[i] + sp;
			}
		} else {
			// アプリフォントの場合 
			byte[] typ = dt.getCharType();
			mPenKnj.setColor(pn.getColor());
			mPenKnj.setTextSize(pn.getTextSize());
			mPenKnj.setTextScaleX(pn.getTextScaleX());

			for (int i = 0; i < cw.length; i++) {
				// Characters of type 2 use mPenKnj, which keeps app font 0 but copies the colour,
				// size and scale of the main paint.
				if(2 != typ[i]) {
					// 英数は表示フォントペンを使って描画
					this.drawText(str, i,i+1, x, y, pn);
				} else {
					// 漢字の場合には漢字フォントペンを使って描画
					this.drawText(str, i,i+1, x, y, mPenKnj);
				}
				x += cw[i] + sp;
			}
		}
	}

	/********************************************************
	 * 縦書きのテキスト描画 
	 *
	 * @param dt:		スタンプ情報を含むクラス
	 */
	private void writeTextV(DataText dt){
		boolean bsys = ((SelectFontActivity.SY_FONT_FLG & dt.getFontType()) == SelectFontActivity.SY_FONT_FLG) ? true : false;

		float[] cw = dt.getCharWidth();
		// 1文字の長さ.
		float ow = dt.getAllWidth();
		// 1文字の高さ
		float ch = dt.getHeight();
		// 文字の間隔  幅と高が異方性を持っているので
		float sp = dt.getSpace();
		// 書き込みの開始位置
		float ofx = dt.getDrawPos().x;
    	float y = dt.getDrawPos().y;
		String str = dt.getText();
		Paint pn = dt.getPaint();

		putLogE("write V sp:"+sp);
		// A copy of the main paint that gets the vertical typeface, so the main paint is left
		// unchanged.
		Paint vpen = new Paint(pn);
		// 縦書き用のフォントを選択
		Typeface tf = getTypefaceByType(dt.getFontType(), true);	// 縦書きのフォントを選択 
		if(null != tf) {
			putLogD("VertForn:");
			vpen.setTypeface(tf);
		}

		// テキストの描画
		byte[] typ = dt.getCharType();
		int len = str.length();
		float x;
		if(bsys) {
			for (int i=0; i < len; i++) {
				String stmp = str.substring(i, i+1);
				x = ofx;
				// 文字の長さが異なる場合のセンタリング
				if(ow > cw[i]) {
					x += (ow -cw[i])/2;
				}

				// Type 1 characters switch to the vertical pen and are re-centred using that pen's
				// measured width.
				if((null != vpen) && (1 == typ[i])) {
					// 半角についてはフォントの切り替え
					float vcw = vpen.measureText(stmp);
					x = (ow -vcw)/2 +ofx;
					this.drawText(stmp, x, y, vpen);
				} else {
					this.drawText(stmp, x, y, pn);
				}

				// Each character moves down by the character height plus the spacing.
				y += ch + sp;
			}
		} else {
			// アプリメインフォントの場合 
			mPenKnj.setColor(pn.getColor());
			mPenKnj.setTextSize(pn.getTextSize());
			mPenKnj.setTextScaleX(pn.getTextScaleX());
			
			for (int i=0; i < len; i++) {
				String stmp = str.substring(i, i+1);
				x = ofx;
				
				// 文字の長さが異なる場合のセンタリング
				if(ow > cw[i]) {
					x += (ow -cw[i])/2;
				}

				// With app fonts, type 1 characters use the vertical pen, type 2 characters use
				// mPenKnj, and all others use the main paint. Each is centred by its own pen's
				// width.
				if(1 == typ[i]) {
					// 半角文字は縦書きフォントペンで
					float vcw = vpen.measureText(stmp);
					x = (ow -vcw)/2 +ofx;
					this.drawText(stmp, x, y, vpen);
				} else if(2 == typ[i]) {
					// 全角文字は置き換えフォントペンで 
					float kcw = mPenKnj.measureText(stmp);
					x = (ow -kcw)/2 +ofx;
					this.drawText(stmp, x, y, mPenKnj);
				}  else {
					this.drawText(stmp, x, y, pn);
				}

				y += ch + sp;
			}
		}
	}
	
	/********************************************************
	 * ログの取得
	 *
	 * @param smsg:		ログ内容
	 */
	private static void putLogD(final String smsg) {
		if(D) Log.d(sTag, smsg);
	}

	/********************************************************
	 * ログの取得
	 *
	 * @param smsg:		ログ内容
	 */
	private static void putLogE(final String smsg) {
		if(D) Log.e(sTag, smsg);
	}
}
