/*
 * Draws one trimming frame, optionally rotated, with a dark wash outside it, a size label bitmap
 * beneath it and rotate and resize icons at two corners. calcMediaRect fills the per-type
 * rectangles; onSizeChanged then centers them in the view, places the label and shows the current
 * type. selectMediaType switches the type, and redrawRect moves, rotates or hides the frame.
 * mErase gates all drawing, and destroy recycles the bitmaps when the owner is done.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SelectedRectView extends View {
	/**
	 * Label bitmaps indexed by the MEDIA_SIZ_ constants, so their order must match those values.
	 */
	private final int[] mIdMedia = {
			R.drawable.a_130302_trimsize_1515,	//15x15
			R.drawable.a_130302_trimsize_3030,	//30x30
			R.drawable.a_130302_trimsize_4545,	//45x45
			R.drawable.a_130306_trimsize_3015,	//30x15
			R.drawable.a_130305_trimsize_6015, 	//60x15
			R.drawable.a_130306_trimsize_6030, 	//60x30
			R.drawable.a_130306_trimsize_9045, 	//90x45
			R.drawable.a_130309_trimsize_1530, 	//15x30
			R.drawable.a_130308_trimsize_1560, 	//15x60
			R.drawable.a_130309_trimsize_3060, 	//30x60
			R.drawable.a_130309_trimsize_4590  	//45x90
	};

	/**
	 * Each is 0 or 1 and indexes mBMPRotate and mBMPSize; setHandleOnOff chooses them.
	 */
	private int	iRotIcon	= 0;
	private int	iSizIcon	= 0;
	private	float	mDegree	= 0;
	private RectF	mDrawRect = new RectF();
	/**
	 * Becomes half the rotate icon's width once it loads; both icons are offset by it so their
	 * centers sit on the frame's corners.
	 */
	private float	mRadiusHandle	= 10;
	private float	mLineW			= 3;		//線幅
	/**
	 * Starts true, so nothing is drawn until onSizeChanged, selectMediaType or redrawRect supplies
	 * a rectangle.
	 */
	private boolean		mErase	= true;			//描画しない
	private Bitmap[]	mBMPRotate	= new Bitmap[2];	//矩形回転アイコン
	private Bitmap[]	mBMPSize	= new Bitmap[2];	//矩形拡大縮小アイコン
	private Bitmap		mBmTrimSiz	= null;		//トリミングサイズ文字リソース
	private boolean		mGrayBack	= false;	//背後をグレー塗り
	private float		mXComments	= 0;		//コメント埋め込み位置
	private float		mYComments	= 0;
	/**
	 * Comes from SelectMediaSizeActivity.calcMediaRect; entries share RectF instances within each
	 * shape group.
	 */
	private RectF[]		mRectMedia	= null;		//メディアサイズ矩形
	private int			mMediaTyp	= 0;

	private Paint mPaint = new Paint();

	public SelectedRectView(Context context) {
		super(context);
		// Default frame: round joins and caps, colour from resources, handle icons always loaded
		// and no gray wash.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(context.getResources().getColor(R.color.mkfree_rct_line));
		mPaint.setStrokeWidth(mLineW);
		createHandleBitmap(context);
	}
	
	public SelectedRectView(Context context, int clr, float lw, boolean bHandl) {
		super(context);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.MITER);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setColor(clr);
		mLineW = lw;
		mPaint.setStrokeWidth(mLineW);
		// Only this constructor turns on the gray wash outside the frame.
		mGrayBack = true;
		if(bHandl){
			createHandleBitmap(context);
		}
		
		//ソフトウェアレイヤーに切り替え（setLayerType はリフレクションで呼ぶ）
		try {
			// Reflection lets the call be skipped where setLayerType does not exist; any failure
			// is only printed, and the view keeps its current layer. The value 1 is
			// View.LAYER_TYPE_SOFTWARE.
			Method FuncsetLayerType = getClass().getMethod("setLayerType", int.class, Paint.class);
			if (FuncsetLayerType != null) {
				FuncsetLayerType.invoke(this, 1, null);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}


	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!mErase){
			canvas.save();
			if(mGrayBack ){
				// XOR with the full clip leaves everything except mDrawRect, so the wash darkens
				// only the outside. The clip is set before the rotation, so the clear area stays
				// axis-aligned even when mDegree is nonzero.
				canvas.clipRect(mDrawRect, Region.Op.XOR);
				canvas.drawARGB(0x8C, 0, 0, 0);
			}
			// The frame, label and icons all turn about the frame's center; restore undoes both
			// the rotation and the clip.
			canvas.rotate(mDegree, mDrawRect.centerX(), mDrawRect.centerY());
			canvas.drawRect(mDrawRect, mPaint);
			if(mBmTrimSiz != null) canvas.drawBitmap(mBmTrimSiz, mXComments, mYComments, null);
			// The rotate icon goes on the top-right corner and the resize icon on the bottom-left.
			if(mBMPRotate[iRotIcon] != null) canvas.drawBitmap(mBMPRotate[iRotIcon], 
					mDrawRect.right - mRadiusHandle, mDrawRect.top - mRadiusHandle, null);
			if(mBMPSize[iSizIcon] != null) canvas.drawBitmap(mBMPSize[iSizIcon], 
					mDrawRect.left - mRadiusHandle, mDrawRect.bottom - mRadiusHandle, null);
			canvas.restore();
		}
	}
		
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Without an earlier calcMediaRect call there is nothing to place.
		if(mRectMedia == null) return;
		//中心に配置
		RectF rct = mRectMedia[2];
		float rctw = rct.width();
		float rcth = rct.height();
		float fspx, fspy;
		if(w > rctw) fspx = (w - rctw) / 2.0f;
		else fspx = 0;
		if(h > rcth) fspy = (h - rcth) / 2.0f;
		else fspy = 0;
		rct.offsetTo(fspx, fspy);
		//60x30の指定
		rct = mRectMedia[SelectMediaSizeActivity.MEDIA_SIZ_60X30];
		rctw = rct.width();
		rcth = rct.height();
		if(w > rctw) fspx = (w - rctw) / 2.0f;
		else fspx = 0;
		if(h > rcth) fspy = (h - rcth) / 2.0f;
		else fspy = 0;
		rct.offsetTo(fspx, fspy);

		rct = mRectMedia[SelectMediaSizeActivity.MEDIA_SIZ_60X15];
		rctw = rct.width();
		rcth = rct.height();
		if(w > rctw) fspx = (w - rctw) / 2.0f;
		else fspx = 0;
		if(h > rcth) fspy = (h - rcth) / 2.0f;
		else fspy = 0;
		rct.offsetTo(fspx, fspy);

		rct = mRectMedia[SelectMediaSizeActivity.MEDIA_SIZ_15X30];
		rctw = rct.width();
		rcth = rct.height();
		if(w > rctw) fspx = (w - rctw) / 2.0f;
		else fspx = 0;
		if(h > rcth) fspy = (h - rcth) / 2.0f;
		else fspy = 0;
		rct.offsetTo(fspx, fspy);

		rct = mRectMedia[SelectMediaSizeActivity.MEDIA_SIZ_15X60];
		rctw = rct.width();
		rcth = rct.height();
		if(w > rctw) fspx = (w - rctw) / 2.0f;
		else fspx = 0;
		if(h > rcth) fspy = (h - rcth) / 2.0f;
		else fspy = 0;
		rct.offsetTo(fspx, fspy);
		
		setMediaCommentPos();

		// mDrawRect takes a copy of the coordinates, so later redrawRect calls leave the shared
		// media rectangles unchanged.
		mDrawRect.set(mRectMedia[mMediaTyp]);
		mErase = false;
		invalidate();

	}

	public void destroy(){
		if(mBmTrimSiz != null){
			mBmTrimSiz.recycle();
			mBmTrimSiz = null;
		}
		if(mBMPRotate[0] != null){
			mBMPRotate[0].recycle();
			mBMPRotate[0] = null;
		}
		if(mBMPRotate[1] != null){
			mBMPRotate[1].recycle();
			mBMPRotate[1] = null;
		}
		if(mBMPSize[0] != null){
			mBMPSize[0].recycle();
			mBMPSize[0] = null;
		}
		if(mBMPSize[1] != null){
			mBMPSize[1].recycle();
			mBMPSize[1] = null;
		}
	}
	
	public RectF getCurrentMediaRect(){
		// Returns the shared array entry itself, so changing it changes every type in the same
		// group.
		return (mRectMedia == null) ? null : mRectMedia[mMediaTyp];
	}
	
	//トリミングサイズを選択しなおす
	public void selectMediaType(int typ, Context context){
		// Needs calcMediaRect to have run first; a type of MEDIA_MAX_TYPE or more is ignored.
		if(mRectMedia == null) return;
		if(SelectMediaSizeActivity.MEDIA_MAX_TYPE > typ){
			mMediaTyp = typ;
			mDrawRect.set(mRectMedia[mMediaTyp]);
			// The old label is recycled before the new one replaces it, and setMediaCommentPos
			// then uses the new label's width.
			if (mBmTrimSiz != null) mBmTrimSiz.recycle();
			Resources res = context.getResources();
			mBmTrimSiz = BitmapFactory.decodeResource(res, mIdMedia[typ]);
			setMediaCommentPos();
			mErase = false;
			invalidate();
		}
	}
	
	//トリミングサイズ選択矩形を更新
	public void calcMediaRect(float len){
		mRectMedia = SelectMediaSizeActivity.calcMediaRect(len);
	}
	
	//コメント表示位置を計算し直す
	private void setMediaCommentPos(){
		// Centers the label 8 pixels below the current media rectangle; with no label, a
		// half-width of 20 is assumed. Example: centerX 400 with a 100-wide label gives x 350.
		float ofx = 20;
		if (mBmTrimSiz != null) ofx = mBmTrimSiz.getWidth() / 2.0f;
		mXComments = mRectMedia[mMediaTyp].centerX() - ofx;
		mYComments = mRectMedia[mMediaTyp].bottom + 8;
	}

	public void redrawRect(RectF rct, float fdeg){
		// null hides the frame; otherwise the rectangle is copied and drawn rotated by fdeg
		// degrees.
		if(rct == null){
			mErase = true;
			invalidate();
		}else{
			mDegree = fdeg;
			mDrawRect.set(rct);
			mErase = false;
			invalidate();
		}
	}
	
	public float getRadiusOfHandle(){
		return mRadiusHandle;
	}
	
	public void setHandleOnOff(boolean bRot, boolean bSiz){
		// Index 1 selects the _d variant of each icon; the change appears on the next redraw.
		iRotIcon = (bRot) ? 1 : 0;
		iSizIcon = (bSiz) ? 1 : 0;
	}
	
	private void createHandleBitmap(Context cntx){
		Resources res = cntx.getResources();
		mBMPRotate[0] = BitmapFactory.decodeResource(res, R.drawable.a_140201_bbox_btn_turn);
		mBMPRotate[1] = BitmapFactory.decodeResource(res, R.drawable.a_140201_bbox_btn_turn_d);
		mBMPSize[0] = BitmapFactory.decodeResource(res, R.drawable.a_140201_bbox_btn_largesmall);
		mBMPSize[1] = BitmapFactory.decodeResource(res, R.drawable.a_140201_bbox_btn_largesmall_d);
		// The radius comes only from the rotate icon; if that icon fails to load, the default of
		// 10 stays.
		if(mBMPRotate[0] != null ) mRadiusHandle = (float)mBMPRotate[0].getWidth() / 2.0f;
		
	}
}
