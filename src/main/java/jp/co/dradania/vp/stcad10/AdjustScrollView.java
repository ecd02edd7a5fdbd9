package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A View that pans its content with scrollTo inside mRectScroll. The Scroller holds the position
 * read by getScrX and getScrY and animates flings. While mPenddingTouch is set, every gesture is
 * ignored.
 */
public class AdjustScrollView extends View {
	//////////
	// Field initializers
	//////////
	/** origin of touch(x) */
	private int mOriginX = 0;
	/** origin of touch(y) */
	private int mOriginY = 0;
	/** Distance of x axis of instantaneous scroll) */
	private int mDistanceX = 0;
	/** Distance of y axis of instantaneous scroll)  */
	private int mDistanceY = 0;
	/** bound of of touch */
	private Rect mRectScroll = new Rect();
	/** Object of Scroller */
    private Scroller mScroll;
	/** Object of GestureDetector */
    private GestureDetector mGesture;
    /** Source BitmapDrawable */
    protected BitmapDrawable mSrc = null;
    /** Rect of the View */
    protected Rect mRectFace;
	/** update delay */
	private long mDelay = 0;
	/** Standard Time */
	private long mStdTime = 0;
	/** Number of Used finger */
	protected int mPointNum = 0;
    /** Whether pending Touch Event */
	protected boolean mPenddingTouch = false;

	/////////
	// Constructor
	/////////
	/** Construct the AdjustScrollView
	 *  @param context context
	 */
	public AdjustScrollView(Context context) {
		super(context);
        mScroll = new Scroller(context);
        mGesture = new GestureDetector(context, ScrollListener);
	}
	
	/** Construct the AdjustScrollView with view area
	 *  @param context context
	 *  @param rct     view area
	 */
	public AdjustScrollView(Context context, Rect rct) {
		super(context);
        mScroll = new Scroller(context);
        mGesture = new GestureDetector(context, ScrollListener);
	}

	//////////
	// Public method
	//////////
	/**
	 * Get the current position(x-axis) of view.
	 * @return x position(x-axis)
	 */
	public int getScrX() { return mScroll.getCurrX(); }
	/**
	 *  Get the current position(y-axis) of view.
	 * @return y position(y-axis)
	 */
	public int getScrY() { return mScroll.getCurrY(); }

	/**
	 *  get distance of touch(x-axis).
	 *  @return distance of touch(x-axis)
	 */
	public int getOffsetX() { return mOriginX - mScroll.getCurrX(); }
	/**
	 *  get distance of touch (y-axis).
	 *  @return distance of touch(y-axis)	
	 */
	public int getOffsetY() { return mOriginY - mScroll.getCurrY(); }

	/**
	 *  Get the bounds for scrolling in pixel units of the view.
     *  @return bound of scrolled(pixel unit)
	 */
	public Rect getScrollRect() { return mRectScroll; }
	
	/**
	 *  Set the bounds for scrolling in pixel units of the view.
	 *  @param l the left side of the frame to scroll beyond, in pixels
	 *  @param t the top side of the frame to scroll beyond, in pixels
	 *  @param r the right side of the frame to scroll beyond, in pixels
	 *  @param b the bottom side of the frame to scroll beyond, in pixels
	 */
	public void setScrollRect(int l, int t, int r, int b) {
		mRectScroll.left = l;
		mRectScroll.top = t;
		mRectScroll.right = r;
		mRectScroll.bottom = b;
		// -65536 marks "no correction". setPos is called only if x or y lies outside the new
		// bounds.
		int ix = -65536;
		int iy = -65536;
		
        // Testing contains() against the rectangle's own top or left checks one axis only. An
        // out-of-range x moves to left or right-1, and y is kept.
        if(!mRectScroll.contains(mScroll.getCurrX(), mRectScroll.top)){
            iy = mScroll.getCurrY();
            if(mScroll.getCurrX() < mRectScroll.left)
            	ix = mRectScroll.left;
            else ix = mRectScroll.right-1;
        }
        	
        // With an empty rectangle both checks fail and setPos rejects the result, so the position
        // stays where it was.
        if(!mRectScroll.contains(mRectScroll.left, mScroll.getCurrY())){
        	if(-65536 == ix)
        		ix = mScroll.getCurrX();
        	if(mScroll.getCurrY() < mRectScroll.top)
        		iy = mRectScroll.top;
        	else iy = mRectScroll.bottom-1;
        }
        	
        if(-65536 != ix)
        	setPos(ix, iy);
	}

	/**
	 * Handle the Touch Event
	 * @see android.view.View#onTouchEvent(MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the view keeps receiving the rest of each gesture after
		// ACTION_DOWN.
		mGesture.onTouchEvent(event);
		return true;
	}
	
	/**
	 *  Scrolls the view to the given location at the enabled duration.
	 *  @see android.view.View#computeScroll()
	 */
	@Override
	public void computeScroll() {
        // Runs during drawing. While a fling animates, each frame applies the Scroller's position
        // and asks for another frame.
        if(mScroll.computeScrollOffset()){
    		scrollTo(mScroll.getCurrX(), mScroll.getCurrY());
    		postInvalidate(); 
        }
	}

    /**
     * Hook for subclasses, called on every double tap.
     */
    protected void onMyDoubleTap(MotionEvent e) {
    }

    ///////
    // procedure
    ///////
	/**
	 *  Render the View.
	 *  @see android.view.View#onDraw(Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(null != mSrc)
			mSrc.draw(canvas);
	}

    ////////
    // Internal method
    ////////
    /// Set new position
    protected void setPos(int ix, int iy){
	    // Moves only if x is in [left, right) and y is in [top, bottom). Anything else is ignored
	    // without notice.
	    if(mRectScroll.contains(ix, mRectScroll.top) && mRectScroll.contains(mRectScroll.left, iy)){
	    	// Scrolls the view to the given location.
	        scrollTo(ix, iy);
	        invalidate(); 

	        // Move scroller
	        mScroll.setFinalX(ix);
	        mScroll.setFinalY(iy);
		}
    }

	/// Scroller
    private final GestureDetector.SimpleOnGestureListener ScrollListener =
    	new GestureDetector.SimpleOnGestureListener() {
	  
        // True from a fling until the next down, which then stops the animation.
        private boolean moving = false;
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	onMyDoubleTap(e);
        	return super.onDoubleTap(e);
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
        	boolean	bRet = false;
        	
        	if(!mPenddingTouch){
	            mDistanceX = 0;
	            mDistanceY = 0;
	            if (moving){
	            	// Stops a running fling where it is and pins the view there, so the new touch
	            	// starts from what is on screen.
	            	int x = mScroll.getCurrX();
	            	int y = mScroll.getCurrY();
	            	mScroll.forceFinished(true);
	            	scrollTo(x, y);
	                invalidate();
	            	moving = false;
	            }
	            // Start time for the mDelay check in onScroll.
	            mStdTime = e.getEventTime();
	            bRet =  super.onDown(e);
        	}
            
            return bRet;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
        	
            boolean bRet = false;
            
            // Two pointers mean a pinch in the subclass, so panning is skipped then.
            if(mPenddingTouch)
            	;
            else if(2 == mPointNum)
            	;
            else {
            	//Show the panel fixed in the direction of xy.
	            int	idisX = (int) distanceX;
	            int	idisY = (int) distanceY;
	            // distanceX and distanceY are previous minus current, so adding them moves the
	            // content with the finger.
	            int ix = mScroll.getCurrX() + idisX;
	            int iy = mScroll.getCurrY() + idisY;
	            
	            // On an axis that would leave the bounds, the recorded distance is 0, so a
	            // following fling does not continue on that axis.
	            if(!mRectScroll.contains(ix, mRectScroll.top)){
	                mDistanceX = 0;
	                if(ix > mRectScroll.centerX())
	                	ix = mRectScroll.right-1;
	                else ix = mRectScroll.left;
	            } else mDistanceX = idisX;
	                
	            if(!mRectScroll.contains(mRectScroll.left, iy)){
	                mDistanceY = 0;
	                if(iy > mRectScroll.centerY())
	                	iy = mRectScroll.bottom-1;
	                else iy = mRectScroll.top;
	            } else mDistanceY = idisY;
	                
	            /// It is necessary to take care of the fall when taking a long time.
	            long tm = e2.getEventTime();
	            // If the event time is below the down time, the start is pushed back by
	            // Long.MAX_VALUE so the difference stays positive. Example: a start of 10 and an
	            // event at 5 give a difference of Long.MAX_VALUE - 5.
	            if(tm < mStdTime) {
	            	mStdTime -= Long.MAX_VALUE;
	            }
	            
	            // Moves only once more than mDelay ms have passed since the down.
	            if ((tm - mStdTime) > mDelay) 
	            	setPos(ix, iy);
	            
	            bRet = super.onScroll(e1, e2, distanceX, distanceY);
	       }
	       return bRet;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            boolean	bRet = false;
            
            if(mPenddingTouch)
            	;
            else {
	            // Speed comes from the velocity magnitude, and direction from the sign of the last
	            // drag step.
	            float fabsx = Math.abs(velocityX);
	            float fabsy = Math.abs(velocityY);
	            int velx = (int)fabsx;
	            int vely = (int)fabsy;
	            
	            // Example: a last step of 5 px at 1280 px/s gives 5 * 20 = 100 px.
	            int ix = mDistanceX * (velx >> 6);
	            int iy = mDistanceY * (vely >> 6);
	            // Duration is 600 to 1000 ms, shorter for faster flings: 1280 px/s gives 600 ms,
	            // and 400 px/s gives 800 ms.
	            int dura = 1000 - Math.min(Math.max(velx, vely) >> 1, 400);
	            int tox = mScroll.getCurrX() + ix;
	            int toy = mScroll.getCurrY() + iy;
	            // A target past the bounds is shortened so it ends exactly on that edge.
	            if(!mRectScroll.contains(tox, mRectScroll.top)){
	                if(tox > mRectScroll.centerX())
	                     ix = ix - (tox - mRectScroll.right);
	                else ix = ix + (mRectScroll.left - tox);
	            }
	
	            if(!mRectScroll.contains(mRectScroll.left, toy)){
	                if(toy > mRectScroll.centerY())
	                     iy = iy - (toy - mRectScroll.bottom);
	                else iy = iy + (mRectScroll.top - toy);
	            }
	
	            /*  Starts scroll
	             * @param startX Starting point of scroller
	             * @param startY Starting point of scroller
	             * @param dx     Difference between start point and end point
	             * @param dy     Difference between start point and end point
	             * @param duration duration(msec)
	             */
	            moving = true;
	            // computeScroll then plays this animation frame by frame.
	            mScroll.startScroll(mScroll.getCurrX(), mScroll.getCurrY(), ix, iy, dura);
	            invalidate();
	            bRet = super.onFling(e1, e2, velocityX, velocityY);
            }
            return bRet;
        }
	};
}
