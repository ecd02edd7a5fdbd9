package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch zoom to the panning parent. The bitmap and the shadow or tile rectangle are drawn
 * scaled by mZoom, and scroll positions are in zoomed pixels.
 */
public class AdjustScaleView extends AdjustScrollView {
	//////////
	// Fieldinitializers 
	//////////
	/** Zoom Max */
	private float mZoomMax = 2.0f;
	/** Zoom Min */
	private float mZoomMin = 1.0f;
	/** Current Zoom */
	private float mZoom = 1.0f;
	/** View rect */
	private Rect mRectView = new Rect();
	/** Whether Scroll or not */
	private boolean mEnableScroll = true;
	/** shadow paint */
	protected Paint mShadowPnt = null;
	/** shadow rect */
	protected RectF mShadowRct = new RectF();
	/** tile paint */
	protected Paint mTile = null;

	/////////
	// Constructor
	/////////
	/**
	 * Constructor
	 *  @param context context
	 */
	public AdjustScaleView(Context context) {
		super(context);
        // Field initializers, ScaleListener among them, have already run once super() returns, so
        // the listener is non-null here.
        mGesture = new ScaleGestureDetector(context, ScaleListener);
	}

	/**  Construct the AdjustScaleView which will display the Bitmap
	 *  @param context context
	 *  @param bmp target
	 *  @param pinch use pinch
	 */
	public AdjustScaleView(Context context, Bitmap bmp, boolean pinch) {
		super(context);
		mSrc = new BitmapDrawable(bmp);
		mRectFace = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		mSrc.setBounds(mRectFace);
		// Without pinch, mGesture stays null and onTouchEvent skips the scale detector.
		if(pinch)
        	mGesture = new ScaleGestureDetector(context, ScaleListener);
	}

	/**  Construct the AdjustScaleView with view area
	 *  @param context context
	 *  @param rct     view area
	 */
	public AdjustScaleView(Context context, Rect rct) {
		super(context, rct);
		mShadowRct.set(rct);
        mGesture = new ScaleGestureDetector(context, ScaleListener);
	}
    
	//////////
	// Override  
	//////////
	/**
	 *  This is called when an object's size changes.
	 *  @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mRectView.left = mRectView.top = 0;
		mRectView.right = w;
		mRectView.bottom = h;
		
		// The scroll bounds keep the view centre over image pixels 1 to facew-1 on x, and likewise
		// on y. The start position centres the image. Example: a view of 800x480 with a bitmap of
		// 1000x600 at zoom 1 gives bounds (-399, -239, 600, 360) and position (100, 60).
		int faceh = (int)(mZoom * mRectFace.height());
		int facew = (int)(mZoom * mRectFace.width());
		int calcy = (faceh - h) >> 1;			
		int calcx = (facew - w) >> 1;			
		setScrollRect(1 - (w >> 1), 1 - (h >> 1), facew - (w >> 1), faceh - (h >> 1));
		setPos(calcx, calcy);
	}
	
	/**
	 *  Render the View.
	 *  @see android.view.View#onDraw(Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The scale sits inside save/restore so it does not pile up across frames. The scroll
		// translation is applied before onDraw, so the zoom does not scale it.
		canvas.save();
		canvas.scale(mZoom, mZoom);
		// Tile and shadow are drawn first so the bitmap drawn by super covers them.
		if(null != mTile)
			canvas.drawRect(mShadowRct, mTile);
			
		if(null != mShadowPnt)
			canvas.drawRect(mShadowRct, mShadowPnt);
		
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Handle the Touch Event
	 * @see android.view.View#onTouchEvent(MotionEvent)
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pointer count is stored before either detector runs, since both listeners read it to
        // keep pinch and pan apart.
        mPointNum = event.getPointerCount();
        if(null != mGesture)
        	mGesture.onTouchEvent(event);
        
        // With scrolling off the event is still consumed. Pinch keeps working, but drag, fling and
        // double tap are never seen.
        return mEnableScroll ? super.onTouchEvent(event) : true; 
    }

	////////
	// Public method
	// 
	////////
	/**
	 * reset src 
	 *  @param bmp target image
	 *  
	 */
	public void resetBmp(Bitmap bmp) {
		mSrc = new BitmapDrawable(bmp);
		mRectFace = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		mSrc.setBounds(mRectFace);
		// Keeps the current zoom and recentres. Before layout, getWidth() and getHeight() are 0.
		int faceh = (int)(mZoom * mRectFace.height());
		int facew = (int)(mZoom * mRectFace.width());
		int calcy = (faceh - getHeight()) >> 1;			
		int calcx = (facew - getWidth()) >> 1;			
		setScrollRect(1 - (getWidth() >> 1), 1 - (getHeight() >> 1), facew - (getWidth() >> 1), faceh - (getHeight() >> 1));
		setPos(calcx, calcy);
	}

	/**
	 *  set shadow of target rect
	 *  @param len  If len is less than 0.0f then not thown a shadow.
	 *              If len exceeds 0.0f, the shadow occurs at the periphery of the len.
	 *              If len is 0.0f, the strong shadow occurs.
	 *  @param color shadow color
	 *  
	 */
	public void setShadowLength(float len, int color) {
		if(len < 0.0f)
			mShadowPnt = null;
		else {
			mShadowPnt = new Paint();
			mShadowPnt.setColor(color);
			// Example: a 100x50 bitmap with len 4 gives a blurred fill over (-4, -4, 104, 54).
			if(len > 0.0f) {
				mShadowPnt.setStyle(Paint.Style.FILL);
				BlurMaskFilter BMF = new BlurMaskFilter(8.0f, BlurMaskFilter.Blur.NORMAL);
			    mShadowPnt.setMaskFilter(BMF);
			    
			    mShadowRct.set(mRectFace);
			    mShadowRct.left -= len;
			    mShadowRct.right += len;
			    mShadowRct.top -= len;
			    mShadowRct.bottom += len;
			    
			} else {
				// With len 0 the existing mShadowRct is outlined by a 6 px stroke, half of which
				// lies outside the rectangle.
				mShadowPnt.setStyle(Paint.Style.STROKE);
			    mShadowPnt.setStrokeJoin(Paint.Join.MITER);
			    mShadowPnt.setStrokeCap(Paint.Cap.SQUARE);
			    mShadowPnt.setStrokeWidth(6);
			}
		}
	}

	/**
	 *  Whether Scroll or not.
	 *  @param ena Whether Scroll or not.
	 */
	public void enabledScroll(boolean ena) {
		mEnableScroll = ena;
	}

	/**
	 *  set zoom range.
	 *  @param min min range
	 *  @param max max range
	 */
	public void setZoomRange(float min, float max) {
		// There is no check that min <= max. The current zoom is only brought into range by the
		// next changeScale.
		mZoomMin = min;
		mZoomMax = max;
	}

	/**
	 *  get current zoom
	 *  @return current zoom
	 */
	public float getZoom() { return mZoom; }

	/**
	 *  set new zoom
	 *  @param newval new Zoom
	 */
	public void setZoom(float newval) {
		// Zooms about the view centre, which is (0, 0) until onSizeChanged has run.
		initScalingParam(mRectView.centerX(), mRectView.centerY());
		changeScale(newval);
	}

	////////
	// Private method
	////////
	/// Initialize zoom variable, and save current center point
    private void initScalingParam(int ipx, int ipy) {
    	// With scrolling off, the focus is always the view centre, wherever the fingers are.
    	if (!mEnableScroll){
    		ipx = mRectView.centerX();
    		ipy = mRectView.centerY();
    	}
    	
        // This is the image rectangle at the current zoom, in view coordinates. The int fields
        // truncate when multiplied.
        Rect rct = new Rect(mRectFace);
        rct.right *= mZoom;
        rct.bottom *= mZoom;
         
        rct.offsetTo(0 - getScrX(), 0 - getScrY());
        mPreZm = mZoom;
        // calculate central position of current view on photo
        if (ipx <= rct.left) {
        	mfmx = 0.0f;
        } else 
        if (ipx > rct.right){
        	mfmx = rct.width() / mZoom;
        } else {
        	mfmx = (ipx - rct.left) / mZoom;
        }
        
        if (ipy <= rct.top) {
        	mfmy = 0.0f;
        } else 
        if (ipy > rct.bottom){
        	mfmy = rct.height() / mZoom;
        } else {
        	mfmy = (ipy - rct.top) / mZoom;
        }
        mpx = getScrX();
        mpy = getScrY();
        
        invalidate();
	}
	
	/// limit zoom range
	private float limitScaleVal(float newval) { 
		// Returns -1 when already at a limit and asked to go past it, so the caller does nothing.
		// Otherwise it clamps. Example: with range 1..2, zoom 2 and a request of 2.1 gives -1;
		// zoom 1.8 and a request of 2.3 gives 2.
		float fRet = -1.0f;
		
		if((newval < mZoomMin && mZoomMin == mZoom)
		|| (newval > mZoomMax && mZoomMax == mZoom))
			;
		else {
			fRet = newval;
		    if(newval > mZoomMax)
			    fRet = mZoomMax;
		    else 
		    if(newval < mZoomMin)
			    fRet = mZoomMin;
		}
		return fRet; 
	}
	
	/// zoom value
	private boolean changeScale(float newval) {
		
		float ftmpzm = limitScaleVal(newval);
		
		if(ftmpzm < 0.0f)
			return false;
		
		mZoom = ftmpzm;
		// rct is the live scroll rectangle, so the clamps below see the new right and bottom.
		Rect rct = getScrollRect();
		setScrollRect(rct.left, rct.top, rct.left + (int)(mZoom * mRectFace.width()), rct.top + (int)(mZoom * mRectFace.height()));
		
		float dzm = mZoom - mPreZm;
		
		// Keeps the focus point still on screen: the scroll moves by focus times zoom change.
		// Example: mpx 100, mfmx 200 and zoom 1 to 1.5 give nx 200.
		int nx = mpx + (int)(mfmx * dzm);
		int ny = mpy + (int)(mfmy * dzm);
		// Right and bottom lie outside what setPos accepts, hence the -1.
		if(nx < rct.left) nx = rct.left;
		if(nx >= rct.right) nx = rct.right-1;
		if(ny < rct.top) ny = rct.top;
		if(ny >= rct.bottom) ny = rct.bottom-1;
		setPos(nx, ny);
		
		return true;
	}

    private float mfmx;
    private float mfmy;
    private int mpx;
    private int mpy;
    private float mPreZm = 1.0f;
    private ScaleGestureDetector mGesture = null;
    private final ScaleGestureDetector.SimpleOnScaleGestureListener ScaleListener =
    	new ScaleGestureDetector.SimpleOnScaleGestureListener() {
    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		boolean bRet = false;
    		
    		if(!mPenddingTouch){
	            initScalingParam((int) detector.getFocusX(), (int) detector.getFocusY());
	            bRet = true;
    		}
            
            return bRet;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean bRet = false;
            
            if(!mPenddingTouch){
            	// Scales only with exactly two pointers. Returning false lets the detector keep
            	// accumulating the factor until an event is handled.
            	if(2 != mPointNum)
            		super.onScaleEnd(detector);
            	else {
            		changeScale(mZoom * detector.getScaleFactor());
            		bRet = true;
            }
            }
            return bRet;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        	super.onScaleEnd(detector);
            if(!mPenddingTouch){
            	changeScale(mZoom * detector.getScaleFactor());
            }
        }
    };
}
