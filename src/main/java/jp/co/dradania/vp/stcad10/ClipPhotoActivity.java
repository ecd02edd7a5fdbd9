/*
 * Shows the photo area described by the received PhotoEditData at the editing size of its print
 * type, and lets the user draw a cut line over it on a hand-drawing layer. On creation it decodes
 * that area from the file at a sample size derived from the zoom. It maps the rectangle through
 * the photo's orientation, pads parts that run past the image, and then stacks the photo view
 * under the drawing view. Strokes reported by the drawing view feed the photo view's edit log,
 * which in turn drives the undo button's enabled state. The next button sends the images to
 * ProcessImageActivity for a result: a non-negative clip result moves on to RetouchPhotoActivity,
 * a negative one shows an error dialog, and the back key returns to CutRectPhotoActivity.
 */
package jp.co.dradania.vp.stcad10;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;

/**
 * 写真丸切り/四角切り画面アクティビティ
 *
 */
@SuppressLint("NewApi")
public class ClipPhotoActivity extends GuidanceActivity {
	/**
	 * Dialog id handled in onCreateDialog; it is shown when the processing screen returns a
	 * negative clip result.
	 */
	private static final int DIALOG_ID_CLIP = 0x01809001;

	/**
	 * Held in public statics rather than intent extras; both are filled just before the processing
	 * screen starts and reset to null as soon as it returns.
	 */
	public static Bitmap mBmProcImage = null;
	public static Bitmap mBmClipTegaki = null;
	/**
	 * Built in createClipPhotoView from the trimmed photo and released through destroy in
	 * onDestroy.
	 */
	private ClipPhotoView mBmpView = null;
	private PhotoEditData mPhotoDat = null;

	private ToggleButton mDrawScroll = null;
	private HandDrawView mDrawView = null;

	/**
	 * Undo button images by state: index 0 is the enabled look and index 2 the disabled one, and
	 * all three go to onoffButtonImg; recycled in onDestroy.
	 */
	private Bitmap[] mUndoIcon = new Bitmap[3];
	/**
	 * Undo label colors indexed like mUndoIcon, with index 1 fixed to opaque white.
	 */
	private int[] mTextColor = new int[3];

	/**
	 * コンストラクタ
	 *
	 */
	public ClipPhotoActivity() {
		super();
		mBmpView = null;
		// Resource ids and guidance progress that GuidanceActivity uses to build this screen.
		idLayout = R.layout.edit_stamp;					//!< ﾚｲｱｳﾄID
		idTitle = R.string.txt_photo0003;				//!< ﾀｲﾄﾙ
		idGuidTxt = R.string.txt_guid0001_3;			//!< ｶﾞｲﾄﾞ文
		iGuidProgress = 3;								//!< ｶﾞｲﾄﾞ進捗
	}

	/**
	 * 描画モードのﾎﾞﾀﾝ設定
	 */
	@Override
	protected void initButtons() {
		new PenWidth(this, false);
		setButtons();
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		if(DIALOG_ID_CLIP == id){
			dlg = Gy18xManager.createPrintErrDlg(this, R.string.msg_clip_err, null, false);
		}else{
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Lgd("ClipPhotoActivity", "onDestroy");
		// ﾎﾞﾀﾝｲﾒｰｼﾞの解放
		for (int i = 0; i < mUndoIcon.length; i++) {
			if (mUndoIcon[i] != null) {
				mUndoIcon[i].recycle();
				mUndoIcon[i] = null;
			}
		}

		if (mBmpView != null) {
	    	mBmpView.destroy();
	    	mBmpView = null;
		}
	}

	
	/**
	 * オーバーライド 描画ビュー表示
	 * 
	 * @param savedInstanceState インスタンスステート
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: createClipPhotoView reads mPhotoDat, which recieveCutRectInfo sets, and
		// initview only attaches views when mBmpView already exists.
		super.onCreate(savedInstanceState);
		// 切取り定義情報取得
		recieveCutRectInfo();
		// 切取り画像ビュー作成
		createClipPhotoView();
		// 初期化処理
		initview();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The shared bitmaps are dropped whatever the result, and the next button, disabled when
		// it was pressed, is enabled again.
		mBmProcImage = null;
		mBmClipTegaki = null;
		((ImageView)findViewById(R.id.ft_center_img)).setEnabled(true);
		// Only a successful return for the request code used by the next button is processed.
		if(Activity.RESULT_OK == resultCode && 0x0FFFFFFF == requestCode){
			recieveProcessResult(data);
		}
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean rt = false;
        // Back is consumed on press and acted on at release, returning to the cut-rectangle screen
        // instead of the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }else if(event.getAction() == KeyEvent.ACTION_UP){
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            	returnCutRectPhotoActivity();
                return true;
            }
        }

        rt = super.dispatchKeyEvent(event);
		return rt;
	}
	/**
	 * 初期化処理
	 */
	private void initview() {
		mDrawView = new HandDrawView(this, false);
		mDrawView.setNameOfDraw(getLocalClassName());

		FrameLayout frm = (FrameLayout) findViewById(R.id.frm_lay_center);
		// Both views are inserted at index 0, so mBmpView, added second, ends up behind the
		// drawing view that receives the strokes.
		if (mBmpView != null && mDrawView != null && frm != null) {
			mDrawView.setOnMyEvent(mCBDrawArea);
			frm.addView(mDrawView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mBmpView.setHandDrawView(mDrawView, null);
			//画像領域の影は消す
			mBmpView.setShadowLength(0.0f, Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
			frm.addView(mBmpView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			setDrawScrollButtonEvent();
			// Size types outside 0 to 10 fall back to type 2, the same rule as in
			// createClipPhotoView, so both use one media size.
			int ityp = mPhotoDat.getSizetype();
			if (ityp < 0 || ityp >= 11) {
				ityp = 2;
			}
			setZoomParam(mBmpView, SelectMediaSizeActivity.MEDIA_WID_E[ityp], SelectMediaSizeActivity.MEDIA_HEI_E[ityp], ityp);
			setClipPenWidth(ityp);
            // Pairs with saveOperateData before moving on to retouching and with deleteOperateData
            // when going back.
            mDrawView.loadOperateData();
		}
	}
	/**
	 * サイズ・アス比から切取り線幅を算出
	 * @param ityp プリントサイズ種別
	 */
	private void setClipPenWidth(int ityp){
		// Types 0 and 1 keep the drawing view's current pen. For the others the width is 28 scaled
		// by type 0's zoom over this type's zoom, e.g. 0.5 and 0.25 give 28*0.5/0.25 = 56, and the
		// line color is set to red.
		if (mDrawView != null && ityp != 0 && 1 != ityp) {//種別0・1以外の場合のみ
			float zm15 = calcZoomVlue(SelectMediaSizeActivity.MEDIA_WID_E[0], 
									  SelectMediaSizeActivity.MEDIA_HEI_E[0], 
									  0);
			float zm = calcZoomVlue(SelectMediaSizeActivity.MEDIA_WID_E[ityp], 
									  SelectMediaSizeActivity.MEDIA_HEI_E[ityp], 
									  ityp);
			float t = 28.0f*zm15/zm;
			mDrawView.setCurrentPen(1, t);
			mDrawView.setPreColor(Color.argb(0xFF, 0xFF, 0x00, 0x00));
		}
	}

	/**
	 * 描画ｽｸﾛｰﾙの描画ON/OFFのベントハンドラ登録
	 */
	private void setDrawScrollButtonEvent() {
		mDrawScroll = (ToggleButton)findViewById(R.id.toggle_drawonoff);
		if (mDrawScroll != null) {
			// Starts checked so drawing is on; unchecking turns off the drawing view's touch
			// handling.
			mDrawScroll.setChecked(true);
			mDrawScroll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mDrawScroll.isChecked()) {
						if (mDrawView != null) {
					    	mDrawView.enableTouch(true);
						}
					}else{
						if (mDrawView != null) {
							mDrawView.enableTouch(false);
						}
					}
				}

			});
		}
	}
	/**
	 * 切取り定義情報取得
	 */
	private void recieveCutRectInfo() {
		// When extras exist but hold no entry, a new PhotoEditData(false) is used; without extras
		// mPhotoDat is left unchanged.
		Bundle ex = getIntent().getExtras();
		if (ex != null) {
			mPhotoDat = (PhotoEditData) ex.getSerializable("PhotoEditData");
			if (mPhotoDat == null) {
				mPhotoDat = new PhotoEditData(false);
			}
		}
	}
	/**
	 * ビットマップサイズから倍率サンプルサイズ決定
	 * 
	 * @return 適切なBitmapのサンプルサイズ
	 */
	private int getSampleSize() {
		// Power-of-two sample size from the zoom: above 1/2 gives 0, which BitmapFactory treats as
		// 1 and calcSampleRect ignores. Each halving of the zoom band doubles the size, so 0.3
		// gives 2 and 0.1 gives 8, up to 32 at 1/32 or less.
		int ires = 0;
		float zm = mPhotoDat.getZoom();
		Lge("ClipPhotoActivity", "getSampleSize zoom: " + zm);

		if ((1.0f / 2.0f) >= zm && (1.0f / 4.0f) < zm) {
			ires = 2;
		}
		if ((1.0f / 4.0f) >= zm && (1.0f / 8.0f) < zm) {
			ires = 4;
		}
		if ((1.0f / 8.0f) >= zm && (1.0f / 16.0f) < zm) {
			ires = 8;
		}
		if ((1.0f / 16.0f) >= zm && (1.0f / 32.0f) < zm) {
			ires = 16;
		}
		if ((1.0f / 32.0f) >= zm) {
			ires = 32;
		}

		return ires;
	}
	/**
	 * サンプルサイズの指定矩形を算出
	 * 
	 * @param drct 元の指定矩形（サンプリング後の値に書き換える）
	 * @param iSmpl サンプルサイズ
	 */
	private void calcSampleRect(Rect drct, int iSmpl) {

		// Sizes of 1 or less mean no sampling and leave the rectangle alone; the division
		// truncates, e.g. left 101 with size 4 becomes 25.
		if (iSmpl > 1) {
			drct.left 	/= iSmpl;
			drct.right 	/= iSmpl;
			drct.top 	/= iSmpl;
			drct.bottom /= iSmpl;
		}
	}
	/**
	 * 画像の回転を考慮した矩形に修正
	 * 
	 * @param drct 転送ﾀｰｹﾞｯﾄ矩形
	 * @return 正しい転送位置に合わせた矩形
	 */
	private Rect getRotateRect(Rect drct, int w, int h) {
		// Maps a rectangle given in rotated view coordinates onto the unrotated file, where w and
		// h are the file's size. For orientation 1 with h 3000 and drct (100,200)-(500,800):
		// bottom 2900, top 2500, left 200, right 800, so width and height swap. Any other
		// orientation value returns an unchanged copy.
		Rect rct = new Rect(drct);

		switch (mPhotoDat.getOrientation()) {
		case 1://90度
			rct.bottom 	= h - drct.left;
			rct.top 	= rct.bottom - drct.width();
			rct.left 	= drct.top;
			rct.right 	= rct.left + drct.height();
			break;
		case 2://180度
			rct.top 	= h - drct.bottom;
			rct.bottom 	= rct.top + drct.height();
			rct.left 	= w - drct.right;
			rct.right 	= rct.left + drct.width();
			break;
		case 3://270度
			rct.top 	= drct.left;
			rct.bottom 	= drct.left + drct.width();
			rct.right 	= w - drct.top;
			rct.left 	= rct.right - drct.height();
			break;
		}

		return rct;
	}
	
	
	/**
	 * 回転・パース補正考慮を配慮し、写真からサイズをオーバーしない範囲で切取りを行う
	 * 
	 * @param drct 転送ﾀｰｹﾞｯﾄ矩形 回転なしの状態での矩形サイズ
	 * @param w 画像幅
	 * @param h 画像高さ
	 * @param orgw 元画像幅
	 * @param orgh 元画像高さ
	 * @return 切取りしたBitmap
	 */
	private Bitmap cutRectBitmap(Rect drct, int w, int h, int orgw, int orgh){
		// Returns null when the rectangle's longer side exceeds the matching dimension of the
		// sampled image, which makes createTrimBitmap decode the whole image sampled instead.
		if(drct.width() > drct.height()){
			if(drct.width() > w)
				return null;
		}
		else{
			if(drct.height() > h)
				return null;
		}
		
		Rect rct = new Rect(drct);
		// ofx and ofy record how far the rectangle starts before the image, so the decoded part
		// can later be placed at that offset.
		int ofx = 0;
		int ofy = 0;
		if(rct.left < 0){//パース補正で、写真の範囲を越えた時の切取り範囲補正
			ofx = 0 - rct.left;
			rct.left = 0;
		}
		if(rct.top < 0){//パース補正で、写真の範囲を越えた時の切取り範囲補正
			ofy = 0 - rct.top;
			rct.top = 0;
		}
		if(rct.right > orgw){//パース補正で、写真の範囲を超えた時の切取り範囲補正
			rct.right = orgw;
		}
		if(rct.bottom > orgh){//パース補正で、写真の範囲を超えた時の切取り範囲補正
			rct.bottom = orgh;
		}
		Bitmap bmp = null;
		try {
			// The region is decoded at full resolution because op sets no sample size; an
			// IOException leaves bmp null, which the caller treats like an oversized rectangle.
			BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(mPhotoDat.getFilePath(), true);
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = false;
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;
			op.inPurgeable = true;
			bmp = brd.decodeRegion(rct, op);
			brd.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// For drct (-50,0)-(350,300), a 350x300 region is decoded and drawn at x 50 into a new
		// 400x300 bitmap. The result therefore has drct's size, with the clamped border left
		// transparent.
		if(bmp != null && (rct.width() < drct.width() || rct.height() < drct.height())){//パース補正でROIが小さくなった場合にのみ作成
			Bitmap part = bmp;
			Lgd("ClipPhotoActivity", "offset copy w:" + drct.width() + " h:" + drct.height() + "  ofy:" + ofy);
			bmp = Bitmap.createBitmap(drct.width(), drct.height(), Bitmap.Config.ARGB_8888);
			Canvas can = new Canvas(bmp);
			can.drawBitmap(part, ofx, ofy, null);
			part.recycle();
		}
		
		return bmp;
	}
	/**
	 * 選択画像の指定矩形切抜き
	 * 
	 * @param drct 転送ﾀｰｹﾞｯﾄ矩形
	 * @return ﾄﾘﾐﾝｸﾞしたBitmap
	 */
	private Bitmap createTrimBitmap(Rect drct) {
		Bitmap bm = null;

		if (drct != null && mPhotoDat != null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();

			// ﾌｧｲﾙから画像のﾒﾀ情報を取得
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mPhotoDat.getFilePath(), opt);
			// The full-resolution size is kept here because opt is reused, and the second bounds
			// pass overwrites outWidth and outHeight with sampled values.
			int orgw = opt.outWidth;//パース補正を越えるかチェック用
			int orgh = opt.outHeight;//パース補正を越えるかチェック用
			// 回転を考慮した切取り情報に修正
			Rect rrct = getRotateRect(drct, opt.outWidth, opt.outHeight);
			// 矩形にｻﾝﾌﾟﾙ指定
			opt.inJustDecodeBounds = true;
			// This second bounds-only pass gives the sampled size that cutRectBitmap checks the
			// rectangle against.
			opt.inSampleSize = getSampleSize();
			BitmapFactory.decodeFile(mPhotoDat.getFilePath(), opt);
Lgd("ClipPhotoActivity","bmp size w:" + opt.outWidth + " h:" +opt.outHeight);			
			bm = cutRectBitmap(rrct, opt.outWidth, opt.outHeight, orgw, orgh);

			// The caller's rectangle is changed in place. On the fallback path it is divided by
			// the sample size, e.g. left 400 with size 4 becomes 100, to address the downsampled
			// whole image. On the cut path it moves to the origin because the bitmap is the
			// rectangle itself.
			if(bm == null){//切取り範囲が大きい場合は画像全体をｻﾝﾌﾟﾘﾝｸﾞして取得
				// 矩形にｻﾝﾌﾟﾙ指定
				calcSampleRect(drct, opt.inSampleSize);
	
				// ﾌｧｲﾙから画像取得
				opt.inJustDecodeBounds = false;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
				bm = BitmapFactory.decodeFile(mPhotoDat.getFilePath(), opt);
			}else{//from cutBitmap
				drct.offsetTo(0, 0);
			}
			
			// 写真の回転情報に合わせて回転
			if (mPhotoDat.getOrientation() > 0) {
				Bitmap org = bm;
				float deg = mPhotoDat.getOrientation() * 90;
				Matrix m = new Matrix();
				m.setRotate(deg);
				bm = Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), m, true);
				org.recycle();
			}
		}

		return bm;
	}

	/**
	 * 丸切りの閉じた領域を作成する
	 */
	private void createClipPhotoView() {
        // A copy is passed so createTrimBitmap's in-place changes leave mPhotoDat's rectangle
        // untouched; afterwards ImgRect locates the cut area inside btmp.
        Rect ImgRect = new Rect(mPhotoDat.getCutRect());
		Bitmap btmp = createTrimBitmap(ImgRect);
		int SzType = mPhotoDat.getSizetype();
		
		if (SzType < 0 || SzType >= 11) {
			SzType = 2;
		}
        Rect EdtRect = new Rect(0, 0, SelectMediaSizeActivity.MEDIA_WID_E[SzType], SelectMediaSizeActivity.MEDIA_HEI_E[SzType]);
		RectF EdtRctF = new RectF(EdtRect.left, EdtRect.top, EdtRect.right, EdtRect.bottom);
		mBmpView = new ClipPhotoView(this, EdtRect, Bitmap.Config.ARGB_8888);

		mBmpView.setCutRectBitmap(btmp, ImgRect, EdtRctF);
		// btmp is recycled right after the handover, so setCutRectBitmap must have taken what it
		// needs from it by then.
		btmp.recycle();
	}

	/**
	 * CutRectPhotoActivityに戻る
	 */
	private void returnCutRectPhotoActivity() {
		// Going back deletes the drawing data, whereas moving on to retouching saves it.
		if(mDrawView != null){
			mDrawView.deleteOperateData();
		}
		Intent in = new Intent(getApplicationContext(), CutRectPhotoActivity.class);
		if (in != null) {
			System.gc();
			if (mPhotoDat != null) {
				// mPhotoDat is passed back so the previous screen receives the current edit data.
				in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				in.putExtra("PhotoEditData", mPhotoDat);
			}
			startActivity(in);
		}

		finish();
	}
	/**
	 * 追加ﾎﾞﾀﾝ設定
	 */
	private void setButtons() {
		// 四角・丸切り用には無視
		RelativeLayout rc = (RelativeLayout)findViewById(R.id.rel_lay_rc);
		if (rc != null) {
			rc.setVisibility(View.INVISIBLE);
		}
		RelativeLayout rr = (RelativeLayout)findViewById(R.id.rel_lay_right);
		if (rr != null) {
			rr.setVisibility(View.INVISIBLE);
		}
		
		// Undoﾎﾞﾀﾝ
		mTextColor[0] = getResources().getColor(R.color.txt_pp1_off);
		mTextColor[1] = 0xFFFFFFFF;
		mTextColor[2] = getResources().getColor(R.color.txt_pp1_disabled);
		ImageView iv = (ImageView)findViewById(R.id.ft_left_img);
		if (iv != null) {
			mUndoIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_1306_navi_tenaosi_undo);
			mUndoIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_1306_navi_tenaosi_undo_d);
			mUndoIcon[2] = BitmapFactory.decodeResource(getResources(), R.drawable.a_1306_navi_tenaosi_undo_x);

			// The undo button starts in its disabled image and color; onAddPath enables it once a
			// stroke is logged.
			iv.setImageBitmap(mUndoIcon[2]);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean rt = true;
					ImageView iv = (ImageView)v;
					TextView txrt = (TextView) findViewById(R.id.text_ft_left);
					int iRt = onoffButtonImg(event, (ImageView)v, mUndoIcon);
					onoffButtonTxt(iRt, txrt, mTextColor);
					// On release, undo removes the last logged step, and when the remaining count
					// drops below 1 the button returns to its disabled state. A result of -1
					// leaves the event unconsumed.
					if (1 == iRt) {//up
						int lg = mBmpView.undo();
						if (lg < 1) {
							iv.setImageBitmap(mUndoIcon[2]);
							iv.setEnabled(false);
							if (txrt != null) {
								txrt.setTextColor(mTextColor[2]);
							}
						}
					}
					rt = (-1 == iRt) ? false : true;
					return rt;
				}
			});
			iv.setEnabled(false);
		}
		TextView tv = (TextView)findViewById(R.id.text_ft_left);
		if (tv != null) {
			tv.setText(R.string.txt_pem2_undo);
			tv.setTextColor(mTextColor[2]);
		}
		// 処理へ進むﾎﾞﾀﾝ
		iv = (ImageView)findViewById(R.id.ft_center_img);
		if (iv != null) {
			tv = (TextView)findViewById(R.id.text_ft_center);
			if (tv != null) {
				tv.setText(getString(R.string.txt_pem1_next));
				tv.setTextColor(Color.WHITE);
				tv.setVisibility(View.VISIBLE);
			}
			iv.setImageBitmap(mExeIcon[0]);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean rt = false;
					if (mBmpView != null && mPhotoDat != null) {
						int iRt = onoffButtonImg(event, (ImageView)v, mExeIcon);
						// On release the button is disabled at once and stays so until
						// onActivityResult enables it again.
						if (1 == iRt) {
							// 次へ進める前にﾎﾞﾀﾝのEnabledをfalseに
							v.setEnabled(false);
							// 切り抜き画像を処理画面へ
							Intent in = new Intent(ClipPhotoActivity.this, ProcessImageActivity.class);
							if (in != null) {
								in.putExtra("PhotoEditData", mPhotoDat);
								// The view's images are placed in the statics and the effect type
								// reset to 0 before starting with the request code that
								// onActivityResult checks.
								mBmProcImage = mBmpView.getImage();
								mBmClipTegaki = mBmpView.getHandImage();
								mPhotoDat.setEffectType(0);
								startActivityForResult(in, 0x0FFFFFFF);
							}
						}
						rt = (-1 == iRt) ? false : true;
					}
					return rt;
				}
			});
		}
	}

	/**
	 * 処理から切取り結果を受け取る
	 * 
	 */
	private void recieveProcessResult(Intent dat) {
		Bundle ex = dat.getExtras();
		if (ex != null) {
			mPhotoDat = (PhotoEditData)ex.getSerializable("PhotoEditData");
			if (mPhotoDat != null) {
				// A negative result shows the error dialog and stays on this screen; otherwise the
				// drawing data is saved and this screen is replaced by RetouchPhotoActivity.
				int ret = mPhotoDat.getClipResult();
				if (ret < 0) {
					showDialog(DIALOG_ID_CLIP);
				} else {
					if(mDrawView != null){
						mDrawView.saveOperateData();
					}
					Intent in = new Intent(getApplicationContext(), RetouchPhotoActivity.class);
					in.putExtra("PhotoEditData", mPhotoDat);
					startActivity(in);
					finish();
				}
			}
		}
	}

	/**
	 * Callbacks from the drawing view that keep the photo view's edit log and the undo button in
	 * step.
	 */
	private final HandDrawView.OnMyEvent mCBDrawArea = new HandDrawView.OnMyEvent() {

		@Override
		public void onAddPath(int idx) {
			// The photo view logs index idx - 1, one less than the value the drawing view reports;
			// the first logged path re-enables a disabled undo button.
			mBmpView.AddEditLogHnd(idx - 1);
			ImageView iv = (ImageView)findViewById(R.id.ft_left_img);
			if (iv != null && false == iv.isEnabled()) {
				iv.setImageBitmap(mUndoIcon[0]);
				iv.setEnabled(true);
				TextView tv = (TextView)findViewById(R.id.text_ft_left);
				if (tv != null) {
					tv.setTextColor(mTextColor[0]);								
				}
			}
		}

		@Override
		public void onMacroUndo() {
			// removeLastLog returns the remaining log count; below 1 the undo button is disabled
			// again.
			int lg = mBmpView.removeLastLog();
			ImageView iv = (ImageView)findViewById(R.id.ft_left_img);
			if (iv != null && lg < 1) {
				iv.setImageBitmap(mUndoIcon[2]);
				iv.setEnabled(false);
				TextView txrt = (TextView) findViewById(R.id.text_ft_left);
				if (txrt != null) {
					txrt.setTextColor(mTextColor[2]);
				}
			}
		}

		@Override
		public void TouchDraw() {
			//	処理なし
		}
		
	};

}
