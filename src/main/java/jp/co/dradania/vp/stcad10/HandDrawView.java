/*
 * Lets the user draw strokes onto an off-screen bitmap, which is shown at a pan offset and zoom.
 * Every touch, pen change, undo and full erase is added as an action code with x and y to three
 * parallel lists. saveOperateData writes those lists to a file named after the drawing, and
 * loadOperateData replays them through the same canvas calls to rebuild the picture. Undo clears
 * the bitmap and redraws paths, either over the saved base image or from just after the last full
 * erase. In mask mode each change copies the bitmap's alpha into the caller's image array. The
 * bitmap must exist, from initDrawBitmap or onSizeChanged, before touch, undo or erase is used.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class HandDrawView extends View {
	/**
	 * Appended to the drawing name, or to "HandDraw" when no name is set, to name the operation
	 * file.
	 */
	static final private String HANDNAME_SUFIX = "_t.dat";

	/**
	 * loadOperateData ORs this into its result when a replayed stroke ended with ACTION_UP and
	 * added a path.
	 */
	static final public int FLG_OPE_TOUCH_UP = 0x10000;
	/**
	 * The low four bits of this action carry the pen id, and its x value carries the pen width.
	 */
	static private final int FLG_CHANGCOLOR = 0x08000000;
	static private final int FLG_UNDO_OPE = 0x04000000;
	/**
	 * Replay tests this flag by equality, so the action code must be exactly this value.
	 */
	static private final int FLG_ALL_ERASE = 0x02000000;

	static final public int ERASER = 0;

	/**
	 * Pan offset in view pixels; calcX and calcY undo it, together with mzoom, to get bitmap
	 * coordinates.
	 */
	private float mx = 0, my = 0;
	private float mzoom = 1.0f;

	private HandDrawCanvas mDrawCanvas = null;
	private BitmapDrawable mDrawImg = null;
	private String mDrawImgName = null;

	private boolean mNoTouch = false;
	private boolean mPosLimit = false;
	/**
	 * A non-null miMaskAr turns on mask mode, with one mask pixel per bitmap pixel.
	 */
	private int[] miMaskAr = null;
	private int[] mMaskSyncImg = null;
	
	/**
	 * The three lists are parallel: index i of each holds one recorded action.
	 */
	private List<Integer> mlact = new ArrayList<Integer>();
	private List<Float> mlx = new ArrayList<Float>();
	private List<Float> mly = new ArrayList<Float>();

	private final Context mContext;
	protected OnMyEvent mCB = null;

	private final String sTag = "HandDrawView";
	private final boolean D = false;

	public HandDrawView(Context context) {
		super(context);
		mContext = context;

		mDrawCanvas = new HandDrawCanvas();

		mNoTouch = false;
	}
	
	public HandDrawView(Context context, boolean notouch) {
		super(context);
		mContext = context;
		
		if (null == mDrawCanvas) mDrawCanvas = new HandDrawCanvas();
		
		mNoTouch = notouch;
	}
	
	public void setNameOfDraw(String name){
		mDrawImgName = name;
	}
	/**
	 * Creates a bitmap the size of r and copies `in` onto it, then recycles `in`, so the caller
	 * must not use it afterwards. The result is saved as the base image that undo reloads.
	 */
	public void initDrawBitmap(Rect r, Bitmap.Config cfg, Bitmap in) {
		if(null == r) return;
		mDrawImg = new BitmapDrawable(Bitmap.createBitmap(r.width(), r.height(), cfg));
		mDrawCanvas.init(mDrawImg.getBitmap(),18);
		mDrawImg.setBounds(r);
		if(null != in) {
			mDrawCanvas.drawBitmap(in, 0, 0, null);
			in.recycle();
		}
		if(null == mDrawImgName) {
			StampFileManager.saveDrawTemporary(mDrawImg.getBitmap(), mContext);
		}
		else {
			StampFileManager.saveDrawTempOf(mDrawImgName, mDrawImg.getBitmap(), mContext);
		}
	}
	
	public void deleteOperateData() {
		String sfname;
		if(null == mDrawImgName) sfname = "HandDraw" + HANDNAME_SUFIX;
		else sfname = mDrawImgName + HANDNAME_SUFIX;
		String strPath = StampFileManager.makeEditFilePath(mContext.getPackageName(), sfname);
		StampFileManager.deleteFile(strPath);
	}

	/**
	 * Clears the lists, fills them from the file and replays each action, so they stay in the
	 * lists and a later save writes them again. Returns the pen id of the last colour change ORed
	 * with FLG_OPE_TOUCH_UP; for example, pen 2 followed by a finished stroke gives 0x10002.
	 */
	public int loadOperateData() {
		int par = 0;
		int touch = 0;
		String sfname;
		if(null == mDrawImgName) sfname = "HandDraw" + HANDNAME_SUFIX;
		else sfname = mDrawImgName + HANDNAME_SUFIX;
		String strPath = StampFileManager.makeEditFilePath(mContext.getPackageName(), sfname);
		DataInputStream dis = StampFileManager.getInpDataStream(strPath);
		putLogI("getInpData:" + strPath + " p->" + dis);

		mlact.clear();
		mlx.clear();
		mly.clear();

		if((null != dis) && (null != mDrawCanvas)) {
			StampFileManager.readOperateData(dis, mlact, mlx, mly);

			for(int i = 0; i < mlact.size(); i++) {
				int act = mlact.get(i);
				boolean badd = false;
				if (0 != (FLG_UNDO_OPE & act)) {
					// The low 24 bits hold the signed undo target n; FLG_UNDO_OPE (bit 26) lies
					// above them.
					int n = (act << 8) >> 8;
					// Passing false keeps the replayed undo from being added to the lists a second
					// time.
					undo(n, false);
					if (null != mCB) mCB.onMacroUndo();
				}
				else if(0 != (FLG_CHANGCOLOR & act)) {
					par = act & 0x0f;
					mDrawCanvas.setPaint(par, mlx.get(i));
				}
				else if(FLG_ALL_ERASE == act) {
					// A full erase is replayed as eraseAll does it, without recording it again.
					mDrawImg.getBitmap().eraseColor(mDrawCanvas.getEraseColor());
					mDrawCanvas.addAllEraseLog();
				}
				else {
					badd = mDrawCanvas.setTouchEvent(act, mlx.get(i), mly.get(i));
					if((badd) && (null != mCB)) {
						if(MotionEvent.ACTION_UP == act) {	//turn touch up
							mCB.onAddPath(mDrawCanvas.getPathNum());
							touch = FLG_OPE_TOUCH_UP;
						}
					}
				}
			}
			if (null != miMaskAr) updateMaskArray();
			par |= touch;
		}
		return par;
	}
	
	/**
	 * The end mark is added to the lists themselves before they are written, and it stays there.
	 */
	public void saveOperateData() {
		addAction(StampFileManager.ENDMARK_ACTCODE, 0, 0);
		String sfname;
		if(null == mDrawImgName) sfname = "HandDraw" + HANDNAME_SUFIX;
		else sfname = mDrawImgName + HANDNAME_SUFIX;
		String strPath = StampFileManager.makeEditFilePath(mContext.getPackageName(), sfname);
		DataOutputStream dos = StampFileManager.getOutDataStream(strPath);
		putLogI("getOutData:" + strPath + " p->" + dos);
		StampFileManager.writeOperateData(dos, mlact, mlx, mly, true);
	}

	public void eraseAll() {
		putLogE("erase all");
		mDrawImg.getBitmap().eraseColor(mDrawCanvas.getEraseColor());
		mDrawCanvas.addAllEraseLog();
		addAction(FLG_ALL_ERASE, 0, 0);
		invalidate();
	}
	
	/**
	 * A negative n means the last path. When recorded, n is masked to 24 bits: -1 becomes
	 * 0xffffff, and replay sign-extends it back to -1. The bitmap is erased first, then rebuilt
	 * from the base image, or only from the paths after the last full erase.
	 */
	public void undo(int n, boolean bOpe) {
		if(bOpe) {
			int act = (FLG_UNDO_OPE) | (n & 0xffffff);
			addAction(act, 0, 0);
		}

		int iAE = mDrawCanvas.getLastAllErase();
		Bitmap bm = null;
		if(iAE < 0)	{
			if(n < 0) n = mDrawCanvas.getPathNum() -1;
			mDrawImg.getBitmap().eraseColor(mDrawCanvas.getEraseColor());
			if(null == mDrawImgName)	bm = StampFileManager.loadDrawTemporary(mContext);
			else						bm = StampFileManager.loadDrawTempOf(mDrawImgName, mContext);
			// With no paths, the view returns with the bitmap left erased and the base image not
			// drawn.
			if(mDrawCanvas.getPathNum() < 1) {
				invalidate();
				return;
			}
			mDrawCanvas.drawBitmap(bm, 0, 0, null);
			bm.recycle();
			mDrawCanvas.redrawPath(0, n);
		}
		else {
			mDrawImg.getBitmap().eraseColor(mDrawCanvas.getEraseColor());
			if(n < 0) n = mDrawCanvas.getPathNum() -1;
			// Paths before the full erase were wiped, so redrawing starts just after it.
			mDrawCanvas.redrawPath(iAE + 1, n);
		}
		mDrawCanvas.deleteAtLog(n);
		updateMaskArray();

		invalidate();
	}

	/**
	 * Saves the current bitmap as the new base image that undo reloads, then resets the canvas
	 * log.
	 */
	public void update() {
		Bitmap bm = mDrawImg.getBitmap();
		if(null == mDrawImgName)	StampFileManager.saveDrawTemporary(bm, mContext);
		else						StampFileManager.saveDrawTempOf(mDrawImgName, bm, mContext);
		mDrawCanvas.resetLog(false);
	}

	public void setPenWidth(float w) {
		mDrawCanvas.setPaintWidth(w);
	}

	public void setColor1(int color) {
		if(null != mDrawCanvas) mDrawCanvas.setColorArray(1, color);		
	}

	public void setColor2(int color) {
		if(null != mDrawCanvas) mDrawCanvas.setColorArray(2, color);		
	}
	
	
	public void setPreColor(int color) {
		mDrawCanvas.setPreColor(color);
	}
	
	/**
	 * Pen ids above 2 are ignored. Any other id is applied and recorded with the width in x.
	 */
	public void setCurrentPen(int cid, float penw) {
		if(cid > 2) return;
		putLogI("setCurrenPen->:cid:" + cid + "  w:" + penw);
		mDrawCanvas.setPaint(cid, penw);
		int act = FLG_CHANGCOLOR | cid;
		addAction(act, penw, 0);
	}

	public void enableTouch(boolean btouch) {
		mNoTouch = !btouch;		
	}
	
	public void setZoomPos(float zm, float x, float y) {
		mzoom = zm;
		mx = x;
		my = y;
		invalidate();
	}

	/**
	 * The action lists are set to null, so any later call that records an action would throw.
	 */
	public void destroy() {
		mlact.clear();	mlact = null;
		mlx.clear();	mlx = null;
		mly.clear();	mly = null;
		mDrawCanvas.resetLog(true);

		if(null != mDrawImg) {
			mDrawImg.getBitmap().recycle();
			mDrawImg = null;
			miMaskAr = null;
		}
	}
	
	/**
	 * Needs w*h, msk.length and img.length to be equal. Otherwise it returns 0, and on success it
	 * returns opaque blue. Each mask byte becomes the alpha and blue of a bitmap pixel, and also
	 * the alpha of img in place. For example, byte 0x80 gives 0x80000080. The result is saved as
	 * the base image.
	 */
	public int setMaskMode32(byte[] msk, int[] img, int w, int h) {
		int i = 0;
		if (null != img) {
			if ((w * h) == msk.length) {
				if (msk.length == img.length) {
					mMaskSyncImg = img;
					miMaskAr = new int[img.length];
					for (i = 0 ; i < img.length ; i++) {
						miMaskAr[i] = ((int)msk[i]<<24) | ((int)msk[i]&0xff);
						mMaskSyncImg[i] = ((int)msk[i]<<24) | (mMaskSyncImg[i]&0xffffff);
					}
					Bitmap tmp = mDrawImg.getBitmap();
					tmp.setPixels(miMaskAr, 0, w, 0, 0, w, h);
					if(null == mDrawImgName)	StampFileManager.saveDrawTemporary(tmp, mContext);
					else						StampFileManager.saveDrawTempOf(mDrawImgName, tmp, mContext);
					i = Color.argb(0xff,0,0,0xff);					
				}
			}
		}
		return i;
	}
	
	/**
	 * Reads the bitmap back and copies each pixel's alpha into mMaskSyncImg, keeping that array's
	 * RGB. The bitmap's pixel count must equal the array length.
	 */
	private void updateMaskArray() {
		if (null != miMaskAr) {
			Bitmap tmp = mDrawImg.getBitmap();
			tmp.getPixels(miMaskAr, 0, tmp.getWidth(), 0, 0, tmp.getWidth(), tmp.getHeight());
			for (int i = 0 ; i < mMaskSyncImg.length ; i++) {
				mMaskSyncImg[i] = (miMaskAr[i]&0xff000000) | (mMaskSyncImg[i]&0xffffff);
			}
		}
	}
	
	/**
	 * Writes the alpha of each mask pixel into msk, so msk must not be longer than miMaskAr.
	 */
	public void setMaskByteArray(byte[] msk) {
		if (null != miMaskAr) {
			if (null != msk) {
				for (int i = 0 ; i < msk.length ; i++) {
					msk[i] = (byte)((miMaskAr[i] >> 24) &0xff);
				}
			}
		}
	}
	
	public Bitmap getImage() {
		Bitmap rt;
		if (null == mDrawImg) {
			rt = null;
		} else {
			rt = mDrawImg.getBitmap();
		}
		return rt;
	}
	
	/**
	 * From now on, converted touch coordinates are clamped to 4 pixels inside the bitmap bounds.
	 */
	public void enableFourceOutLine() {
		mPosLimit = true;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In mask mode the bitmap is not painted here.
		if (null == miMaskAr) {
			if(null != mDrawImg) {
				canvas.save();
				canvas.translate(mx, my);
				canvas.scale(mzoom, mzoom);
				mDrawImg.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
		// Creates a bitmap the size of the view only if none exists yet. It uses ARGB_4444 below
		// HONEYCOMB_MR2.
		if(null == mDrawImg) {
			putLogE("create mDrawImg!!");
			mDrawImg = new BitmapDrawable(Bitmap.createBitmap(w, h,
							(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB_MR2)?Bitmap.Config.ARGB_4444:Bitmap.Config.ARGB_8888));
			mDrawCanvas.init(mDrawImg.getBitmap(),18);
			mDrawImg.setBounds(0, 0, w, h);
		}
	}
	
	/**
	 * Draws at converted coordinates, but records no action and calls no callback.
	 */
	public void setTouchEven(int act, float x, float y) {
		mDrawCanvas.setTouchEvent(act, calcX(x), calcY(y));
		updateMaskArray();
		invalidate();
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if(mNoTouch) {
			return super.onTouchEvent(event);
		}
		else if(null == mDrawImg) {
			return super.onTouchEvent(event);
		}
		else if(null == mDrawCanvas) {
			return super.onTouchEvent(event);
		}
		else
		{
			float x = calcX(event.getX());
			float y = calcY(event.getY());
			boolean badd = mDrawCanvas.setTouchEvent(event.getAction(), x, y);
			// The canvas gets the raw action, but only its low byte is recorded. Replay therefore
			// passes the masked value, which drops the pointer index bits.
			addAction(event.getAction() & 0xff, x, y);
			if((badd) && (null != mCB)) {
				if(MotionEvent.ACTION_UP == (event.getAction() & 0xff)) {	//turn touch up
					mCB.onAddPath(mDrawCanvas.getPathNum());
				}
			}
			updateMaskArray();
			invalidate();
			if (null != mCB) mCB.TouchDraw();			
		}

		return true;
    }

	private void addAction(int act, float x, float y) {
		mlact.add(act);
		mlx.add(x);
		mly.add(y);
	}
	
	/**
	 * Example: with mx = 100, zoom 2 and x = 300, the result is 100. With the limit on, results
	 * below 4 become 4, and results above width-4 become width-4.
	 */
	private float calcX(float x) {
		float rt = (x-mx)/mzoom;
		if ((mPosLimit) && (rt < 4.0f)) {
			rt = 4.0f;
		} else if (mPosLimit) {
			Rect r = mDrawImg.getBounds();
			float tmpx = r.width()-4;
			if (rt > tmpx) {
				rt = tmpx;
			}
		}
		return rt;
	}

	private float calcY(float y) {
		float rt = (y-my)/mzoom;
		if ((mPosLimit) && (rt < 4.0f)) {
			rt = 4.0f;
		} else if (mPosLimit) {
			Rect r = mDrawImg.getBounds();
			float tmpy = r.height()-4;
			if (rt > tmpy) {
				rt = tmpy;
			}
		}
		return rt;
	}


	/**
	 * TouchDraw runs after each handled touch. onAddPath gets the path count when a stroke ends
	 * with an added path. onMacroUndo runs once for each replayed undo.
	 */
	public static interface OnMyEvent {
		void TouchDraw();
		void onAddPath(int pathNum);
		void onMacroUndo();
	}

	public void setOnMyEvent(OnMyEvent cb) {
		mCB = cb;
	}

	private void putLogI(String smsg) {
		if(D) Log.i(sTag, smsg);
	}
	private void putLogE(String smsg) {
		if(D) Log.e(sTag, smsg);
	}
}
