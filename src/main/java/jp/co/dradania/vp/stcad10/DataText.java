package jp.co.dradania.vp.stcad10;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

/**
 * One text item of a stamp: the string, its font and format, the character spacing levels and
 * the per-character metrics. Metrics are measured once at BASE_SIZE and scaled to the current
 * size, so the getters are valid before any paint exists. Widths and heights never include the
 * spacing; getSpace and getAllSpace give it separately.
 */
public class DataText {
//*****************************************************************************
//		テキスト項目データ
//*****************************************************************************
	/** 計測基準の文字サイズ(MakeFreeEditViewの1文字48の見積もりと同じ) */
	private static final float BASE_SIZE = 48.0f;
	/** 文字間隔の段数 */
	private static final int LV_MIN = 0;
	private static final int LV_MAX = 10;
	private static final int DEFAULT_LV = 1;
	/** 1段あたりの文字間隔(文字サイズの%) */
	private static final int LV_RATE100 = 10;

	/** 文字種別: その他の全角 */
	private static final byte CHR_FULL = 0;
	/** 文字種別: 半角 */
	private static final byte CHR_HALF = 1;
	/** 文字種別: 漢字 */
	private static final byte CHR_KANJI = 2;

	//書式
	private String mText = "";
	private boolean mVertical = false;
	private boolean mBlack = true;
	private byte mLayout = 1;
	private boolean mAspectFree = false;
	//フォント
	private int mFontType = 0;
	private String mTypeName = null;
	private String mFontPath = null;
	private Typeface mTypeface = null;
	//文字間隔(目標段数と描画時の段数)
	private int mTargetLv = DEFAULT_LV;
	private int mSpaceLv = DEFAULT_LV;
	//計測値(BASE_SIZE時)
	private float[] mBaseCw = new float[0];
	private byte[] mCharType = new byte[0];
	private float mBaseAscent = -BASE_SIZE;
	private float mBaseLineH = BASE_SIZE;
	//描画状態
	private float mSize = BASE_SIZE;
	private Paint mPaint = null;
	private PointF mDrawPos = new PointF(0, 0);

	public DataText() {
		updateCharInfo();
	}

	/**
	 * Independent copy. The paint is not copied, so the next draw builds one that matches the
	 * copy's colour, font and size.
	 */
	public DataText(DataText src) {
		mText = src.mText;
		mVertical = src.mVertical;
		mBlack = src.mBlack;
		mLayout = src.mLayout;
		mAspectFree = src.mAspectFree;
		mFontType = src.mFontType;
		mTypeName = src.mTypeName;
		mFontPath = src.mFontPath;
		mTypeface = src.mTypeface;
		mTargetLv = src.mTargetLv;
		mSpaceLv = src.mSpaceLv;
		mBaseCw = src.mBaseCw.clone();
		mCharType = src.mCharType.clone();
		mBaseAscent = src.mBaseAscent;
		mBaseLineH = src.mBaseLineH;
		mSize = src.mSize;
		mDrawPos = new PointF(src.mDrawPos.x, src.mDrawPos.y);
	}

	/**
	 * Copy of org with the font of fnt.
	 */
	public DataText(DataText org, DataText fnt) {
		this(org);
		mFontType = fnt.mFontType;
		mTypeName = fnt.mTypeName;
		mFontPath = fnt.mFontPath;
		mTypeface = fnt.mTypeface;
		updateCharInfo();
	}

	public String getText() {
		return mText;
	}
	public void setText(String s) {
		mText = (s != null) ? s : "";
		updateCharInfo();
	}

	public boolean isVertical() {
		return mVertical;
	}
	public void setVerticalMode(boolean v) {
		mVertical = v;
	}

	public boolean isBlack() {
		return mBlack;
	}
	public void setBlackMode(boolean b) {
		mBlack = b;
		if (mPaint != null) {
			mPaint.setColor(b ? Color.BLACK : Color.WHITE);
		}
	}

	/** 0:左/上詰め 1:中寄せ 2:右/下詰め */
	public byte getLayout() {
		return mLayout;
	}
	public void setLayout(byte lay) {
		mLayout = lay;
	}

	public boolean isAspectFree() {
		return mAspectFree;
	}
	public void setAspectFree(boolean f) {
		mAspectFree = f;
	}

	/**
	 * 0 to 4 index the app fonts, SY_FONT_FLG|i the system fonts, and -1 is a font whose name
	 * was not found.
	 */
	public int getFontType() {
		return mFontType;
	}
	/** The typeface and name are left as they are. */
	public void setFontType(int typ) {
		mFontType = typ;
	}

	/** 表示名(システムフォントはファミリ名、不明なフォントは読み込んだ名前) */
	public String getTypeName() {
		return mTypeName;
	}
	/**
	 * With resolveType the type is looked up from the display name, -1 when nothing matches.
	 */
	public void setTypeName(String name, boolean resolveType) {
		mTypeName = name;
		if (resolveType) {
			int typ = SelectFontActivity.findFontType(name, false);
			if (typ != mFontType) {
				mFontType = typ;
				mFontPath = null;
				SetTypeface(null);
			}
		}
	}

	/**
	 * XMLのフォント名(正式名)から設定。An app font gets its display name; system and unknown
	 * names are kept as read, so the writer gives the same name back.
	 */
	public void setTypeWithRealName(String realName) {
		mFontType = SelectFontActivity.findFontType(realName, true);
		if ((SelectFontActivity.SY_FONT_FLG & mFontType) == 0) {
			mTypeName = SelectFontActivity.FONT_NAMES[mFontType];
		} else {
			mTypeName = realName;
		}
		mFontPath = null;
		SetTypeface(null);
	}

	public void setSysTypeName(String name, int typ, boolean flag) {
		mTypeName = name;
		mFontType = typ;
		mFontPath = null;
		Typeface tf = null;
		int idx = typ & 0xff;
		if (idx < SelectFontActivity.SY_FONTS.length) {
			tf = Typeface.create(SelectFontActivity.SY_FONTS[idx].mTy, SelectFontActivity.SY_FONTS[idx].mSt);
		}
		SetTypeface(tf);
	}

	/** Loads the TTF; the type and name are set by the caller. */
	public void setExTypeface(String ttfPath, boolean flag) {
		mFontPath = ttfPath;
		Typeface tf = null;
		try {
			tf = Typeface.createFromFile(ttfPath);
		} catch (RuntimeException e) {
			// ファイルが無い
		}
		SetTypeface(tf);
	}

	public String getFontNamePath() {
		return mFontPath;
	}

	/** Null until set; DrawStampCanvas loads the font when it sees null. */
	public Typeface getTypeface() {
		return mTypeface;
	}
	public void SetTypeface(Typeface tf) {
		mTypeface = tf;
		if (mPaint != null) {
			mPaint.setTypeface(tf);
		}
		updateCharInfo();
	}

	public int getTargetSpaceLv() {
		return mTargetLv;
	}
	/** Clamped, so stepping past either end leaves the level unchanged. */
	public void setTargetSpaceLv(int lv) {
		mTargetLv = clampLv(lv);
	}

	public void setDefaltSpaceLv() {
		mTargetLv = DEFAULT_LV;
		mSpaceLv = DEFAULT_LV;
	}
	/** 標準段数の文字間隔(現在の文字サイズ) */
	public float getDefaltSpace() {
		return mSize * DEFAULT_LV * LV_RATE100 / 100.0f;
	}

	/** 目標段数の文字間隔(文字サイズの%) XMLのSpace */
	public int getTargetSpaceRate100() {
		return mTargetLv * LV_RATE100;
	}
	/** The nearest level, clamped. */
	public void setTargetSpaceRate100(float rate100) {
		mTargetLv = clampLv(Math.round(rate100 / LV_RATE100));
	}

	/** 描画時の段数 */
	public void setSpaceLv(int lv) {
		mSpaceLv = clampLv(lv);
	}
	/** 文字間の間隔(描画時の段数、現在の文字サイズ) */
	public float getSpace() {
		return mSize * mSpaceLv * LV_RATE100 / 100.0f;
	}
	public float getAllSpace() {
		if (mText.length() <= 1) {
			return 0;
		}
		return (mText.length() - 1) * getSpace();
	}

	/**
	 * The largest level whose spacing fits freeLength at the current size. With no gap the top
	 * level is returned, and the lowest when nothing fits.
	 */
	public int getMaxLevelFromSpace(float freeLength) {
		int gaps = mText.length() - 1;
		if (gaps <= 0) {
			return LV_MAX;
		}
		// トリム後の再描画で丸め誤差により段数が下がらないように
		float eps = Math.max(0.01f, mSize * 1e-4f);
		for (int lv = LV_MAX; lv > LV_MIN; lv--) {
			if (gaps * mSize * lv * LV_RATE100 / 100.0f <= freeLength + eps) {
				return lv;
			}
		}
		return LV_MIN;
	}

	public float getBaseSize() {
		return BASE_SIZE;
	}
	/** 間隔なしの文字列幅(BASE_SIZE時)。Never 0, so it can divide. */
	public float getBaseWidth() {
		float w = mVertical ? maxOf(mBaseCw) : sumOf(mBaseCw);
		return (w > 0) ? w : BASE_SIZE;
	}
	/** 間隔なしの文字列高さ(BASE_SIZE時) */
	public float getBaseHeight() {
		return mVertical ? Math.max(mText.length(), 1) * mBaseLineH : mBaseLineH;
	}

	public void setSize(float textSize) {
		mSize = textSize;
		if (mPaint != null) {
			mPaint.setTextSize(textSize);
		}
	}

	/** 横書きは文字幅の合計、縦書きは最大の文字幅。間隔は含まない */
	public float getAllWidth() {
		return (mVertical ? maxOf(mBaseCw) : sumOf(mBaseCw)) * mSize / BASE_SIZE;
	}
	/** 縦書きの文字高さの合計。間隔は含まない */
	public float getAllHeight() {
		return mVertical ? mText.length() * getHeight() : getHeight();
	}
	/** 1文字の高さ */
	public float getHeight() {
		return mBaseLineH * mSize / BASE_SIZE;
	}
	/** ベースラインから文字上端まで(ascent、負の値) */
	public float getTopOffset() {
		return mBaseAscent * mSize / BASE_SIZE;
	}

	/** 現在の文字サイズでの各文字幅 */
	public float[] getCharWidth() {
		float[] cw = new float[mBaseCw.length];
		for (int i = 0; i < cw.length; i++) {
			cw[i] = mBaseCw[i] * mSize / BASE_SIZE;
		}
		return cw;
	}
	/** 0:全角 1:半角 2:漢字 */
	public byte[] getCharType() {
		return mCharType;
	}

	/**
	 * 文字情報の再計算。Measures the text at BASE_SIZE with the typeface, or the default one.
	 */
	public void updateCharInfo() {
		Paint pn = new Paint();
		pn.setTypeface((mTypeface != null) ? mTypeface : Typeface.DEFAULT);
		pn.setTextScaleX(1.0f);
		pn.setTextSize(BASE_SIZE);

		int n = mText.length();
		float[] cw = new float[n];
		byte[] typ = new byte[n];
		for (int i = 0; i < n; i++) {
			cw[i] = pn.measureText(mText, i, i + 1);
			typ[i] = charType(mText.charAt(i));
		}
		mBaseCw = cw;
		mCharType = typ;

		Paint.FontMetrics fm = pn.getFontMetrics();
		if (fm.descent - fm.ascent > 0) {
			mBaseAscent = fm.ascent;
			mBaseLineH = fm.descent - fm.ascent;
		} else {
			// 計測できない場合は1文字を正方形とみなす
			mBaseAscent = -BASE_SIZE;
			mBaseLineH = BASE_SIZE;
		}
	}

	public Paint getPaint() {
		return mPaint;
	}
	/** With update the paint takes the current size and the metrics are measured again. */
	public void setPaint(Paint p, boolean update) {
		mPaint = p;
		if (update) {
			if (p != null) {
				p.setTextSize(mSize);
			}
			updateCharInfo();
		}
	}

	/** x: 左端 y: 最初の文字のベースライン */
	public PointF getDrawPos() {
		return mDrawPos;
	}
	public void setDrawPos(float x, float y) {
		mDrawPos.set(x, y);
	}

	/**
	 * True when everything the user can edit is the same: text, layout, colour, direction,
	 * target spacing and font.
	 */
	public boolean isSameFormat(DataText other) {
		if (other == null) {
			return false;
		}
		return mText.equals(other.mText)
				&& mLayout == other.mLayout
				&& mBlack == other.mBlack
				&& mVertical == other.mVertical
				&& mTargetLv == other.mTargetLv
				&& mFontType == other.mFontType
				&& ((mTypeName == null) ? (other.mTypeName == null) : mTypeName.equals(other.mTypeName));
	}

	private static int clampLv(int lv) {
		return Math.max(LV_MIN, Math.min(LV_MAX, lv));
	}

	private static byte charType(char c) {
		if (c < 0x0100 || (0xFF61 <= c && c <= 0xFFDC) || (0xFFE8 <= c && c <= 0xFFEE)) {
			return CHR_HALF;
		}
		if (Character.isSurrogate(c) || Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
			return CHR_KANJI;
		}
		return CHR_FULL;
	}

	private static float sumOf(float[] a) {
		float s = 0;
		for (float f : a) {
			s += f;
		}
		return s;
	}

	private static float maxOf(float[] a) {
		float m = 0;
		for (float f : a) {
			m = Math.max(m, f);
		}
		return m;
	}
}
