/*
 * Runs a three-choice pen width picker inside the rel_lay_PenW layout. Each setter stores its
 * width, gives the chosen balloon its second bitmap and the other two their first, and reports the
 * width to an optional callback. getZoomVal scales the current width by a ratio set through
 * setZoomParam. visible() shows or hides the panel and shows one of two balloon views. Without
 * brc, no bitmaps are loaded and no click handlers are set, and the panel is hidden.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PenWidth {

	/**
	 * setWidth compares against these with ==, so any other value leaves the width unchanged.
	 */
	public static final float SMALL_WIDTH = 8.0f;
	public static final float MIDLE_WIDTH = 18.0f;
	public static final float LARGE_WIDTH = 28.0f;

	/**
	 * Ratio from setZoomParam; it stays 1 until that is called.
	 */
	private float mZmval = 1.0f;
	private float mCurrent = MIDLE_WIDTH;
	private final RelativeLayout mView;
	private Bitmap[] mBmpSmall = new Bitmap[2];
	private Bitmap[] mBmpMidle = new Bitmap[2];
	private Bitmap[] mBmpLarge = new Bitmap[2];
	/**
	 * Two balloon views; visible() shows one and hides the other.
	 */
	private ImageView[] mBaloon = new ImageView[2];
	private OnCallBack mCB = null;

	public interface OnCallBack {
		void onChange(float width);
	}

	public PenWidth(Activity activity, boolean brc) {
		mView = (RelativeLayout) activity.findViewById(R.id.rel_lay_PenW);
		if (brc) {

			mBaloon[0] = (ImageView) activity.findViewById(R.id.imageBalloonRCW);
			mBaloon[1] = (ImageView) activity.findViewById(R.id.imageBalloonERW);
			mBaloon[1].setVisibility(View.INVISIBLE);

			mBmpSmall[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.a_width_1);
			mBmpSmall[1] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.a_width_1_d);
			mBmpMidle[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.a_width_2);
			mBmpMidle[1] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.a_width_2_d);
			mBmpLarge[0] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.a_width_3);
			mBmpLarge[1] = BitmapFactory.decodeResource(activity.getResources(), R.drawable.a_width_3_d);

			// Runs before any callback can be set, so the starting width is applied without an
			// onChange.
			setMidle();
			setClickEvent();
		} else {
			// With ion of -1 only the panel is hidden; the balloons, left null here, are not
			// touched.
			visible(false, -1);
		}
	}

	public void setCallBack(OnCallBack cb) {
		mCB = cb;
	}

	public void destroy() {
		if (null != mBmpSmall[0]) {
			mBmpSmall[0].recycle();

		}
		if (null != mBmpSmall[1]) {
			mBmpSmall[1].recycle();
		}
		if (null != mBmpMidle[0]) {
			mBmpMidle[0].recycle();

		}
		if (null != mBmpMidle[1]) {
			mBmpMidle[1].recycle();
		}
		if (null != mBmpLarge[0]) {
			mBmpLarge[0].recycle();
		}
		if (null != mBmpLarge[1]) {
			mBmpLarge[1].recycle();
		}
	}

	public void setZoomParam(float z15, float corel) {
		// For example, 30 and 20 give 1.5, so the middle width of 18 yields 27 from getZoomVal.
		mZmval = (float) z15 / (float) corel;
	}

	public float getZoomVal() {
		return mCurrent * mZmval;
	}

	public void setWidth(float width, boolean value) {
		// suppress the callback while changing unless requested
		OnCallBack tmpCB = mCB;
		if (!value) {
			mCB = null;
		}
		if (SMALL_WIDTH == width) {
			setSmall();
		} else if (MIDLE_WIDTH == width) {
			setMidle();
		} else if (LARGE_WIDTH == width) {
			setLarge();
		}
		mCB = tmpCB;
	}

	public void setSmall() {

		mCurrent = SMALL_WIDTH;

		ImageView iv = (ImageView) mView.findViewById(R.id.imageBalloon_L);
		iv.setImageBitmap(mBmpSmall[1]);

		iv = (ImageView) mView.findViewById(R.id.imageBalloon_C);
		iv.setImageBitmap(mBmpMidle[0]);

		iv = (ImageView) mView.findViewById(R.id.imageBalloon_R);
		iv.setImageBitmap(mBmpLarge[0]);

		if (mCB != null) {
			mCB.onChange(mCurrent);
		}
	}

	public void setMidle() {

		mCurrent = MIDLE_WIDTH;

		ImageView iv = (ImageView) mView.findViewById(R.id.imageBalloon_C);
		iv.setImageBitmap(mBmpMidle[1]);

		iv = (ImageView) mView.findViewById(R.id.imageBalloon_L);
		iv.setImageBitmap(mBmpSmall[0]);

		iv = (ImageView) mView.findViewById(R.id.imageBalloon_R);
		iv.setImageBitmap(mBmpLarge[0]);

		if (mCB != null) {
			mCB.onChange(mCurrent);
		}
	}

	public void setLarge() {

		mCurrent = LARGE_WIDTH;

		ImageView iv = (ImageView) mView.findViewById(R.id.imageBalloon_R);
		iv.setImageBitmap(mBmpLarge[1]);

		iv = (ImageView) mView.findViewById(R.id.imageBalloon_C);
		iv.setImageBitmap(mBmpMidle[0]);

		iv = (ImageView) mView.findViewById(R.id.imageBalloon_L);
		iv.setImageBitmap(mBmpSmall[0]);

		if (mCB != null) {
			mCB.onChange(mCurrent);
		}
	}

	public boolean IsVisible(int ion) {
		// True only when the panel and balloon ion are both visible; ion must be 0 or 1.
		boolean on = (null != mBaloon[ion]) ? ((mBaloon[ion].getVisibility() == View.VISIBLE) ? true : false) : false;
		boolean va = (mView.getVisibility() == View.VISIBLE) ? true : false;
		return (va && on) ? true : false;
	}

	public void visible(boolean value, int ion) {
		// ion 1 shows balloon 1 and hides balloon 0, and ion 0 does the reverse; any other ion
		// leaves both as they are.
		if (1 >= ion && ion >= 0) {
			int ioff = (1 == ion) ? 0 : 1;
			mBaloon[ion].setVisibility(View.VISIBLE);
			mBaloon[ioff].setVisibility(View.INVISIBLE);
		}
		mView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		mView.invalidate();
	}

	private void setClickEvent() {
		// Clicks call the setters directly, so each tap reaches the callback.
		ImageView iv = (ImageView) mView.findViewById(R.id.imageBalloon_L);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSmall();
			}
		});
		iv = (ImageView) mView.findViewById(R.id.imageBalloon_C);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMidle();
			}
		});
		iv = (ImageView) mView.findViewById(R.id.imageBalloon_R);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLarge();
			}
		});

	}

}
