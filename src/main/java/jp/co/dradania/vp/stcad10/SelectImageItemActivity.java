/*
 * Shows the images of one category as a scrollable grid of square thumbnails, three per row, split
 * between a left and a right tab, for the image type and category given in the launching intent.
 * Tapping a thumbnail either returns the chosen item or starts the next screen. initHeaderView
 * reads the type and category, and onCreate sets up the tabs and starts a background thread. That
 * thread queries StampContentsDB and builds TableRows; resetTableLayout then attaches the active
 * tab's rows and loads thumbnails only for the rows on screen. After each scroll stops,
 * wait_draw_ThumbThread reloads the visible cells and prefetches one screen above and below. A
 * shared TouchState, changed only through requestTouchMode, decides whether selecting, loading or
 * tab switching runs, and running loaders stop as soon as it changes.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses the fields and helpers it inherits from GuidanceActivity (idLayout, idTitle, idGuidTxt,
 * iGuidProgress, mImgR_Btn, mEditIcon, onoffButtonImg, the settings accessors and the Lg* loggers)
 * without declaring them here.
 */
public class SelectImageItemActivity extends GuidanceActivity {
	// ***** 起動時に受け取るパラメータのKey *****
	public static final String KEY_CATEGORY = "ImageCategory";
	/**
	 * Byte extra whose bit 0 is TYP_FLG_PREV and whose other bits, after masking with TYP_MASK,
	 * give one of the TYP_ values below.
	 */
	public static final String KEY_IMAGE_TYPE = "ImageType";

	// ***** 選択した画像を返すためのKey *****
	public static final String DATKEY_ITEM = "BmpItemInput";
	private final String sTag = "SelectImageItemActivity";

	/**
	 * The code compares these codes by size, not just by equality: values of TYP_FREE and above
	 * hand the tapped item back to the caller, and values of TYP_FREE_FRAM and above read frame
	 * tables. Changing a value can therefore change which branch a type takes.
	 */
	public static final byte TYP_UNKNOWN = 0x00;
	public static final byte TYP_BASIC = 0x10; // 基本画
	public static final byte TYP_SAVE = 0x30; // お気に入り保存画像
	public static final byte TYP_DOWNLOAD = 0x20; // ダウンロード画像
	public static final byte TYP_FREE = 0x40; // フレーム付き画像
	public static final byte TYP_FREE_BPICT = 0x44; // フレーム用背景
	public static final byte TYP_FREE_DPICT = 0x48; // フレーム用透過画像
	public static final byte TYP_FREE_FRAM = 0x50; // フレーム枠

	/**
	 * Clears bit 0 (the flag) and the sign bit; for example an extra of 0x31 gives mPrvBack true
	 * and mType 0x30, which is TYP_SAVE.
	 */
	public static final byte TYP_MASK = 0x7E;
	public static final byte TYP_FLG_PREV = 0x01; // 強制リターン、フラグ

	/**
	 * Each TableRow carries one of these as a Byte tag; every loop that loads or resets thumbnails
	 * skips ROW_TYPE_TXT rows.
	 */
	private static final byte ROW_TYPE_TXT = 0;
	private static final byte ROW_TYPE_IMG = 1;

	/**
	 * Values of TouchState. Only one mode is held at a time, and requestTouchMode is the only code
	 * that changes it.
	 */
	private static final byte TOUCHFREE = 0;
	private static final byte TOUC_IMG_SEL = 1;
	private static final byte TOUC_SCROLL = 2;
	private static final byte TOUC_CHNG_TAB = 3;

	/**
	 * INTERNAL loads item paths from the app assets with loadBasicImage; EXTERNAL loads them as
	 * file paths with loadImage.
	 */
	private static final byte INTERNAL = 0;
	private static final byte EXTERNAL = 1;

	/**
	 * When set, onPause stores "right tab off" for this type, so the next launch opens on the left
	 * tab. It is set on back key and when leaving through a selection.
	 */
	private boolean mInitTab = false;
	/**
	 * Taken from TYP_FLG_PREV; on back key it makes the screen start SelectCategoryActivity.
	 */
	private boolean mPrvBack = false;
	private byte mType = TYP_UNKNOWN;
	private ScrollView mScroll;

	/**
	 * Category number passed to the DB queries and stored in every StampItemData that setImage
	 * creates. In the non-frame, non-save branch a value of 256 or more selects EXTERNAL files.
	 */
	private int miCategory = -1;
	/**
	 * Side length of one square cell: a third of the display width, rounded up.
	 */
	private int mimg_w = 0;
	private Thread mth_wait_draw = null;
	private Thread mth_UpDownAreaBuff = null;

	/**
	 * Thumbnails for the on-screen rows, in row order, three entries per image row (null for an
	 * empty cell). clear_setAreaImage reads it by the same count.
	 */
	private List<Bitmap> mBmpArry = new ArrayList<Bitmap>();
	/**
	 * Prefetch buffers for rows below the visible range and above it, each three entries per image
	 * row. The UI thread fills them with paths and the prefetch thread fills them with bitmaps.
	 */
	private List<ImgBuffer> mImgBuffDn = new ArrayList<ImgBuffer>();
	private List<ImgBuffer> mImgBuffUp = new ArrayList<ImgBuffer>();
	private byte mFileMd = INTERNAL;

	private List<TableRow> mLTabRows = null;
	private List<TableRow> mRTabRows = null;
	/**
	 * [0] to [2] are the blank backgrounds for columns 0 to 2, [3] is the background of an empty
	 * cell, and [4] is a scratch bitmap for the pressed look. Because [4] is shared, only one cell
	 * can look pressed at a time.
	 */
	private Bitmap[] mBmpBase = new Bitmap[5];
	private ImageView mRIconView = null;
	private ImageView mLIconView = null;
	private Bitmap[] mRTabIcon = new Bitmap[2];
	private Bitmap[] mLTabIcon = new Bitmap[2];

	private RelativeLayout mEditLayout = null;
	private RelativeLayout mEditBtn = null;

	private String mCatTitle = null;
	private Bitmap[] mBmBtnDel = new Bitmap[2];
	private Bitmap mBmDelIcon = null;
	/**
	 * Items marked for deletion. It is non-null only between resetSaveMode(true) and
	 * resetSaveMode(false).
	 */
	private List<StampItemData> mDelItems = null;

	/**
	 * Screen y bounds used by search_loadDispImage: a row counts as visible when the top of its
	 * first image lies between them.
	 */
	private int mTopPos = 0;
	private int mBottomPos = 0;
	/**
	 * Current visible row range, and the previous range that is reset to blank backgrounds before
	 * new thumbnails are shown; -1 means no range.
	 */
	private int mStartRow = -1;
	private int mEndRow = -1;
	private int mPastStRow = -1;
	private int mPastEnRow = -1;

	/**
	 * volatile because the scroll-wait, prefetch and layout threads poll it to decide whether to
	 * keep working.
	 */
	private volatile byte TouchState = 0;
	private static final int DIALOG_ID_DELETE = 25497600;
	/**
	 * Guards the check-then-set in requestTouchMode. It is static, so it is shared by all
	 * instances.
	 */
	private static final Object tlock = new Object();

	/**
	 * Callback for the delete confirmation dialog; only OK does anything, starting the background
	 * delete.
	 */
	private final Gy18xManager.OnMyDialog mDelDlg = new Gy18xManager.OnMyDialog() {
		@Override
		public void procBack() {
		}

		@Override
		public void procOK() {
			createDeleteWaitThread();
		}

		@Override
		public void procCANCEL() {
		}

	};

	// スクロール停止後にサムネイル描画を開始する
	private final Runnable checkScroll = new Runnable() {
		@Override
		public void run() {
			// Runs 80 ms after a finger leaves the scroll view, and starts the settle-wait thread
			// only when no other mode holds TouchState.
			if (TouchState == 0) {
				wait_draw_ThumbThread();
			}
		}
	};

	// サムネイル画像に設定されるタッチリスナ
	private final View.OnTouchListener mOnTouch = new View.OnTouchListener() {
		// Drawable shown before the press, kept so that cancel or a non-edit release can restore
		// it.
		private BitmapDrawable mDownImg = null;

		// Returns 0 for ACTION_DOWN, 1 for ACTION_UP, and -1 for any other action or a cell
		// without an item. On down it copies the current thumbnail into mBmpBase[4] and darkens it
		// with a translucent black fill, but only when TOUC_IMG_SEL is granted.
		private int onoffImageProc(int act, ImageView v, boolean bedit, float y) {
			int rt = -1;
			StampItemData item = (StampItemData) v.getTag();
			if (item != null) {
				if (act == MotionEvent.ACTION_DOWN) {
					requestTouchMode(TOUC_IMG_SEL, TOUC_IMG_SEL);
					if (TOUC_IMG_SEL == TouchState) {
						mDownImg = (BitmapDrawable) v.getDrawable();
						Canvas cnvs = new Canvas(mBmpBase[4]);
						if (mDownImg != null) {
							cnvs.drawBitmap(mDownImg.getBitmap(), 0, 0, null);
						}
						cnvs.drawColor(0x40000000);
						v.setImageBitmap(mBmpBase[4]);
					}
					rt = 0;
				} else if (MotionEvent.ACTION_CANCEL == act) {
					Lge("SelImage", "## imgvw: cancel: y:" + y);
					if (mDownImg != null) {
						v.setImageBitmap(mDownImg.getBitmap());
					}
					mDownImg = null;
					requestTouchMode(TOUCHFREE, TOUC_IMG_SEL);
				} else if (MotionEvent.ACTION_UP == act) { // 上げた時！
					if (TOUC_IMG_SEL == TouchState) {
						if (bedit) {
							Bitmap inp;
							if (INTERNAL == mFileMd) {
								// In edit mode the release toggles a mark. A content count of 0 or
								// more means unmarked: the thumbnail is redrawn with the delete
								// icon, the count set to -1 and the item added to mDelItems.
								// Otherwise the thumbnail is redrawn plain, the count set back to
								// 1 and the item taken out of the list.
								inp = StampFileManager.loadBasicImage(getResources().getAssets(), item.getFilePath());
							} else {
								inp = StampFileManager.loadImage(item.getFilePath(), 0);
							}
							if ((null != inp) && (null != mDownImg)) {
								Bitmap bm = mDownImg.getBitmap();
								if (item.getContentCount() >= 0) {// 選択内容を削除
									syncThumIconImage(bm, inp, true, mBmDelIcon);
									item.setContentCount(-1);
									mDelItems.add(item);
								} else {// 選択を取り消す
									syncThumIconImage(bm, inp, true, null);
									item.setContentCount(1);
									if (null != mDelItems) {
										for (int i = 0; i < mDelItems.size(); i++) {
											if (mDelItems.get(i) == item) {
												mDelItems.remove(i);
											}
										}
									}
								}
								inp.recycle();
								v.setImageBitmap(bm);
							}
							requestTouchMode(TOUCHFREE, TOUC_IMG_SEL);
						} else {
							if (null != mDownImg) {
								v.setImageBitmap(mDownImg.getBitmap());
								mDownImg = null;
							}
						}
					}
					rt = 1;
				}
			}
			return rt;
		}

		// The row is acted on only while this view holds TOUC_IMG_SEL, so taps during scroll
		// loading or tab changes are ignored. Returning false for -1 leaves the event unconsumed.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean bedit = (null != mEditLayout && View.VISIBLE == mEditLayout.getVisibility());
			int rt = onoffImageProc(event.getAction(), (ImageView) v, bedit, event.getY());
			if (TOUC_IMG_SEL != TouchState) {
				return (-1 == rt) ? false : true;
			}
			if (1 == rt) {
				if (bedit) {
					// In edit mode the mark toggle done in onoffImageProc is the whole action, and
					// the view stays enabled.
					return (-1 == rt) ? false : true;
				}
				// タッチイベントの二度押し防止
				v.setEnabled(false);
				// Types of TYP_FREE and above hand the item back to the caller; lower types start
				// the next screen.
				if (TYP_FREE <= mType) {
					returnCalledActivity(v);
				} else {
					startNextActivity(v);
				}
			}
			return (-1 == rt) ? false : true;
		}

	};

	/**
	 * Only chooses the layout resource; everything else is set up in the lifecycle methods.
	 */
	public SelectImageItemActivity() {
		idLayout = R.layout.select_image_item;
	}

	/**
	 * Decodes the extras before calling super.initHeaderView, because title, guidance text and
	 * progress must already be set when the base builds the header. For example, category 12 of a
	 * basic type leaves mFileMd INTERNAL, while category 300 makes it EXTERNAL.
	 */
	@Override
	protected void initHeaderView() {
		createBaseBmp();
		iGuidProgress = 0;
		Bundle ex = getIntent().getExtras();
		if (null != ex) {
			mType = ex.getByte(KEY_IMAGE_TYPE);
			mPrvBack = (0 != (mType & TYP_FLG_PREV));
			mType &= TYP_MASK;

			// Frame-list types read the category but leave mFileMd INTERNAL; the right tab
			// switches it later.
			if (TYP_FREE_FRAM <= mType) {
				idTitle = R.string.item_sel_0002;
				miCategory = ex.getInt(KEY_CATEGORY);
				mCatTitle = getString(R.string.item_sel_0002);
			} else if (TYP_SAVE == mType) {
				iGuidProgress = 65;
				idTitle = R.string.txt_menu0000_5;
				idGuidTxt = R.string.item_guid0003;
				mFileMd = EXTERNAL;
				miCategory = 0x10000000;
				mCatTitle = getString(R.string.txt_menu0000_5);
			} else {
				idGuidTxt = R.string.txt_guid0000_2;
				iGuidProgress = 49;
				miCategory = ex.getInt(KEY_CATEGORY);
				if (0x10000000 == miCategory) {// 保存画像用特殊カテゴリ番号、画像
					idTitle = R.string.item_type_save_pict;
					mCatTitle = getString(R.string.item_type_save_pict);
				}
				if (256 <= miCategory) {
					mFileMd = EXTERNAL;
				} else {
					mFileMd = INTERNAL;
				}
			}
		}
		super.initHeaderView();
	}

	/**
	 * Only the saved-image type gets the delete bitmaps, the hidden delete panel and a header
	 * right button that enters edit mode through resetSaveMode(true).
	 */
	@Override
	protected void initButtons() {
		if (TYP_SAVE == mType) {
			mBmDelIcon = BitmapFactory.decodeResource(getResources(), R.drawable.a_150102_btn_delete_f);
			mBmBtnDel[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_1501_navi_edit_delete);
			mBmBtnDel[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_1501_navi_edit_delete_d);
			initEditLayout();

			mImgR_Btn = (ImageView) findViewById(R.id.hd_right_img);
			if (mImgR_Btn != null) {
				mEditBtn = (RelativeLayout) findViewById(R.id.rel_lay_hd_R);
				mImgR_Btn.setImageBitmap(mEditIcon[0]);
				mImgR_Btn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int rt = onoffButtonImg(event, (ImageView) v, mEditIcon);
						if (1 == rt) {
							resetSaveMode(true);
						}
						return (-1 == rt) ? false : true;
					}

				});
				TextView tv = (TextView) findViewById(R.id.hd_right_txt);
				if (null != tv) {
					tv.setText(getString(R.string.hd_title_del_content));
				}
			}
		}
	}

	/**
	 * Recycles every bitmap this activity decoded or created, then frees the prefetch buffers and
	 * the visible thumbnails.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		int i;

		for (i = 0; i < mRTabIcon.length; i++) {
			if (null != mRTabIcon[i]) {
				mRTabIcon[i].recycle();
				mRTabIcon[i] = null;
			}
		}

		for (i = 0; i < mLTabIcon.length; i++) {
			if (null != mLTabIcon[i]) {
				mLTabIcon[i].recycle();
				mLTabIcon[i] = null;
			}
		}

		for (i = 0; i < mBmpBase.length; i++) {
			if (null != mBmpBase[i]) {
				mBmpBase[i].recycle();
				mBmpBase[i] = null;
			}
		}

		if (null != mBmDelIcon) {
			mBmDelIcon.recycle();
			mBmDelIcon = null;
		}

		for (i = 0; i < mBmBtnDel.length; i++) {
			if (null != mBmBtnDel[i]) {
				mBmBtnDel[i].recycle();
				mBmBtnDel[i] = null;
			}
		}

		destroyUpDownAreaBuff();
		destroyThumbBitmap();
	}

	/**
	 * setTypeToggleButton must run before createThumbnailThread, because the latter reads
	 * toggleButton1's checked state to choose which tab to clear and show.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInitTab = false;
		mScroll = (ScrollView) findViewById(R.id.scrollView1);
		if (null != mScroll) {
			setTypeToggleButton();
			// 当スレッドで作成スレッドを回す
			createThumbnailThread();
			// The listener only schedules checkScroll when a finger is lifted. It returns false so
			// the scroll view still scrolls normally.
			mScroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int ac = (event.getAction() & MotionEvent.ACTION_MASK);
					if (MotionEvent.ACTION_UP == ac) {
						Handler hd = new Handler();
						hd.postDelayed(checkScroll, 80);
					}
					return false;
				}
			});
		}
		// Types of TYP_FREE and above show no guidance bar or guidance text.
		if (TYP_FREE <= mType) {
			((ImageView) findViewById(R.id.hd_guidance_bar)).setVisibility(View.GONE);
			noGuidText();
		}
	}

	/**
	 * Stores, for each type with tabs, whether the right tab was selected, so that
	 * setTypeToggleButton can restore it. TYP_FREE_BPICT hides its tabs and stores nothing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		boolean TabR = false;
		ToggleButton tbn = (ToggleButton) findViewById(R.id.toggleButton2);
		if (null != tbn) {
			if (mInitTab) {
				TabR = false;
			} else {
				TabR = tbn.isChecked();
			}
		}
		switch (mType) {
		case TYP_BASIC:
			updateSetting("BasicImgTabR", TabR);
			break;
		case TYP_DOWNLOAD:
			updateSetting("DLoadImgTabR", TabR);
			break;
		case TYP_SAVE:
			updateSetting("SaveImgTabR", TabR);
			break;
		case TYP_FREE_FRAM:
			updateSetting("FreeFrameImgTabR", TabR);
			break;
		default:
			break;
		}
	}

	/**
	 * DIALOG_ID_DELETE builds the delete confirmation wired to mDelDlg; any other id falls through
	 * to the base.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		if (DIALOG_ID_DELETE == id) {
			dlg = Gy18xManager.createConfirmDlg(this, null, // タイトル
					R.string.msg_confirm_delete, // 本文
					android.R.string.ok, // OKボタン
					android.R.string.cancel, // キャンセル
					true, // キャンセル可能
					mDelDlg); // OKを押したときに呼ばれるコールバック
		} else {
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	/**
	 * Any back press first forces TOUC_CHNG_TAB, which stops running thumbnail loaders. Types
	 * above TYP_FREE then use default handling. The saved type with an edit panel handles back
	 * itself. Other types may first open the category screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean z = true;
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			requestTouchMode(TOUC_CHNG_TAB, TOUC_CHNG_TAB);
		}
		if (TYP_FREE < mType) {
			if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				mInitTab = true;
			}
			z = super.dispatchKeyEvent(event);
		} else if (TYP_SAVE == mType && null != mEditLayout) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
					// Back-down is consumed here so that only back-up acts for the saved type.
					return z;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				// A back press in edit mode leaves edit mode, shows the progress overlay and
				// rebuilds the grid so marked thumbnails lose their delete icon. Outside edit mode
				// it goes to the editor selection screen.
				if (mEditLayout.getVisibility() == View.VISIBLE) {
					resetSaveMode(false);
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.inc_proc);
					rl.setVisibility(View.VISIBLE);
					// 当スレッドで作成スレッドを回す
					createThumbnailThread();
					return z;
				} else {
					returnSelectEditor();
					return z;
				}
			}
			z = super.dispatchKeyEvent(event);
		} else {
			if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
				// CategoryMode 0 is passed for TYP_BASIC and 1 for any other type reaching here.
				if (mPrvBack) {
					// 次画面へ　：基本　or ダウンロードの選択へ
					Intent in = new Intent(getApplicationContext(), SelectCategoryActivity.class);
					if (null != in) {
						if (TYP_BASIC == mType) {
							in.putExtra("CategoryMode", (byte) 0);
						} else {
							in.putExtra("CategoryMode", (byte) 1);
						}
						in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(in);
					}
				}
				mInitTab = true;
			}
			z = super.dispatchKeyEvent(event);
		}
		return z;
	}

	/**
	 * true switches to edit mode: it hides the edit button, shows the delete panel and starts an
	 * empty mark list. false restores the normal header, sets the count of every marked item back
	 * to 1 and drops the list. Both then refresh the guidance text.
	 */
	private void resetSaveMode(boolean edit) {
		if (edit) {
			if (null != mEditBtn) {
				mEditBtn.setVisibility(View.INVISIBLE);
			}
			if (null != mEditLayout) {
				mEditLayout.setVisibility(View.VISIBLE);
			}
			TextView tv;
			tv = (TextView) findViewById(R.id.hd_title);
			tv.setText(getString(R.string.hd_title_del_content));
			idGuidTxt = R.string.item_guid0003del;
			mDelItems = new ArrayList<StampItemData>();
		} else {
			if (null != mEditBtn) {
				mEditBtn.setVisibility(View.VISIBLE);
			}
			TextView tv;
			tv = (TextView) findViewById(R.id.hd_title);
			if (null != tv) {
				tv.setText(getString(R.string.txt_menu0000_5));
			}
			mEditLayout.setVisibility(View.GONE);
			idGuidTxt = R.string.item_guid0003;
			if (null != mDelItems) {
				for (int i = 0; i < mDelItems.size(); i++) {
					mDelItems.get(i).setContentCount(1);
				}
				mDelItems.clear();
				mDelItems = null;
			}
		}
		changeGuidText();
	}

	/**
	 * サムネイル用の背景Bitmapを作成する。
	 */
	private void createBaseBmp() {
		// Display height becomes the lower visibility bound. Width is split into three cells: 1080
		// px gives 360, and 1081 px gives 361 so that three cells still cover it.
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// 画面下端位置
		mBottomPos = display.getHeight();
		Lgd("SelImg", "draw bottom:" + mBottomPos);

		int w = display.getWidth();
		if (0 != (w % 3)) {
			mimg_w = (w / 3) + 1;
		} else {
			mimg_w = (w / 3);
		}

		Paint pn = new Paint();
		pn.setStyle(Paint.Style.STROKE);
		pn.setStrokeJoin(Paint.Join.MITER);
		pn.setStrokeCap(Paint.Cap.SQUARE);
		pn.setColor(Color.argb(255, 0, 0, 0));
		pn.setStrokeWidth(2);

		// 背景Bitmap：左列
		mBmpBase[0] = Bitmap.createBitmap(mimg_w, mimg_w, (Build.VERSION.SDK_INT < 13) ? Bitmap.Config.ARGB_4444
				: Bitmap.Config.ARGB_8888);
		// Columns 0 and 1 draw a top and a right border and column 2 only a top border, so
		// neighbouring cells share one line. ARGB_4444 is used below API 13.
		Canvas cnvs = new Canvas(mBmpBase[0]);
		cnvs.drawColor(Color.argb(255, 255, 255, 255));
		// 画像上と右に枠
		cnvs.drawLine(0, 0, mimg_w, 0, pn);
		cnvs.drawLine(mimg_w, 0, mimg_w, mimg_w, pn);

		// 背景Bitmap：中列
		mBmpBase[1] = Bitmap.createBitmap(mimg_w, mimg_w, (Build.VERSION.SDK_INT < 13) ? Bitmap.Config.ARGB_4444
				: Bitmap.Config.ARGB_8888);
		cnvs.setBitmap(mBmpBase[1]);
		cnvs.drawColor(Color.argb(255, 255, 255, 255));
		// 画像上と右に枠
		cnvs.drawLine(0, 0, mimg_w, 0, pn);
		cnvs.drawLine(mimg_w, 0, mimg_w, mimg_w, pn);

		mBmpBase[2] = Bitmap.createBitmap(mimg_w, mimg_w, (Build.VERSION.SDK_INT < 13) ? Bitmap.Config.ARGB_4444
				: Bitmap.Config.ARGB_8888);
		cnvs.setBitmap(mBmpBase[2]);
		cnvs.drawColor(Color.argb(255, 255, 255, 255));
		// 画像上に枠
		cnvs.drawLine(0, 0, mimg_w, 0, pn);

		// Background for empty cells, filled with the thumbnail_default colour.
		mBmpBase[3] = Bitmap.createBitmap(mimg_w, mimg_w, (Build.VERSION.SDK_INT < 13) ? Bitmap.Config.ARGB_4444
				: Bitmap.Config.ARGB_8888);
		cnvs.setBitmap(mBmpBase[3]);
		cnvs.drawColor(getResources().getColor(R.color.thumbnail_default));
		cnvs.drawLine(0, 0, mimg_w, 0, pn);

		// Scratch bitmap for the pressed look, without alpha; it is overwritten on every press.
		mBmpBase[4] = Bitmap.createBitmap(mimg_w, mimg_w, Bitmap.Config.RGB_565);
	}

	/**
	 * カテゴリー（テーブルデータ）を取得する。
	 */
	private void initCategoryData() {
		// Runs on the background thread started by createThumbnailThread and builds both row
		// lists. A title already set in initHeaderView is cleared to null, so the header keeps it;
		// otherwise the title is read from column 0 of the category row.
		StampContentsDB db = new StampContentsDB(this, false);
		if (null == mCatTitle) {
			Cursor c = db.queryOneList(miCategory);
			if (null != c) {
				if (c.moveToFirst()) {
					mCatTitle = c.getString(0);
				}
				c.close();
			}
		} else {
			mCatTitle = null;
		}
		Cursor cldt;
		Cursor crdt = null;

		// Content type stored into each item per tab: normally left 2 and right 1, frames right 2,
		// and saved images left 1 and right 2 with the cursor read from the last row backwards.
		byte lftyp = 2;
		byte rftyp = 1;
		boolean reverse = false;
		// Frames query frame data for both tabs, the frame background only fills the left tab,
		// saved images take pictures and frames on the right and queryCategoryTex on the left, and
		// other types use the opposite arrangement.
		if (TYP_FREE_FRAM <= mType) {
			cldt = db.queryFrameDat(true, miCategory);
			crdt = db.queryFrameDat(false, miCategory);
			rftyp = 2;
		} else if (TYP_FREE_BPICT == mType) {
			// 無料フレーム用背景
			if (0x10000000 == miCategory) {
				cldt = db.queryCategoryPict(miCategory, true, true);
			} else {
				cldt = db.queryCategoryPict(miCategory, false, true);
			}
		} else if (TYP_SAVE == mType) {
			reverse = true;
			crdt = db.queryCategoryPicFrm(miCategory, false);
			cldt = db.queryCategoryTex(miCategory, false);
			lftyp = 1;
			rftyp = 2;
		} else {
			cldt = db.queryCategoryPicFrm(miCategory, true);
			crdt = db.queryCategoryTex(miCategory, true);
		}

		// TableRowデータの作成
		if (null != cldt) {
			mLTabRows = createTableRows(cldt, lftyp, reverse);
			cldt.close();
		}

		if (null != crdt) {
			if (TYP_FREE_FRAM <= mType) {
				// 右側は別のカテゴリ番号で作成する
				int leftcat = miCategory;
				// Right-tab frame items must carry a different category number, and setImage reads
				// miCategory, so the field is swapped during the build and restored afterwards.
				miCategory = 0x0FFFFFFF;
				mRTabRows = createTableRows(crdt, rftyp, reverse);
				miCategory = leftcat;
			} else {
				mRTabRows = createTableRows(crdt, rftyp, reverse);
			}
			crdt.close();
		}
		db.close();
	}

	/**
	 * Clears each slot before recycling it and then empties the list; callers put base bitmaps
	 * back on the ImageViews first.
	 */
	private void destroyThumbBitmap() {
		for (int i = 0; i < mBmpArry.size(); i++) {
			Bitmap tmp = mBmpArry.get(i);
			if (null != tmp) {
				mBmpArry.set(i, null);
				tmp.recycle();
			}
		}
		mBmpArry.clear();
	}

	/**
	 * Recycles the bitmaps loaded by the prefetch thread and empties both buffers. clearAllTab
	 * joins that thread before calling this.
	 */
	private void destroyUpDownAreaBuff() {
		Bitmap tmp;
		for (int i = 0; i < mImgBuffUp.size(); i++) {
			tmp = mImgBuffUp.get(i).mBmp;
			if (null != tmp) {
				tmp.recycle();
			}
		}
		mImgBuffUp.clear();

		for (int i = 0; i < mImgBuffDn.size(); i++) {
			tmp = mImgBuffDn.get(i).mBmp;
			if (null != tmp) {
				tmp.recycle();
			}
		}
		mImgBuffDn.clear();
	}

	/**
	 * Prefetches one screen of rows above and below the visible range. On the UI thread it
	 * collects the paths, three per image row with null for empty cells so that i % 3 gives the
	 * column. A background thread then loads bitmaps while TOUC_SCROLL is held, shows them on the
	 * UI thread and releases the mode. With a 1920 px screen and 360 px cells, up to 5 rows on
	 * each side are buffered.
	 */
	private void set_UpDownAreaBuff(final List<TableRow> RowsLst) {
		if ((null == mBmpBase[0]) || (null == RowsLst)) {
			requestTouchMode(TOUCHFREE, TOUC_SCROLL);
			return;
		}
		destroyUpDownAreaBuff();
		// ═════════　上下バッファの作成　═════════
		int rowarea = mBottomPos / mBmpBase[0].getHeight();
		int i, rw, c;

		// The upper buffer runs from the row just above mStartRow upwards; with mStartRow at -1 it
		// stays empty.
		for (rw = 1; rw <= rowarea; rw++) {
			i = mStartRow - rw;
			if (i < 0) {
				break;
			}
			TableRow tr = RowsLst.get(i);
			if (ROW_TYPE_IMG == ((Byte) tr.getTag()).byteValue()) {
				for (c = 0; c < 3; c++) {
					ImgBuffer bf = new ImgBuffer();
					ImageView iv = (ImageView) tr.getChildAt(c);
					StampItemData item = (StampItemData) iv.getTag();
					if (null != item) {
						bf.path = item.getFilePath();
					}
					mImgBuffUp.add(bf);
				}
			}
		}

		for (rw = 1; rw <= rowarea; rw++) {
			i = mEndRow + rw;
			if (i >= RowsLst.size()) {
				break;
			}
			TableRow tr = RowsLst.get(i);
			if (ROW_TYPE_IMG == ((Byte) tr.getTag()).byteValue()) {
				for (c = 0; c < 3; c++) {
					ImgBuffer bf = new ImgBuffer();
					ImageView iv = (ImageView) RowsLst.get(i).getChildAt(c);
					StampItemData item = (StampItemData) iv.getTag();
					if (null != item) {
						bf.path = item.getFilePath();
					}
					mImgBuffDn.add(bf);
				}
			}
		}

		// Bitmaps are loaded off the UI thread; the views are touched only in the runOnUiThread
		// block.
		mth_UpDownAreaBuff = new Thread(new Runnable() {
			@Override
			public void run() {
				Lgi(sTag, "run Thread --set_UpDownAreaBuff..");
				ImgBuffer bf;
				int i, icol;
				for (i = 0; i < mImgBuffDn.size(); i++) {
					// If another mode has taken over, the thread stops without releasing
					// TOUC_SCROLL; any bitmaps already loaded stay in the buffers until
					// destroyUpDownAreaBuff frees them.
					if (TOUC_SCROLL != TouchState) {
						return;
					}
					bf = mImgBuffDn.get(i);
					if (null != bf.path) {
						icol = (i % 3);
						bf.mBmp = load_addBmpArry(false, mBmpBase[icol], bf.path);
					}
				}
				for (i = 0; i < mImgBuffUp.size(); i++) {
					if (TOUC_SCROLL != TouchState) {
						return;
					}
					bf = mImgBuffUp.get(i);
					if (null != bf.path) {
						icol = (i % 3);
						bf.mBmp = load_addBmpArry(false, mBmpBase[icol], bf.path);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clear_set_UpDownAreaImg(RowsLst, false, mStartRow, mEndRow);
						requestTouchMode(TOUCHFREE, TOUC_SCROLL);
					}
				});
			}
		});
		mth_UpDownAreaBuff.start();
	}

	/**
	 * Walks the same rows in the same order as set_UpDownAreaBuff, so the running index ib matches
	 * the buffer index. clear=true puts the column base back on buffered cells, and clear=false
	 * shows the buffered bitmaps. Each cell is processed only while TouchState is TOUC_SCROLL.
	 */
	private void clear_set_UpDownAreaImg(final List<TableRow> RowsLst, boolean clear, int strow, int enrow) {
		if ((null == mBmpBase[0]) || (null == RowsLst) || (strow < 0) || (strow >= RowsLst.size())
				|| (enrow >= RowsLst.size())) {
			return;
		}
		Lgd("SelImg", "clear_set_UpDownAreaImg: strow:" + strow + " enrow:" + enrow);

		int rowarea = mBottomPos / mBmpBase[0].getHeight();
		int i, ib, rw, c;
		// In edit mode a marked item gets the delete icon painted onto its buffered bitmap before
		// it is shown.
		boolean bedit = (null != mEditLayout && View.VISIBLE == mEditLayout.getVisibility());

		// ═════════　上下バッファの画像を設定　═════════
		for (ib = 0, rw = 1; rw <= rowarea; rw++) {
			i = enrow + rw;
			if (i >= RowsLst.size()) {
				break;
			}
			TableRow tr = RowsLst.get(i);
			if (ROW_TYPE_IMG == ((Byte) tr.getTag()).byteValue()) {
				for (c = 0; c < 3; c++, ib++) {
					if (TOUC_SCROLL != TouchState) {
						return;
					}
					// When the buffer holds fewer entries than the rows walked, setting rw to
					// rowarea ends the outer loop as well.
					if (mImgBuffDn.size() <= ib) {
						rw = rowarea;
						break;
					}
					Bitmap bm = mImgBuffDn.get(ib).mBmp;
					ImageView iv = (ImageView) tr.getChildAt(c);
					if (null != iv) {
						StampItemData item = (StampItemData) iv.getTag();
						if (null != item) {
							if (bedit && (item.getContentCount() < 0)) {
								Bitmap inp;
								if (INTERNAL == mFileMd) {
									inp = StampFileManager.loadBasicImage(getResources().getAssets(),
											item.getFilePath());
								} else {
									inp = StampFileManager.loadImage(item.getFilePath(), 0);
								}
								syncThumIconImage(bm, inp, true, mBmDelIcon);
							}
						}
						if (bm != null) {
							// Only cells with a buffered bitmap are touched, whether clearing or
							// showing.
							if (clear) {
								iv.setImageBitmap(mBmpBase[c]);
							} else {
								iv.setImageBitmap(bm);
							}
						}
					}
				}
			}
		}

		for (ib = 0, rw = 1; rw <= rowarea; rw++) {
			i = strow - rw;
			if (i < 0) {
				break;
			}
			TableRow tr = RowsLst.get(i);
			if (ROW_TYPE_IMG == ((Byte) tr.getTag()).byteValue()) {
				for (c = 0; c < 3; c++, ib++) {
					if (TOUC_SCROLL != TouchState) {
						return;
					}
					if (mImgBuffUp.size() <= ib) {
						rw = rowarea;
						break;
					}
					Bitmap bm = mImgBuffUp.get(ib).mBmp;
					ImageView iv = (ImageView) tr.getChildAt(c);
					if (null != iv) {
						StampItemData item = (StampItemData) iv.getTag();
						if (null != item) {
							if (bedit && (item.getContentCount() < 0)) {
								Bitmap inp;
								if (INTERNAL == mFileMd) {
									inp = StampFileManager.loadBasicImage(getResources().getAssets(),
											item.getFilePath());
								} else {
									inp = StampFileManager.loadImage(item.getFilePath(), 0);
								}
								syncThumIconImage(bm, inp, true, mBmDelIcon);
							}
						}
						if (bm != null) {
							if (clear) {
								iv.setImageBitmap(mBmpBase[c]);
							} else {
								iv.setImageBitmap(bm);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows or clears thumbnails for rows strow to enrow of one tab. When showing, i steps through
	 * mBmpArry once per cell, in the order search_loadDispImage filled it. When clearing, only
	 * cells with an item get their column base back, and empty cells keep mBmpBase[3].
	 */
	private void clear_setAreaImage(boolean clear, boolean left, int strow, int enrow) {
		List<TableRow> RowsLst;
		if (left) {
			RowsLst = mLTabRows;
		} else {
			RowsLst = mRTabRows;
		}
		if ((null == RowsLst) || (strow < 0) || (strow >= RowsLst.size()) || (enrow >= RowsLst.size())) {
			return;
		}
		int i = 0;
		int rw, c;
		boolean bedit = (null != mEditLayout && View.VISIBLE == mEditLayout.getVisibility());
		for (rw = strow; rw <= enrow; rw++) {
			TableRow tr = RowsLst.get(rw);
			if (ROW_TYPE_IMG == ((Byte) tr.getTag()).byteValue()) {
				for (c = 0; c < 3; c++) {
					ImageView iv;
					StampItemData item;
					switch (c) {
					case 0:
						iv = (ImageView) tr.getChildAt(c);
						if (null != iv) {
							item = (StampItemData) iv.getTag();
							if (clear) {
								if (item != null) {// 画像が設定されているかのチェック
									iv.setImageBitmap(mBmpBase[0]);
								}
							} else {
								Bitmap bm;
								// A missing entry leaves the cell unchanged but still advances i,
								// so later cells stay aligned.
								if (i < mBmpArry.size()) {
									bm = mBmpArry.get(i);
								} else {
									bm = null;
								}
								if (item != null) {
									if (bedit && (item.getContentCount() < 0)) {
										Bitmap inp;
										if (INTERNAL == mFileMd) {
											inp = StampFileManager.loadBasicImage(getResources().getAssets(),
													item.getFilePath());
										} else {
											inp = StampFileManager.loadImage(item.getFilePath(), 0);
										}
										syncThumIconImage(bm, inp, true, mBmDelIcon);
									}
								}
								if (bm != null) {
									iv.setImageBitmap(bm);
								}
								i++;
							}
						}
						break;
					case 1:
						iv = (ImageView) tr.getChildAt(c);
						if (null != iv) {
							item = (StampItemData) iv.getTag();
							if (clear) {
								if (null != item) {
									iv.setImageBitmap(mBmpBase[1]);
								}
							} else {
								Bitmap bm;
								if (i < mBmpArry.size()) {
									bm = mBmpArry.get(i);
								} else {
									bm = null;
								}
								if (item != null) {
									if (bedit && (item.getContentCount() < 0)) {
										Bitmap inp;
										if (INTERNAL == mFileMd) {
											inp = StampFileManager.loadBasicImage(getResources().getAssets(),
													item.getFilePath());
										} else {
											inp = StampFileManager.loadImage(item.getFilePath(), 0);
										}
										syncThumIconImage(bm, inp, true, mBmDelIcon);
									}
								}
								if (null != bm) {
									iv.setImageBitmap(bm);
								}
								i++;
							}
						}
						break;
					case 2:
						iv = (ImageView) tr.getChildAt(c);
						if (null != iv) {
							item = (StampItemData) iv.getTag();
							if (clear) {
								if (null != item) {
									iv.setImageBitmap(mBmpBase[2]);
								}
							} else {
								Bitmap bm;
								if (i < mBmpArry.size()) {
									bm = mBmpArry.get(i);
								} else {
									bm = null;
								}
								if (item != null) {
									if (bedit && (item.getContentCount() < 0)) {
										Bitmap inp;
										if (INTERNAL == mFileMd) {
											inp = StampFileManager.loadBasicImage(getResources().getAssets(),
													item.getFilePath());
										} else {
											inp = StampFileManager.loadImage(item.getFilePath(), 0);
										}
										syncThumIconImage(bm, inp, true, mBmDelIcon);
									}

								}
								if (null != bm) {
									iv.setImageBitmap(bm);
								}
								i++;
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 現在のスクロールポジションから描画するイメージを検索して、メモリーに設定する。
	 * 
	 * @param left
	 */
	private void search_loadDispImage(boolean left) {
		// Finds the rows now on screen and loads their thumbnails into mBmpArry, three entries per
		// row. It may run on the UI thread or on the layout thread, and stops as soon as
		// TOUC_SCROLL is lost.
		int rw = 0;
		mStartRow = -1;
		destroyThumbBitmap();
		List<TableRow> RowsLst;
		if (left) {
			RowsLst = mLTabRows;
		} else {
			RowsLst = mRTabRows;
		}
		if (null != RowsLst) {
			mEndRow = RowsLst.size() - 1;
			// Starts from an estimate of the first row at the scroll offset, then checks each
			// row's real screen position.
			rw = (mScroll.getScrollY() / mBmpBase[0].getHeight());
			while (rw < RowsLst.size() && (TOUC_SCROLL == TouchState)) {
				TableRow tr = RowsLst.get(rw);
				if (ROW_TYPE_IMG != ((Byte) tr.getTag()).byteValue()) {
					rw++;
					continue;
				}
				// このtableRowの位置の特定
				// 左の画像のスタート位置を調べればよい
				int[] pos = new int[2];

				ImageView iv = (ImageView) tr.getChildAt(0);
				iv.getLocationOnScreen(pos);
				// mTopPos is one cell above the scroll view, so a partly visible top row is still
				// loaded. For example, with the view at y=300 and 360 px cells, a row at y=-40
				// qualifies. The first row below the bottom ends the search.
				if (pos[1] > mTopPos) {
					if (pos[1] > mBottomPos) {
						break;
					}
					if (mStartRow < 0) {
						mStartRow = rw; // セットする画像のスタート位置
					}
					iv = (ImageView) tr.getChildAt(0);
					StampItemData item = (StampItemData) iv.getTag();
					if (item != null) {
						load_addBmpArry(true, mBmpBase[0], item.getFilePath());
					} else {
						mBmpArry.add(null);
					}

					iv = (ImageView) tr.getChildAt(1);
					item = (StampItemData) iv.getTag();
					if (item != null) {
						load_addBmpArry(true, mBmpBase[1], item.getFilePath());
					} else {
						mBmpArry.add(null);
					}

					iv = (ImageView) tr.getChildAt(2);
					item = (StampItemData) iv.getTag();
					if (item != null) {
						load_addBmpArry(true, mBmpBase[2], item.getFilePath());
					} else {
						mBmpArry.add(null);
					}
				}
				// Set for every row examined, so after a break it holds the last row above the
				// bottom edge, or the last row if none was below.
				mEndRow = rw; // セットする画像のエンド位置

				rw++;
			}
		}
	}

	/**
	 * スクロールの停止を待って、サムネイルを描画するスレッドを開始する。
	 */
	private void wait_draw_ThumbThread() {
		// Remembers the current range as the one to clear, then waits on a background thread for
		// scrolling to settle before reloading.
		Lge(sTag, "wait_draw_th..");
		mPastStRow = mStartRow;
		mPastEnRow = mEndRow;
		final boolean bleft = ((null == mRTabRows) || ((ToggleButton) findViewById(R.id.toggleButton1)).isChecked());

		mth_wait_draw = new Thread(new Runnable() {
			@Override
			public void run() {
				Lgi(sTag, "run Thread --wait_draw_th..");

				// Samples scrollY 180 ms apart and keeps waiting while it moves more than 6 px.
				// After one settled sample it posts the reload and exits; it also exits at once if
				// the mode is no longer free.
				for (; TouchState == TOUCHFREE;) {
					int p1 = mScroll.getScrollY();
					SystemClock.sleep(180);
					int p2 = mScroll.getScrollY();
					int dv = p2 - p1;
					// On the UI thread it takes TOUC_SCROLL, finds the visible rows, resets the
					// old prefetch rows and old visible rows to base, shows the new visible rows
					// and starts the new prefetch. Every step rechecks TouchState so that a tap or
					// tab change aborts it.
					if (dv > 6 || dv < -6) {
						continue;
					}

					if (TouchState == TOUCHFREE) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (TouchState == TOUCHFREE) {
									requestTouchMode(TOUC_SCROLL, TOUC_SCROLL);
									if (TOUC_SCROLL == TouchState) {
										search_loadDispImage(bleft);
										if (TOUC_SCROLL == TouchState) {
											if (bleft) {
												clear_set_UpDownAreaImg(mLTabRows, true, mPastStRow, mPastEnRow);
											} else {
												clear_set_UpDownAreaImg(mRTabRows, true, mPastStRow, mPastEnRow);
											}
											if (TOUC_SCROLL == TouchState) {
												clear_setAreaImage(true, bleft, mPastStRow, mPastEnRow);
												clear_setAreaImage(false, bleft, mStartRow, mEndRow);
												if (bleft) {
													set_UpDownAreaBuff(mLTabRows);
												} else {
													set_UpDownAreaBuff(mRTabRows);
												}
											}
										}
									}
								}
							}
						});
					}
					break;
				}
			}
		});
		mth_wait_draw.start();
	}

	/**
	 * テーブルを作成するためのThread
	 */
	private void createThumbnailThread() {// 左が背景
		// Rebuilds the grid from the database. It clears the tab being shown (joining the prefetch
		// thread), empties the table and both row lists, and queries and builds rows on a
		// background thread. The UI thread then sets the title and lays out the rows. It is called
		// from onCreate, on leaving edit mode and after a delete.
		boolean bleft = (null == mRTabRows || ((ToggleButton) findViewById(R.id.toggleButton1)).isChecked());
		clearAllTab(bleft);

		TableLayout tbl = (TableLayout) findViewById(R.id.tbl_lay_thumbnail);
		if (null != tbl) {
			tbl.removeAllViews();

			if (null != mLTabRows) {
				mLTabRows.clear();
			}
			if (null != mRTabRows) {
				mRTabRows.clear();
			}
			destroyThumbBitmap();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Lgi(sTag, "run Thread --createThumbnailThread..");
					initCategoryData();
					runOnUiThread(new Runnable() { // UI操作はUIスレッドで行う
						@SuppressWarnings("deprecation")
						public void run() {
							if (null != mCatTitle) {
								TextView tv = (TextView) findViewById(R.id.hd_title);
								tv.setText(mCatTitle);
							}
							resetTableLayout();
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Runs on the delete thread. For each marked item it removes the DB row for its path, the
	 * thumbnail file unless the item's content type is 2, and then the file itself. The list is
	 * emptied but stays non-null.
	 */
	private void deleteContents() {
		String path;
		String thpth;
		File f;
		StampItemData itm;
		StampContentsDB db = new StampContentsDB(this, true);
		for (int i = 0; i < mDelItems.size(); i++) {
			itm = mDelItems.get(i);
			path = itm.getFilePath();
			db.deletePath(path);
			if (2 != itm.getContentType()) {
				thpth = StampFileManager.createThumbnailPath(path, false);
				f = new File(thpth);
				StampFileManager.deleteFile(f);
			}
			f = new File(path);
			StampFileManager.deleteFile(f);
		}
		db.close();
		mDelItems.clear();
	}

	/**
	 * Does nothing with no marked items; otherwise it shows the progress overlay, deletes in the
	 * background and rebuilds the grid on the UI thread.
	 */
	private void createDeleteWaitThread() {
		if (null != mDelItems && mDelItems.size() >= 1) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.inc_proc);
			rl.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Lgi(sTag, "run Thread --createDeleteWaitThread..");
					deleteContents();
					runOnUiThread(new Runnable() { // UI操作はUIスレッドで行う
						@Override
						public void run() {
							createThumbnailThread();
						}
					});
				}
			}).start();
		}

	}

	/**
	 * The delete panel starts hidden, and its button opens the confirmation only when something is
	 * marked.
	 */
	private void initEditLayout() {
		mEditLayout = (RelativeLayout) findViewById(R.id.rel_lay_edit);
		if (null != mEditLayout) {
			mEditLayout.setVisibility(View.GONE);
			ImageView btn = (ImageView) mEditLayout.findViewById(R.id.imageDelete);
			if (null != btn) {
				btn.setImageBitmap(mBmBtnDel[0]);
				btn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int rt = onoffButtonImg(event, (ImageView) v, mBmBtnDel);
						if (1 == rt) {
							if (null != mDelItems && mDelItems.size() > 0) {
								showDialog(DIALOG_ID_DELETE);
							}
						}
						return (-1 == rt) ? false : true;
					}
				});
			}
		}
	}

	/**
	 * Setting mInitTab makes onPause store the left tab before the editor selection screen
	 * replaces this one.
	 */
	private void returnSelectEditor() {
		mInitTab = true;
		Intent in = new Intent(getApplicationContext(), SelectEditorActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(in);
		finish();
	}

	/**
	 * タブボタンの初期化を行う。
	 */
	private void setTypeToggleButton() {
		// Restores the last tab from settings, sets labels and icons for types below TYP_FREE, and
		// wires both toggles. Both toggles stay disabled and TOUC_CHNG_TAB is held until
		// resetTableLayout has loaded the first thumbnails.
		boolean TabR = false;
		switch (mType) {
		case TYP_BASIC:
			TabR = getBoolSetting("BasicImgTabR");
			break;
		case TYP_DOWNLOAD:
			TabR = getBoolSetting("DLoadImgTabR");
			break;
		case TYP_SAVE:
			TabR = getBoolSetting("SaveImgTabR");
			break;
		case TYP_FREE_BPICT:// フレーム用背景の選択時には、このパネルは不要
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rel_lay_type_btns);
			if (null != rl) {// タブボタンを消す。
				rl.setVisibility(View.GONE);
			}
			return;
		// A remembered right tab for frames means the right-tab items load from files, so mFileMd
		// is switched before the first build.
		case TYP_FREE_FRAM:
			TabR = getBoolSetting("FreeFrameImgTabR");
			if (TabR) mFileMd = EXTERNAL;
			break;
		default:
			break;
		}
		
		ToggleButton tbn = (ToggleButton) findViewById(R.id.toggleButton2);// 右側タブの取得
		if (null != tbn) {
			
			// 右と左のタブ（スイッチ）
			if (TYP_FREE > mType) {
				String stmp;
				if (TYP_SAVE == mType) {
					stmp = getString(R.string.item_type_save_pict);
				} else {
					stmp = getString(R.string.item_type_base_text);
					// 右側用アイコン
					mRTabIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_110102_tabbtn_text);
					mRTabIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_110102_tabbtn_text_d);
					
					mRIconView = (ImageView) findViewById(R.id.imageTab2);
					if (null != mRIconView) {
						mRIconView.setImageBitmap(mRTabIcon[0]);
					}
				}

				tbn.setTextOn(stmp);
				tbn.setTextOff(stmp);
				tbn.setChecked(false);
			}
			tbn.setEnabled(false);
			tbn.setTextColor(getResources().getColor(R.color.txt_img_tab_off));
			// A tap on the right toggle re-checks it, because ToggleButton flips its state before
			// onClick. It switches only if the left toggle was checked; the switch scrolls to the
			// top, clears the left tab's images and lays out the right rows.
			tbn.setOnClickListener(new View.OnClickListener() {// 右側タブがクリックされたとき
				@Override
				public void onClick(final View tbv) { // クリックされた右側タブのView
					((ToggleButton) tbv).setChecked(true); // それをチェック中にする。
					((ToggleButton) tbv).setTextColor(getResources().getColor(R.color.txt_img_tab_on));
					
					if (null != mRIconView) {
						mRIconView.setImageBitmap(mRTabIcon[1]);// アイコンを選択中デザインに
					}
					
					ToggleButton tb1 = (ToggleButton) findViewById(R.id.toggleButton1);
					if (null != tb1 && tb1.isChecked()) {
						((ToggleButton) tbv).setEnabled(false);
						tb1.setTextColor(getResources().getColor(R.color.txt_img_tab_off)); // 左側タブのカラーを変更
						if (null != mLIconView) {
							mLIconView.setImageBitmap(mLTabIcon[0]); // アイコンを非選択中のデザインに（絵）
						}
						
						// Posted so that the scroll reset and the rebuild run after the click has
						// been handled.
						mScroll.post(new Runnable() {// リストを一番上にスクロールさせる。
							@Override
							public void run() {
								mScroll.fullScroll(View.FOCUS_UP);
								tb1.setChecked(false);// 左側タブのチェックをはずす。
								
								clearAllTab(true);// 左側画像を消す
								
								if (TYP_FREE <= mType) {
									mFileMd = EXTERNAL;// 外部ファイルを示す値に変更する。
								}
								resetTableLayout();// リストを右側の内容に変更する。
							}
						});
					}

				}
			});
			tbn.setChecked(TabR);
			if (TabR) {// 真なら
				// アイコンをデフォルトから選択中デザインに変更。
				tbn.setTextColor(getResources().getColor(R.color.txt_img_tab_on));
				if (null != mRIconView) {
					mRIconView.setImageBitmap(mRTabIcon[1]);
				}
			}

			// 左のタブ（スイッチ）
			ToggleButton tbn1 = (ToggleButton) findViewById(R.id.toggleButton1);// 左側タブ
			if (null != tbn1) {
				if (TYP_FREE > mType) {
					String stmp;
					if (TYP_SAVE == mType) {
						stmp = getString(R.string.item_type_save_text);
					} else {
						stmp = getString(R.string.item_type_base_pict);
						// 左側用アイコン
						mLTabIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_110102_tabbtn_egara);
						mLTabIcon[1] = BitmapFactory.decodeResource(getResources(),
								R.drawable.a_110102_tabbtn_egara_d);
						mLIconView = (ImageView) findViewById(R.id.imageTab1);
						if (null != mLIconView) {
							mLIconView.setImageBitmap(mLTabIcon[1]);
						}
					}

					tbn1.setTextOn(stmp);
					tbn1.setTextOff(stmp);
				}
				tbn1.setEnabled(false);
				tbn1.setTextColor(getResources().getColor(R.color.txt_img_tab_on)); // 文字色
				tbn1.setOnClickListener(new View.OnClickListener() {// 左側タブがクリックされたとき
					@Override
					public void onClick(final View tbv) {
						((ToggleButton) tbv).setChecked(true); // チェック中に変更
						((ToggleButton) tbv).setTextColor(getResources().getColor(R.color.txt_img_tab_on));// 文字色を選択中に
						if (null != mLIconView) {
							mLIconView.setImageBitmap(mLTabIcon[1]);// アイコンを選択中デザインに（絵）
						}
						ToggleButton tb2 = (ToggleButton) findViewById(R.id.toggleButton2);// 右側タブ
						if (null != tb2 && tb2.isChecked()) {
							((ToggleButton) tbv).setEnabled(false); // 自分をdisableにする。
							tb2.setTextColor(getResources().getColor(R.color.txt_img_tab_off)); // 右側タブを非選択中デザインに変更
							if (null != mRIconView) {
								mRIconView.setImageBitmap(mRTabIcon[0]);// アイコンを非選択中のデザインに
							}
							mScroll.post(new Runnable() {
								@Override
								public void run() {
									mScroll.fullScroll(View.FOCUS_UP);
									tb2.setChecked(false);// 右側タブのチェックを外す。
									
									clearAllTab(false); // 右側のImageを全部消す
									
									if (TYP_FREE <= mType) {
										mFileMd = INTERNAL;// 内部ファイルを示す値に変更
									}
									resetTableLayout(); // 内容を左側に変更
								}
							});
						}
					}
				});
				tbn1.setChecked(!TabR);
				if (TabR) { // TabRの場合は左側タブをオフに変更
					tbn1.setTextColor(getResources().getColor(R.color.txt_img_tab_off));// 文字色の変更
					if (null != mLIconView) {
						mLIconView.setImageBitmap(mLTabIcon[0]);// アイコンを非選択中のデザインに
					}
				}
				// Blocks taps and loaders until resetTableLayout releases this mode with
				// requestTouchMode(TOUCHFREE, TOUC_CHNG_TAB).
				requestTouchMode(TOUC_CHNG_TAB, TOUC_CHNG_TAB);
			}
		}
	}

	/**
	 * Shows the progress overlay and forces TOUC_CHNG_TAB so loader loops stop. It then resets
	 * every cell of the tab to its base and, only after joining the prefetch thread, frees the
	 * buffers and thumbnails and resets all row ranges to -1.
	 */
	private void clearAllTab(boolean bleft) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.inc_proc);
		if (null != rl) {
			if (!rl.isShown()) {
				rl.setVisibility(View.VISIBLE);
			}
		}
		requestTouchMode(TOUC_CHNG_TAB, TOUC_CHNG_TAB);
		List<TableRow> RowsLst;
		if (bleft) {
			RowsLst = mLTabRows;
		} else {
			RowsLst = mRTabRows;
		}
		if (null != RowsLst) {
			int rw, c;
			for (rw = 0; rw < RowsLst.size(); rw++) {
				TableRow tr = RowsLst.get(rw);
				if (ROW_TYPE_IMG == ((Byte) tr.getTag()).byteValue()) {
					for (c = 0; c < 3; c++) {
						ImageView iv = (ImageView) tr.getChildAt(c);
						if (null == (StampItemData) iv.getTag()) {
							iv.setImageBitmap(mBmpBase[3]);
						} else {
							iv.setImageBitmap(mBmpBase[c]);
						}
					}
				}
			}
			// Join so the prefetch thread no longer touches the buffers before they are recycled.
			if (null != mth_UpDownAreaBuff) {
				try {
					mth_UpDownAreaBuff.join();
				} catch (InterruptedException e) {
				}
			}
			destroyUpDownAreaBuff();
			destroyThumbBitmap();
			mStartRow = -1;
			mEndRow = -1;
			mPastStRow = -1;
			mPastEnRow = -1;
		}
	}

	/**
	 * Draws the item's image, scaled to fit, onto a bitmap made from the column base and returns
	 * it. When add is true it also appends it to mBmpArry. A null path skips both the drawing and
	 * the append.
	 */
	private Bitmap load_addBmpArry(boolean add, Bitmap bas, String pth) {
		Bitmap bm = Bitmap.createBitmap(bas);
		Bitmap inp;
		if (null != pth) {
			if (INTERNAL == mFileMd) {
				inp = StampFileManager.loadBasicImage(getResources().getAssets(), pth);
			} else {
				inp = StampFileManager.loadImage(pth, 0);
			}
			if (null != inp) {
				syncThumIconImage(bm, inp, false, null);
				inp.recycle();
			}
			if (add) {
				mBmpArry.add(bm);
			}
		}
		return bm;
	}

	/**
	 * Fits inp into the cell inset by 10 px on each side, scaling by its longer side, and centres
	 * it. For example, a 360 px cell gives a 340 px box, so an 800x400 image scales by 0.425 to
	 * 340x170 and is drawn at (10, 95).
	 */
	private void syncThumIconImage(Bitmap bm, Bitmap inp, boolean paint, Bitmap icon) {
		if ((null != bm) && (null != inp)) {
			Canvas cnvs = new Canvas(bm);
			// paint=true whites the inner box first, so redrawing over an existing thumbnail
			// removes an old delete icon.
			Rect rd = new Rect(10, 10, bm.getWidth() - 10, bm.getHeight() - 10);
			if (paint) {
				Paint pn = new Paint();
				pn.setColor(Color.WHITE);
				pn.setStyle(Paint.Style.FILL);
				cnvs.drawRect(rd, pn);
			}
			int iw = inp.getWidth();
			int ih = inp.getHeight();
			float sc = 1;
			if (iw > ih) {
				sc = (float) rd.width() / (float) iw;
			} else {
				sc = (float) rd.height() / (float) ih;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(sc, sc);
			Bitmap bmth = Bitmap.createBitmap(inp, 0, 0, inp.getWidth(), inp.getHeight(), matrix, true);
			if (null != bmth) {
				// The integer division happens before the conversion to float, so an odd leftover
				// pixel is dropped.
				float x = ((rd.width() - bmth.getWidth()) / 2) + 10;
				float y = ((rd.height() - bmth.getHeight()) / 2) + 10;
				cnvs.drawBitmap(bmth, x, y, null);
				bmth.recycle();
			}
			if (null != icon) {
				// The icon sits in the bottom-right corner, inside the same 10 px margin.
				cnvs.drawBitmap(icon, bm.getWidth() - 10 - icon.getWidth(), bm.getHeight() - 10 - icon.getHeight(), null);
			}
		}
	}

	/**
	 * Builds one row from up to three paths and returns how many images it placed (0 to 3), which
	 * the caller adds to the DB offset. Any added row always has three children, with missing
	 * cells filled by mBmpBase[3] and a null tag. For example, {a, b, null} gives a row a, b,
	 * empty and returns 2; a null first path adds no row.
	 */
	private int addImageRow(List<TableRow> rw, String[] pthz, int[] insz, int offst, byte ftyp) {
		int i;
		if (pthz == null) {
			i = 0;
		} else {
			TableRow irw = new TableRow(SelectImageItemActivity.this);
			irw.setTag(Byte.valueOf(ROW_TYPE_IMG));
			if (pthz[0] == null) {
				i = 0;
			} else {
				setImage(mBmpBase[0], pthz[0], insz[0], offst, irw, ftyp);
				if (pthz[1] == null) {
					setImage(mBmpBase[3], null, 0, 0, irw, ftyp);
					setImage(mBmpBase[3], null, 0, 0, irw, ftyp);
					rw.add(irw);
					i = 1;
				} else {
					setImage(mBmpBase[1], pthz[1], insz[1], offst + 1, irw, ftyp);
					if (pthz[2] == null) {
						setImage(mBmpBase[3], null, 0, 0, irw, ftyp);
						rw.add(irw);
						i = 2;
					} else {
						setImage(mBmpBase[2], pthz[2], insz[2], offst + 2, irw, ftyp);
						rw.add(irw);
						i = 3;
					}
				}
			}
		}
		return i;
	}

	/**
	 * Adds a size heading row spanning two columns. The saved type gets none, and a size code
	 * outside 0 to 10 gives an empty heading.
	 */
	private void addTextRow(List<TableRow> rw, int sz) {
		if (TYP_SAVE != mType) {

			// テキストフレーム付きイメージ
			TextView tv = new TextView(SelectImageItemActivity.this);
			switch (sz) {
			case 0:
				tv.setText("\uff11\uff15\uff4d\uff4d\u00d7\uff11\uff15\uff4d\uff4d");// 15ｍｍ×15ｍｍ
				break;
			case 1:
				tv.setText("\uff13\uff10\uff4d\uff4d\u00d7\uff13\uff10\uff4d\uff4d");// 30ｍｍ×30ｍｍ
				break;
			case 2:
				tv.setText("\uff14\uff15\uff4d\uff4d\u00d7\uff14\uff15\uff4d\uff4d");// 45ｍｍ×45ｍｍ
				break;
			case 3:
				tv.setText("\uff13\uff10\uff4d\uff4d\u00d7\uff11\uff15\uff4d\uff4d");// 30ｍｍ×15ｍｍ
				break;
			case 4:
				tv.setText("\uff16\uff10\uff4d\uff4d\u00d7\uff11\uff15\uff4d\uff4d");// 60ｍｍ×15ｍｍ
				break;
			case 5:
				tv.setText("\uff16\uff10\uff4d\uff4d\u00d7\uff13\uff10\uff4d\uff4d");// 60ｍｍ×30ｍｍ
				break;
			case 6:
				tv.setText("\uff19\uff10\uff4d\uff4d\u00d7\uff14\uff15\uff4d\uff4d");// 90ｍｍ×45ｍｍ
				break;
			case 7:
				tv.setText("\uff11\uff15\uff4d\uff4d\u00d7\uff13\uff10\uff4d\uff4d");// 15ｍｍ×30ｍｍ
				break;
			case 8:
				tv.setText("\uff11\uff15\uff4d\uff4d\u00d7\uff16\uff10\uff4d\uff4d");// 15ｍｍ×60ｍｍ
				break;
			case 9:
				tv.setText("\uff13\uff10\uff4d\uff4d\u00d7\uff16\uff10\uff4d\uff4d");// 30ｍｍ×60ｍｍ
				break;
			case 10:
				tv.setText("\uff14\uff15\uff4d\uff4d\u00d7\uff19\uff10\uff4d\uff4d");// 45ｍｍ×90ｍｍ
				break;
			}
			tv.setTextColor(getResources().getColor(R.color.txt_normal));
			TableRow.LayoutParams lp = new TableRow.LayoutParams();
			lp.span = 2;
			TableRow trw = new TableRow(SelectImageItemActivity.this);
			trw.setTag(Byte.valueOf(ROW_TYPE_TXT));// テキスト行である。
			trw.addView(tv, lp);
			rw.add(trw);
		}
	}

	/**
	 * Groups cursor rows (column 0 path, column 1 size code) into rows of three, with insz[3]
	 * holding the last size seen. A size change flushes the partial row and adds a heading, except
	 * for the saved type. For example, sizes 0,0,1 give: heading 0, row a,b,empty, heading 1, row
	 * c,empty,empty.
	 */
	@SuppressWarnings("rawtypes")
	private List<TableRow> createTableRows(Cursor cTab, byte ftyp, boolean reverse) {
		List<TableRow> rwary = null;
		if (null != cTab) {
			rwary = new ArrayList<TableRow>();
			int i, icol, iofst, sztyp;
			int[] insz = { -2, -1, -1, -1 }; // [3]は前の行のサイズ
			String[] pthz = { "1", "2", "3" };
			icol = 0;
			iofst = 0;
			boolean bOK;
			if (reverse) {
				bOK = cTab.moveToLast();
			} else {
				bOK = cTab.moveToFirst();
			}

			for (; bOK;) {
				pthz[icol] = cTab.getString(0);

				insz[icol] = cTab.getInt(1);
				if ((TYP_SAVE != mType) // 保存画像ではサイズ見出し行を作らない。
						&& (insz[3] != insz[icol])) {
					String path;
					sztyp = insz[icol];
					// A partial row is flushed only once a size has been seen and at least one
					// cell is filled. The current path is held back and placed in column 0 of the
					// next row.
					if ((insz[3] >= 0) && (icol > 0)) {
						path = pthz[icol];
						pthz[icol] = null;
						iofst += addImageRow(rwary, pthz, insz, iofst, ftyp);
						icol = 0;
						insz[icol] = sztyp;
						pthz[icol] = path;
					}
					addTextRow(rwary, sztyp);
					insz[3] = sztyp;
				}// サイズが異なっているので、Rowを作成する。

				// The third filled cell completes a row, and the running offset advances by three.
				if (icol >= 2) {
					icol = 0;
					iofst += addImageRow(rwary, pthz, insz, iofst, ftyp);
				} else {
					icol++;
				}
				if (reverse) {
					bOK = cTab.moveToPrevious();
				} else {
					bOK = cTab.moveToNext();
				}
			}
			// Emits the final partial row, with a null after the last path marking where it ends.
			if (icol > 0) {
				pthz[icol] = null;
				i = addImageRow(rwary, pthz, insz, iofst, ftyp);
			}
		}

		return rwary;
	}

	/**
	 * Shows the selected tab's rows. It resets the other tab and the old visible range to base,
	 * adds the selected rows to the table, computes mTopPos and releases TOUC_CHNG_TAB. A thread
	 * then scrolls to the top, loads the visible thumbnails and, on the UI thread, shows them,
	 * enables both toggles, hides the progress overlay and starts the prefetch.
	 */
	private void resetTableLayout() {
		// プログレスバーを表示する。
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.inc_proc);
		if (null != rl) {
			if (!rl.isShown()) {
				rl.setVisibility(View.VISIBLE);
			}
		}

		// The left tab is used when there are no right rows or the left toggle is checked.
		boolean bleft = (null == mRTabRows || ((ToggleButton) findViewById(R.id.toggleButton1)).isChecked());
		if (bleft) {
			clear_set_UpDownAreaImg(mRTabRows, true, mStartRow, mEndRow);
		} else {
			clear_set_UpDownAreaImg(mLTabRows, true, mStartRow, mEndRow);
		}
		clear_setAreaImage(true, !bleft, mStartRow, mEndRow);

		TableLayout tbl = (TableLayout) findViewById(R.id.tbl_lay_thumbnail);
		if (null != tbl) {
			tbl.removeAllViews();
			List<TableRow> RowsLst;
			if (bleft) {
				RowsLst = mLTabRows;
			} else {
				RowsLst = mRTabRows;
			}
			if (null != RowsLst) {
				for (int i = 0; i < RowsLst.size(); i++) {
					TableRow row = RowsLst.get(i);
					tbl.addView(row);
				}
				int[] pos = new int[2];
				mScroll.getLocationOnScreen(pos);
				mTopPos = pos[1] - mBmpBase[0].getHeight();

				requestTouchMode(TOUCHFREE, TOUC_CHNG_TAB);
				final boolean z = bleft;

				new Thread(new Runnable() {
					@Override
					public void run() {
						Lgi(sTag, "run Thread --resetTableLayout..");
						// If the mode is not granted here, search_loadDispImage loads nothing and
						// leaves mStartRow at -1, so the later display and prefetch calls return
						// without drawing.
						requestTouchMode(TOUC_SCROLL, TOUC_SCROLL);
						while (mScroll.getScrollY() != 0) {
							SystemClock.sleep(250);
							mScroll.post(new Runnable() {
								@Override
								public void run() {
									mScroll.fullScroll(View.FOCUS_UP);
								}
							});
						}
						search_loadDispImage(z);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								clear_setAreaImage(false, z, mStartRow, mEndRow);
								ToggleButton tbn = (ToggleButton) findViewById(R.id.toggleButton2);
								tbn.setEnabled(true);
								ToggleButton tbn1 = (ToggleButton) findViewById(R.id.toggleButton1);
								tbn1.setEnabled(true);
								((RelativeLayout) findViewById(R.id.inc_proc)).setVisibility(View.GONE);
								if (z) {
									set_UpDownAreaBuff(mLTabRows);
								} else {
									set_UpDownAreaBuff(mRTabRows);
								}
							}
						});
					}
				}).start();
			}
		}
	}

	/**
	 * Adds one ImageView showing bmp to the row. Only cells with a path get a StampItemData tag
	 * and the touch listener, and the tag carries category, content type, size code and DB offset.
	 */
	private void setImage(Bitmap bmp, String path, int isz, int iof, TableRow tblr, byte ftyp) {
		if (bmp != null) {
			ImageView img = new ImageView(SelectImageItemActivity.this);
			img.setImageBitmap(bmp);
			if (path != null) {
				StampItemData item = new StampItemData(path, miCategory);
				item.setContentType(ftyp);
				item.setBmpSizeType(isz);
				item.setDBOffset(iof);
				img.setTag(item);
				img.setOnTouchListener(mOnTouch);
			} else {
				img.setTag(null);
			}
			tblr.addView(img);
		}
	}

	/**
	 * Takes TOUC_CHNG_TAB so the loaders stop, waits for the prefetch and settle-wait threads,
	 * then returns the item under DATKEY_ITEM with RESULT_OK and finishes.
	 */
	private void returnCalledActivity(View iv) {
		mInitTab = true;
		System.gc();
		Lgd(sTag, "sendPath:cat> " + Integer.toHexString(miCategory));
		StampItemData item = (StampItemData) iv.getTag();
		if (null != item) {
			requestTouchMode(TOUC_CHNG_TAB, TOUC_CHNG_TAB);
			if (mth_UpDownAreaBuff != null) {
				if (mth_UpDownAreaBuff.isAlive()) {
					SystemClock.sleep(200);
					try {
						mth_UpDownAreaBuff.join();
					} catch (InterruptedException e) {
					}
				}
			}
			if (mth_wait_draw != null) {
				if (mth_wait_draw.isAlive()) {
					SystemClock.sleep(200);
					try {
						mth_wait_draw.join();
					} catch (InterruptedException e) {
					}
				}
			}
			Intent intent = new Intent();
			intent.putExtra(DATKEY_ITEM, item);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Sets an empty RESULT_OK, then starts the screen that fits the item and finishes.
	 */
	private void startNextActivity(View iv) {
		final Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		StampItemData item = (StampItemData) iv.getTag();

		Intent in;
		String skey;
		// Paths for which isImageContents is false, with a type up to TYP_DOWNLOAD, go to
		// ConfirmImageActivity. Saved items go to NameStampActivity when isTextContents holds and
		// otherwise to MakeFreeActivity under "ViewContents", in both cases with end step 1.
		// Everything else goes to ConfirmImageActivity.
		if (!(StampFileManager.isImageContents(item.getFilePath())) && TYP_DOWNLOAD >= mType) {
			// 通常の画像
			in = new Intent(getApplicationContext(), ConfirmImageActivity.class);
			skey = "SelectItem";
		} else {
			// 保存画像
			if (TYP_SAVE == mType) {// 保存画像の選択
				// 文字コンテンツはNameStampActivity、それ以外はMakeFreeActivityへ渡す
				item.setEndStep(1);
				if (StampFileManager.isTextContents(item.getFilePath())) {
					in = new Intent(getApplicationContext(), NameStampActivity.class);
					skey = "SelectItem";

				} else {
					in = new Intent(getApplicationContext(), MakeFreeActivity.class);
					skey = "ViewContents";
				}
			} else {
				in = new Intent(getApplicationContext(), ConfirmImageActivity.class);
				skey = "SelectItem";
			}
		}
		if (null != in) {
			in.putExtra(skey, item);
			startActivity(in);
			finish();
		}
	}

	/**
	 * Rules: when free, any request is granted; a mode is released to free only by the mode that
	 * holds it (mymd); TOUC_CHNG_TAB always wins. For example, while TOUC_SCROLL is held a tap
	 * asking for TOUC_IMG_SEL is refused, but a back press still takes TOUC_CHNG_TAB. Callers read
	 * TouchState afterwards to see whether they got it.
	 */
	private void requestTouchMode(byte md, byte mymd) {
		synchronized (tlock) {
			if (TouchState == TOUCHFREE) {
				TouchState = md;
			} else if (md == TOUCHFREE && TouchState == mymd) {
				TouchState = TOUCHFREE;
			} else if (TOUC_CHNG_TAB == md) {
				TouchState = md;
			}
		}
	}

	/**
	 * One prefetch slot: the path is set on the UI thread, the bitmap on the prefetch thread, and
	 * a null path keeps the column count aligned for empty cells.
	 */
	private class ImgBuffer {
		public Bitmap mBmp = null;
		public String path = null;
	}
}
