/*
 * Records freehand strokes onto a bitmap. setTouchEvent builds a smoothed Path from touch down,
 * move and up, draws it live, and on lift appends a copy to a path log. A parallel pen log stores
 * a Paint snapshot at each path index where color or width changed, so redrawPath can replay a
 * range of paths with the right pen. A null entry in the path log marks a full erase, which
 * getLastAllErase finds. init must be called first, because it creates the paint and path and
 * binds the bitmap.
 */
package jp.co.dradania.vp.stcad10;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class HandDrawCanvas extends Canvas
{
	// ペン設定
	private Paint mPrePaint = null;   //ペン属性
	private Paint mPreEraser = null;   //ペン属性
	private Paint mPaint  = null;

	private Path  mPath;
	private List<Path> mLogPath = new ArrayList<Path>();   // 描いた履歴
	private List<LogPen> mLogPen = new ArrayList<LogPen>();   // PEN設定変更履歴
	private float mPrevX = 0,mPrevY = 0;                        // 前回を座標を保存
	private RectF mRctArea   = new RectF();
	/**
	 * Index 0 is fully transparent and is returned as the erase color, and index 1 is the default
	 * pen color; setPaint treats any entry equal to transparent black as an eraser.
	 */
	private int[] ColorArry = { Color.argb(0, 0, 0, 0), Color.argb(128, 255, 0, 0) ,1};

    // タッチ移動として扱う最小移動量
    private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Also records the bitmap bounds in mRctArea.
	 */
	public void init(Bitmap bmp, float penw){

		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor( ColorArry[1] );
		mPaint.setStrokeWidth(penw);
		//
		mPath = new Path();

		setBitmap(bmp);
		drawColor(ColorArry[0]);

		// 描画領域
        mRctArea.left   = 0;
        mRctArea.right  = bmp.getWidth();
        mRctArea.top    = 0;
        mRctArea.bottom = bmp.getHeight();
	}
	public int getEraseColor() {
		return ColorArry[0];
	}
	/**
	 * Does nothing before init. When a preview paint exists, moves draw with it; on lift, and in
	 * redrawPath, each path is first cleared with the matching CLEAR eraser and then drawn with
	 * its real pen.
	 */
	public void setPreColor(int color) {
		  if(mPaint != null) {
			float penw = mPaint.getStrokeWidth();

			mPrePaint = new Paint();
			mPrePaint.setStyle(Paint.Style.STROKE);
			mPrePaint.setStrokeJoin(Paint.Join.ROUND);
			mPrePaint.setStrokeCap(Paint.Cap.ROUND);
			mPrePaint.setColor(color);
			mPrePaint.setStrokeWidth(penw);
			mPreEraser = new Paint();
			mPreEraser.setStyle(Paint.Style.STROKE);
			mPreEraser.setStrokeJoin(Paint.Join.ROUND);
			mPreEraser.setStrokeCap(Paint.Cap.ROUND);
			mPreEraser.setStrokeWidth(penw);
			mPreEraser.setARGB(0, 0, 0, 0);
			mPreEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
	}
	public void setColorArray(int cid,int color) {
		 ColorArry[cid] = color;
	}

	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * For example, cid 0 with the default array selects transparent black, so the pen switches to
	 * CLEAR mode and erases; any other color resets the xfermode and sets that color.
	 */
	public void setPaint(int cid,float penw) {
		if(mPaint != null) {
			if ( Color.argb(0, 0, 0, 0) != ColorArry[cid]) {
				mPaint.setXfermode(null);
				mPaint.setColor(ColorArry[cid]);
			} else {
				mPaint.setARGB(0, 0, 0, 0);
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			}
			mPaint.setStrokeWidth(penw);
		}
	}

	/**
	 * A snapshot is appended only for the first stroke or when color or width differs from the
	 * last snapshot. Its index is the current path count, which is the index the next stroke will
	 * get.
	 */
	public void addLogPen(){
		int n = mLogPen.size();
		if(n > 0) {
			Paint tpn = mLogPen.get(n - 1).getPen();
			if ( (tpn.getColor() != mPaint.getColor())
				  ||(tpn.getStrokeWidth() != mPaint.getStrokeWidth())){
				mLogPen.add(new LogPen(mLogPath.size(),mPaint));
			}
		}else {
			mLogPen.add(new LogPen(mLogPath.size(), mPaint));
		}
    }
    private class LogPen {
		private int  ix  = -1;
		private Paint pn = null;
		//
		LogPen(int index, Paint paint) {
			ix = index;
			// Copies the paint so that later changes to mPaint do not alter the history.
			pn = new Paint(paint);
	    }
	    public int getIndex() {
	    	return ix;
	    }
	    public Paint getPen() {
	    	return pn;
	    }
	}

	public void addAllEraseLog(){
		// A null path entry marks a full erase.
		mLogPath.add(null);
	}

	public void setPaintWidth(float penw){
		if(mPaint != null) {
			mPaint.setStrokeWidth(penw);
		}
	}

	public void drawErasePath(Path path ,float penw){
		Paint pn = new Paint();
		pn.setStyle(Paint.Style.STROKE);
		pn.setStrokeJoin(Paint.Join.ROUND);
		pn.setStrokeCap(Paint.Cap.ROUND);
		pn.setARGB(0,0,0,0);
		pn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		pn.setStrokeWidth(penw);
		//ドロー
		drawPath(path,pn);
	}
	public int getPathNum() {
		return mLogPath.size();
	}
	public void resetLog(boolean bnull) {
	
		mLogPath.clear();
		mLogPen.clear();
		// With bnull true both lists become null, so no logging call may follow.
		if(bnull) { // 本当に捨てて良い場合のみ
			mLogPath = null;
			mLogPen = null;
		}
	}
	/**
	 * Skips a null at the very end, then scans back to the nearest earlier null. For example,
	 * [p,null,p,null] returns 1, while [p,p] returns -1.
	 */
	public int getLastAllErase() {
		int o = mLogPath.size()-1;
		if(o>=0) {
			int i = o;
			//前回の消去位置検索し
			if( null == mLogPath.get(i) ) --i;
			while ( i >= 0 ){
				Path tmp = mLogPath.get(i);
				if( tmp == null) {
					return i;
				}
				i--;
			}
			return i;
		}
		return -1;
    }

    /**
     * Replays paths from start up to min(n, size), exclusive. For example, with pen indices
     * [0,3,5] and start 4, the search stops at the pen for index 5 with pn 2, so cpn becomes the
     * pen for index 3 and npn the pen for index 5. At i 5 it switches pens and clears npn. It
     * returns at once if there is no pen or n is negative.
     */
    public void redrawPath( int start ,int n) {
		int i,pn=0;
		int ipnmx = mLogPen.size();
		if( ipnmx < 1 || n < 0 ) return;

		int imax;
		if( mLogPath.size() < n){
			imax = mLogPath.size();
		}else{
			imax = n;
		}
		i=start;
		LogPen tpn = mLogPen.get(0);
		LogPen npn = tpn, cpn = tpn;
		//開始位置に対応するペン設定を探す
		while( tpn.getIndex() < i && ++pn < ipnmx ) { tpn = mLogPen.get(pn);}
		if( tpn.getIndex() == i ) {
			cpn = tpn;
			npn = null;
			if(ipnmx-1 > pn) {npn = mLogPen.get(++pn);}
		} else if(pn > 0){
			  cpn = mLogPen.get(pn-1);
  			npn = tpn;
		}
		//
		for(; i < imax; i++) {
			//カーソル移動チェック
			if( npn != null) {
				if(npn.getIndex() == i) {
					cpn = npn;
					if(ipnmx<=pn+1){
						npn = null;
					} else {
						npn = mLogPen.get(++pn);
					}

				}
			}

			if(mPrePaint != null) {
				drawPath(mLogPath.get(i),mPreEraser);
			}
			drawPath(mLogPath.get(i),cpn.getPen());
		}
    }

    // 一点削除
	public void deleteAtLog( int n ) {
		// Removes path n, then drops pen snapshots with index ≥ n from the end, stopping at the
		// first older one. For example, pens [0,3,5] with n 3 leaves [0].
		int   ipn;
		mLogPath.remove(n);
		//ログPENの削除
		ipn = mLogPen.size() -1 ;
		while( ipn >= 0 ) {
			LogPen tmp = mLogPen.get(ipn);
			if(tmp.getIndex() >= n ) {
				mLogPen.remove(ipn);
			}else { break;}
			ipn --;
		}
	}

/**
 * Coordinates are rounded to whole pixels. A move adds a quadratic segment to the midpoint only
 * when either axis moved at least TOUCH_TOLERANCE. For example, from (10,10), a move to (12,13)
 * adds nothing while a move to (14,10) adds a segment. On lift, false is returned and nothing is
 * logged when the path holds no segment.
 */
public boolean setTouchEvent(int act,float newX,float newY)
	{
	boolean bRet = true;
	switch( act )
	{
	case MotionEvent.ACTION_DOWN:
		addLogPen();
		mPath.reset();
		float nx = Math.round(newX);
		float ny = Math.round(newY);
		mPrevX = nx;
		mPrevY = ny;
		break;
//
	case MotionEvent.ACTION_MOVE:
		if( mPath.isEmpty() ){
			mPath.moveTo(mPrevX,mPrevY);
		}

		nx = Math.round(newX);
		ny = Math.round(newY);
		final float dx = Math.abs(nx - mPrevX);
		final float dy = Math.abs(ny - mPrevY);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
		{
			mPath.quadTo(mPrevX, mPrevY, (mPrevX + nx)/2, (mPrevY + ny)/2);
			mPrevX = nx;
			mPrevY = ny;
		}
		if(mPrePaint != null) {
			drawPath(mPath,mPrePaint);
		}else {
			drawPath(mPath, mPaint);
		}
		break;
//
	case MotionEvent.ACTION_UP:
		if(mPath.isEmpty()) {bRet = false;break;}

		if(mPrePaint != null) {
			drawPath(mPath,mPreEraser);
		}
		drawPath(mPath, mPaint);

		mLogPath.add(new Path(mPath));
		mPath.reset();
		break;
	}
		return bRet;
	}

}
