/*
 * Base activity for these screens: it builds a common header and loads shared button icons.
 * Subclasses set idLayout, idTitle, idGuidTxt and iGuidProgress before calling super.onCreate,
 * which reads them to set the layout and fill the title, guidance text and step bar. onCreate then
 * calls the subclass's initButtons and hides any header image button it left unassigned. onResume
 * checks external storage on each return, and the touch helpers swap normal and pressed images.
 * The zoom helpers share a cache of media rectangles built once from the display width, and
 * onDestroy recycles the bitmaps decoded here.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Activity の基底
 */
abstract class GuidanceActivity extends Activity {

	private final boolean debug = false;

	/**
	 * メモリ不足エラーダイアログID
	 */
	protected static final int DIALOG_ID_OUTOF_MEMORY = 25226770;

	/**
	 *  ガイダンスバー再描画ワーク用
	 */
	private Bitmap mBmGuidBar = null;

	/**
	 *  実行ボタンアイコンリソース(normal/focused)
	 */
	protected Bitmap[] mExeIcon = new Bitmap[2];
	
	/**
	 *  編集ボタンアイコンリソース(normal/focused)
	 */
	protected Bitmap[] mEditIcon = new Bitmap[2];

	/**
	 * Activity レイアウトリソースID
	 */
	protected int idLayout = -1;

	/**
	 * Activity ヘッダータイトルテキストリソースID
	 */
	protected int idTitle = -1;
	/**
	 * Activity ガイダンス説明テキストリソースID
	 */
	protected int idGuidTxt = -1;

	/**
	 * Activity ガイダンスバー進捗表示値
	 * 1～6：n/6、49～51：n/3、65～68：n/4、その他：0/0 のガイダンスバーを表示
	 */
	protected int iGuidProgress = 0;

	/**
	 *  左ボタン用ImageView
	 */
	protected ImageView mImgL_Btn = null;
	
	/**
	 *  右ボタン用ImageView
	 */
	protected ImageView mImgR_Btn = null;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog keep the dialog for
	 * these two ids in mDlgErr so onResume can dismiss it.
	 */
	protected static final int DIALOG_ID_STRAGEERR = 25226753;
	private static final int DIALOG_ID_FREESPACEEERR = 25226769;

	/**
	 * 画像拡縮率（スコープボタン用）算定ヘルパ
	 */
	private RectF[] mRctsSpVw = null;

	/**
	 * エラーダイアログ表示制御用
	 */
	private Dialog mDlgErr = null;

	/**
	 * ログ表示関数
	 * 
	 * @param txt
	 *            　表示テキスト
	 */
	public void Lgi(String tag, String txt) {
	}

	/**
	 * ログ表示関数
	 * 
	 * @param txt
	 *            　表示テキスト
	 */
	public void Lgw(String tag, String txt) {
	}

	/**
	 * ログ表示関数
	 * 
	 * @param txt
	 *            　表示テキスト
	 */
	public void Lge(String tag, String txt) {
	}

	/**
	 * ログ表示関数
	 * 
	 * @param txt
	 *            　表示テキスト
	 */
	public void Lgd(String tag, String txt) {
	}

	/**
	 * Activity 初期化
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// At -1 no content view is set here, so the header lookups below find only views set up
		// some other way.
		if (-1 != idLayout) {
			setContentView(idLayout);
		}
		// Index 0 is the normal image and index 1 the pressed one, the same order onoffButtonImg
		// expects in its bm array.
		mExeIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120103_navi_preview_next);
		mExeIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120103_navi_preview_next_d);
		mEditIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_navi_btn_edit);
		mEditIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_navi_btn_edit_d);

		// Order matters: the header is built before initButtons, and initButtons runs before
		// InvisibleHeadButtons, so any header button a subclass assigns stays visible.
		initHeaderView();

		initButtons();

		InvisibleHeadButtons();

	}

	/**
	 * Activity 終点
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Views still showing these bitmaps must not draw after this point, since recycled bitmaps
		// cannot be drawn.
		if (mBmGuidBar != null) {
			mBmGuidBar.recycle();
			mBmGuidBar = null;
		}
		
		for (int i = 0; i < mExeIcon.length; i++) {
			if (mExeIcon[i] != null) {
				mExeIcon[i].recycle();
				mExeIcon[i] = null;
			}
		}
		for (int i = 0; i < mEditIcon.length; i++) {
			if (mEditIcon[i] != null) {
				mEditIcon[i].recycle();
				mEditIcon[i] = null;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		boolean forToast = false;

		// Storage dialogs are kept in mDlgErr for onResume to dismiss, while the out-of-memory
		// dialog is returned without being stored, so onResume never dismisses it; any other id
		// returns whatever mDlgErr holds.
		if (DIALOG_ID_STRAGEERR == id) {
			mDlgErr = Gy18xManager.createIconErrDlg(this, R.string.msg_err_mount_externalstorage, null, forToast);
		} else if (DIALOG_ID_FREESPACEEERR == id) {
			mDlgErr = Gy18xManager.createIconErrDlg(this, R.string.msg_err_no_free_space, null, forToast);
		} else if (DIALOG_ID_OUTOF_MEMORY == id) {
			forToast = true;
			return Gy18xManager.createIconErrDlg(this, R.string.msg_err_no_free_space, null, forToast);
		}

		return mDlgErr;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A managed storage error dialog shown again is reused without onCreateDialog, so it is
		// kept here too.
		if (DIALOG_ID_STRAGEERR == id || DIALOG_ID_FREESPACEEERR == id) {
			mDlgErr = dialog;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Mount state is checked before free space, and the stored error dialog is dismissed and
		// cleared only once both checks pass, so it stays up until storage is usable again.
		if (!StampFileManager.isExternalStorageMountOk()) {
			showDialog(DIALOG_ID_STRAGEERR);
		} else if (!StampFileManager.isAvailableSave()) {
			showDialog(DIALOG_ID_FREESPACEEERR);
		} else if (mDlgErr != null) {
			mDlgErr.dismiss();
			mDlgErr = null;
		}
	}

	/**
	 * ガイダンス文字列がある場合表示する
	 * 
	 */
	protected void changeGuidText() {
		// When the guidance setting is off, the whole guidance layout is hidden; otherwise text is
		// set only if an id was given and the view exists.
		if (IsOffGuidance()){
			noGuidText();
		}else {
			TextView guid_txt = (TextView) findViewById(R.id.guidance_text);
			if ((-1 != idGuidTxt) && (guid_txt != null)) {
				guid_txt.setText(idGuidTxt);
			}
		}
	}

	/**
	 * ガイダンス文字列、及びガイダンスマーク無い時はガイダンスレイアウトを消す
	 * 
	 */
	protected void noGuidText() {

		LinearLayout li = (LinearLayout) findViewById(R.id.inc_Guid);
		if (li != null) {
			li.setVisibility(View.GONE);
		}
	}

	/**
	 * ヘッダービューの初期化
	 */
	protected void initHeaderView() {

		// The title is set only when both the resource id and the header view exist.
		TextView title = (TextView) findViewById(R.id.hd_title);
		if ((-1 != idTitle) && (title != null)) {
			title.setText(getString(idTitle));
		}

		changeGuidText();

		ImageView guidance = (ImageView) findViewById(R.id.hd_guidance_bar);
		if (guidance != null) {
			// Maps the progress code to a step-bar image, for example 3 to three of six, 50 to two
			// of three and 66 to two of four; 0 or any unlisted value such as 7 gives the 0of0
			// bar.
			switch (iGuidProgress) {
			case 1:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_1of6);
				break;
			case 2:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_2of6);
				break;
			case 3:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_3of6);
				break;
			case 4:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_4of6);
				break;
			case 5:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_5of6);
				break;
			case 6:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_6of6);
				break;
			case 49:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_1of3);
				break;
			case 50:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_2of3);
				break;
			case 51:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_3of3);
				break;
			case 65:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_1of4);
				break;
			case 66:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_2of4);
				break;
			case 67:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_3of4);
				break;
			case 68:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_4of4);
				break;
			default:
				mBmGuidBar = BitmapFactory.decodeResource(getResources(), R.drawable.a_step_bkg_0of0);
				break;
			}
			if (mBmGuidBar != null) {
				guidance.setImageBitmap(mBmGuidBar);
			}
		}

	}

	/**
	 * ボタンON/OFF時テキスト変更ヘルパ
	 * 
	 * @param act
	 *            アクションコード
	 * @param tv
	 *            処理対象オブジェクト
	 */
	protected void onoffButtonTxt(int act, TextView tv, int[] col) {
		// col[0] is the normal colour and col[1] the pressed one; fed the result of
		// onoffButtonImg, 0 (down) gives pressed, 1 (up) and -1 give normal, and 2 (move) leaves
		// the colour as it is.
		if (null != tv) {
			if ((act == MotionEvent.ACTION_DOWN)) {
				tv.setTextColor(col[1]);
			} else if (MotionEvent.ACTION_CANCEL == act) {
				tv.setTextColor(col[0]);
			} else if (-1 == act) {
				tv.setTextColor(col[0]);
			}

			if (1 == act) { // UP
				tv.setTextColor(col[0]);
			}
		}
	}

	/**
	 * 左右上下ボタンON/OFF時画像変更ヘルパ
	 * 
	 * @param event
	 *            タッチイベント
	 * @param iv
	 *            処理対象オブジェクト
	 */
	protected int onoffButtonImg(MotionEvent event, ImageView iv, Bitmap[] bm) {
		// Returns 0 on press, 2 while a move stays inside the view, 1 only if the finger is
		// released while the button still has focus, and -1 otherwise; the view's tag holds that
		// focus flag between events.
		int up_dwn = -1;
		// Masking with 255 keeps only the action code and drops the pointer-index bits, so a
		// second-finger ACTION_POINTER_DOWN, 0x105, becomes 5 and matches no branch.
		int act = event.getAction() & 255;
		if (act == MotionEvent.ACTION_DOWN) {
			iv.setImageBitmap(bm[1]);
			up_dwn = MotionEvent.ACTION_DOWN;
			iv.setTag(true); // ボタンをフォーカスしている

		} else if (MotionEvent.ACTION_CANCEL == act) {
			iv.setImageBitmap(bm[0]);
			iv.setTag(false); // ボタンフォーカスを外れた
			
		} else if (MotionEvent.ACTION_MOVE == act) {
			// 現在のImageViewの位置情報とボタンが押されたX,Yが一致するかを調べる
			Rect rect = new Rect();
			// getHitRect gives bounds in parent coordinates; offsetTo(0,0) puts them in the view's
			// own coordinates, which is what event.getX/getY use. For a 100x50 view, a move to
			// (120,10) falls outside and drops focus.
			iv.getHitRect(rect);
			rect.offsetTo(0, 0);
			if (rect.contains((int) event.getX(), (int) event.getY()) == false) {
				iv.setImageBitmap(bm[0]);
				iv.setTag(false); // ボタンフォーカスを外れた
			}
			else{
				up_dwn = MotionEvent.ACTION_MOVE;
			}
		}
		// The release always restores the normal image, and the tag cast needs an earlier
		// ACTION_DOWN to have stored a Boolean.
		if (1 == act) { // UP
			iv.setImageBitmap(bm[0]);
			if ((Boolean) iv.getTag()) { // ボタンフォーカスのあるのとき
				up_dwn = MotionEvent.ACTION_UP;
			}
		}
		return up_dwn;
	}

	/**
	 * 左右上下ボタンON/OFF時画像変更ヘルパ
	 * 
	 * @param event
	 *            タッチイベント
	 * @param iv
	 *            処理対象オブジェクト
	 */
	protected int onoffButtonImg(MotionEvent event, ImageView iv, Drawable[] dr) {
		// Same state handling as the Bitmap overload, applied with setImageDrawable.
		int up_dwn = -1;
		int act = event.getAction() & 255;
		if (act == MotionEvent.ACTION_DOWN) {
			iv.setImageDrawable(dr[1]);
			up_dwn = MotionEvent.ACTION_DOWN;
			iv.setTag(true); // ボタンをフォーカスしている

		} else if (MotionEvent.ACTION_CANCEL == act) {
			iv.setImageDrawable(dr[0]);
			iv.setTag(false); // ボタンフォーカスを外れた
		} 
		else if (MotionEvent.ACTION_MOVE == act) {
			// 現在のImageViewの位置情報とボタンが押されたX,Yが一致するかを調べる
			Rect rect = new Rect();
			iv.getHitRect(rect);
			rect.offsetTo(0, 0);
			if (rect.contains((int) event.getX(), (int) event.getY()) == false) {
				iv.setImageDrawable(dr[0]);
				iv.setTag(false); // ボタンフォーカスを外れた
			}
			else{
				up_dwn = MotionEvent.ACTION_MOVE;
			}
		}
		if (1 == act) { // UP
			iv.setImageDrawable(dr[0]);
			if ((Boolean) iv.getTag()) { // ボタンフォーカスのあるのとき
				up_dwn = MotionEvent.ACTION_UP;
			}
		}
		return up_dwn;
	}
	

	/**
	 * 拡大縮小（スコープ）ボタン用パラメータ設定
	 * 
	 * @param scv
	 *            　拡大縮小ビュークラス
	 * @param fw
	 *            　拡大縮小対象幅
	 * @param fh
	 *            　拡大縮小対象高さ
	 */
	protected void setZoomParam(AdjustScaleView scv, float fw, float fh, int ityp) {
		if (null != scv) {
			// The media rectangles are computed lazily from the display width and shared with
			// calcZoomVlue; ityp must index into that array.
			if (null == mRctsSpVw) {
				WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int dw = display.getWidth();

				mRctsSpVw = SelectMediaSizeActivity.calcMediaRect(dw);
			}

			// 長辺側を基準に、既定倍率とその0.25～3倍の範囲を定める
			float scmax, scmin, scdef;
			// For example, a rectangle width of 200 and a wider-than-tall target with fw 400 give
			// default 0.5, min 0.125 and max 1.5; when the sides are equal, height is used.
			if (fw > fh) {
				RectF rct = mRctsSpVw[ityp];

				float basew = rct.width();
				scmax = (basew * 3.0f) / fw;
				scmin = (basew * 0.25f) / fw;
				scdef = basew / fw;
			} else {
				RectF rct = mRctsSpVw[ityp];
				float baseh = rct.height();
				scmax = (baseh * 3.0f) / fh;
				scmin = (baseh * 0.25f) / fh;
				scdef = baseh / fh;
			}
			scv.setZoomRange(scmin, scmax);
			scv.setZoom(scdef);
		}
	}

	/**
	 * 拡大縮小（スコープ）ボタン用既定倍率算出
	 * 
	 * @param fw
	 *            　拡大縮小対象幅
	 * @param fh
	 *            　拡大縮小対象高さ
	 */
	protected float calcZoomVlue(float fw, float fh, int ityp) {
		// Gives the same default scale as setZoomParam without setting a range; for example, fw
		// 200, fh 300 and a rectangle height of 150 give 0.5.
		if (null == mRctsSpVw) {
			WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int dw = display.getWidth();

			mRctsSpVw = SelectMediaSizeActivity.calcMediaRect(dw);
		}

		float scdef = 1.0f;
		if (fw > fh) {
			RectF rct = mRctsSpVw[ityp];

			float basew = rct.width();
			scdef = basew / fw;
		} else {
			RectF rct = mRctsSpVw[ityp];
			float baseh = rct.height();
			scdef = baseh / fh;
		}
		return scdef;
	}

	/**
	 * 設定値更新
	 * 
	 * @param skey
	 * @param val
	 */
	protected void updateSetting(String skey, boolean val) {
		// commit writes synchronously and its success result is ignored.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(skey, val);
		editor.commit();
	}
	
	/**
	 * ブール設定値取得
	 * @param skey
	 * @return
	 */
	protected boolean getBoolSetting(String skey){
		// A missing key reads as false.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(skey, false);
	}
	
	/**
	 * True only when the guidance key is stored as false; a missing key defaults to true, so
	 * guidance shows until it is turned off.
	 */
	private boolean IsOffGuidance(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return !pref.getBoolean(getString(R.string.set_key01), true);
	}


	/**
	 * Only fields still null are looked up and hidden, which leaves buttons assigned by
	 * initButtons untouched.
	 */
	private void InvisibleHeadButtons(){
		if (null == mImgL_Btn){
			mImgL_Btn = (ImageView) findViewById(R.id.hd_left_img);
			mImgL_Btn.setVisibility(View.GONE);
		}
		if (null == mImgR_Btn){
			mImgR_Btn = (ImageView) findViewById(R.id.hd_right_img);
			mImgR_Btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called once from onCreate after the layout and header are set up and before unassigned
	 * header buttons are hidden.
	 */
	protected abstract void initButtons();
}
