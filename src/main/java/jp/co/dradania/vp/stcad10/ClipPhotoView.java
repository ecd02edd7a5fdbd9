/*
 * Holds the photo being clipped or retouched as a bitmap shown through the zoomable base view, and
 * links it to a HandDrawView overlay that either draws the clip outline or edits a mask. One
 * constructor draws a source image over a tiled checker pattern; the other starts with an empty
 * bitmap of a given rectangle, which setCutRectBitmap later fills. setHandDrawView must be called
 * after construction to pick clip mode (no mask) or retouch mode (mask given). In retouch mode a
 * shared pixel array is copied back into the photo on every draw. Edit handles go into a log
 * capped at five entries, and undo consumes them newest first.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ClipPhotoView extends AdjustScaleView {
	private final String	sTag  = "ClipPhotoView";
	private final boolean	D    = false;

	/**
	 * Default stroke width that setHandDrawView applies in clip mode.
	 */
	private float	CLIP_PEN_WIDTH = 28;	// 線の太さ

	private HandDrawView	mHDraw  = null; 	// 編集時
    // 編集パラメータ
	private Bitmap			mPhotoBmp = null;
	/**
	 * Pixel copy of the photo, set only in retouch mode; HandDrawView edits it and onDraw writes
	 * it back, and its presence also gates the retouch pen setters.
	 */
	private	int[]			mSyncBmAry = null;
	/**
	 * Undo stack of edit handles, oldest first, which AddEditLogHnd keeps to at most five entries.
	 */
	private List<Integer>	mEdtLg = new ArrayList<Integer>();


	public ClipPhotoView(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param bmp 切り抜く画像
	 * @param fmt
	 */
	public ClipPhotoView(Context context, Bitmap bmp, Bitmap.Config fmt) {
		super(context);
	    //タイルパターンを作成
	    mTile = new Paint();
	    Bitmap bmpc = BitmapFactory.decodeResource(context.getResources(), R.drawable.a_ichimatsu);
	    Shader ptn = new BitmapShader(bmpc, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    mTile.setShader(ptn);

		mPhotoBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), fmt);

		Canvas cvtmp = new Canvas(mPhotoBmp);
		// The checker tile fills the whole bitmap first, so transparent parts of the source show
		// as the pattern.
		cvtmp.drawPaint(mTile);		// 背景
		cvtmp.drawBitmap(bmp, 0, 0, null);	// 背景に表示

		mSrc = new BitmapDrawable(mPhotoBmp);

		mRectFace = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		mSrc.setBounds(mRectFace);
		mShadowRct.set(mRectFace);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param rct
	 * @param fmt
	 */
	public ClipPhotoView(Context context, Rect rct, Bitmap.Config fmt) {
		super(context, rct);
	    //タイルパターンを作成
	    mTile = new Paint();
	    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.a_ichimatsu);
	    Shader ptn = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    mTile.setShader(ptn);

		mPhotoBmp = Bitmap.createBitmap(rct.width(), rct.height(), fmt);
		mSrc = new BitmapDrawable(mPhotoBmp);
		mRectFace = new Rect(rct);
		mSrc.setBounds(mRectFace);
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		// 編集用　を使っている場合
		if( null != mSyncBmAry ){
			// Writes HandDrawView's edits in the shared array into the displayed bitmap before the
			// base view paints it.
			mPhotoBmp.setPixels( mSyncBmAry, 0, mPhotoBmp.getWidth(), 0, 0, mPhotoBmp.getWidth(), mPhotoBmp.getHeight() );
		}
		super.onDraw( canvas );

		if( null != mHDraw ){
			// Runs after the base draw, so the overlay follows the current zoom and offset.
			mHDraw.setZoomPos(getZoom(), getOffsetX(), getOffsetY());
		}
	}

	/**
	 * リソースを解放する
	 */
	public void destroy(){
		if( mPhotoBmp != null ) {
			mPhotoBmp.recycle();
			mPhotoBmp = null;
		}
		if( mHDraw != null ) {
			mHDraw.destroy();
		}
		mSyncBmAry = null;
	}

	/**
	 * 手書きViewにバッファを設定する
	 * ownMask==nullの場合は切抜き用に初期化する
	 * @param v HandDrawView
	 * @param ownMask 保存されたマスク
	 */
	public void setHandDrawView(HandDrawView v, byte[] ownMask){
		mHDraw = v;
		if( null != mHDraw ){
			if( null == ownMask ){
				// Clip mode: a new overlay bitmap the size of the face rectangle, ARGB_4444 below
				// HONEYCOMB_MR2 and ARGB_8888 otherwise, drawn with pen 1 in red.
				mHDraw.initDrawBitmap(new Rect(0, 0, mRectFace.right, mRectFace.bottom), (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)? Bitmap.Config.ARGB_4444: Bitmap.Config.ARGB_8888, null );		// Bitmapは新しく生成する
				mHDraw.enableFourceOutLine();	//	切抜きガイド表示のため、輪郭表示
				mHDraw.setCurrentPen(1, CLIP_PEN_WIDTH );
				mHDraw.setPreColor(Color.argb(0xFF, 0xFF, 0, 0));
			}else{
				int iw = mPhotoBmp.getWidth();
				int ih = mPhotoBmp.getHeight();
				// The array is sized from the mask length, and getPixels then fills iw*ih entries
				// of it.
				mSyncBmAry = new int[ownMask.length];
				mPhotoBmp.getPixels( mSyncBmAry, 0, iw, 0, 0, iw, ih );	// 編集用

				mHDraw.initDrawBitmap(new Rect(0, 0, mRectFace.right, mRectFace.bottom), Bitmap.Config.ARGB_8888, null );		// Bitmapは新しく生成する
				int col = mHDraw.setMaskMode32(ownMask, mSyncBmAry, iw, ih);
				mHDraw.setColor1(col);
				mHDraw.setCurrentPen( 0, 18.0F );
			}
		}
	}

	/**
	 * レタッチ　消しゴム のペン太さ
	 * @param th
	 */
	public void setRetouchEraser(float th){
		// Takes effect only in retouch mode, where pen 0 serves as the eraser and pen 1 as the
		// restoring pen.
		if( null != mHDraw && null != mSyncBmAry ){
			mHDraw.setCurrentPen( 0, th );
		}
	}

	/**
	 * レタッチ　ペン太さ
	 * @param th
	 */
	public void setRetouchRestorablePen(float th){
		if( null != mHDraw && null != mSyncBmAry ){
			mHDraw.setCurrentPen( 1, th );
		}
	}

	/**
	 * 白背景に指定範囲の画像を描画する
	 * @param bmi
	 * @param src
	 * @param dst
	 */
	public void setCutRectBitmap(Bitmap bmi, Rect src, RectF dst){
		if( null != mPhotoBmp ){
			Canvas cvtmp = new Canvas(mPhotoBmp);
			cvtmp.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
			cvtmp.drawBitmap(bmi, src, dst, null);
		}
	}

	/**
	 *
	 * @return 残りのリログ数
	 */
	public int undo(){
		int ires = 0;
		if( null != mHDraw ){
			ires = mEdtLg.size();
			// With three handles logged, the handle at index 2 is undone and removed, and 2 is
			// returned; with no HandDrawView the log is left alone and 0 is returned.
			if( ires > 0 ){		// あれば、現レイヤと合成
				ires--;
				int ip = mEdtLg.get( ires );
				mHDraw.undo(ip, true);
				mEdtLg.remove( ires );
			}
		}
		return ires;
	}

	/**
	 * 最新の編集ログを削除する
	 */
	public int removeLastLog(){
		// Drops the newest handle without undoing it in the overlay and returns the new size, or 0
		// when the log is already empty.
		int ires = mEdtLg.size();
		if( ires > 0 ){		// 最新を削除
			ires--;
			mEdtLg.remove( ires );
		}
		return ires;
	}

	public Bitmap getImage(){
		return mPhotoBmp;
	}

	/**
	 * 手書きBitmap レタッチ用
	 * @return
	 */
	public Bitmap getHandImage(){
		Bitmap bres = null;
		if( null == mHDraw ){

		}else{
			bres = mHDraw.getImage();
		}
		return bres;
	}

	/**
	 * レタッチ用マスクを更新する
	 * @param msk マスク
	 */
	public void updateRetouchMask(byte[] msk){
		if( null != mHDraw ){
			mHDraw.setMaskByteArray(msk);
		}
	}

	/**
	 * 編集履歴に追加する
	 * @param ilg 編集ハンドル
	 */
	public void AddEditLogHnd( int ilg ){
		if( null != mEdtLg ){
			putLogI( " AddEditLogHnd:"+ilg );
			if( mEdtLg.add( ilg ) ){
				// Adding a sixth handle drops index 0, so only the last five edits can be undone.
				if( mEdtLg.size() > 5 ){
					mEdtLg.remove(0);
				}
			}
		}
	}

	private void putLogI( String smsg ){
	}
}
