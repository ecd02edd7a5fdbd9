/*
 * Shows the saved temporary ink image in two colours: bright pixels become white and the rest take
 * the chosen ink colour. Eight swatches pick the colour. Tapping a swatch highlights it and
 * redraws into the one bitmap that the scale view displays. External storage is checked on each
 * resume, and an error dialog is shown if it is not mounted. The temporary ink image is deleted
 * when the activity is destroyed.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class InkImageActivity extends Activity {
	private static final int DIALOG_ID_STRAGEERR = 0x0180EE01;
	
	private Dialog mDlgErr = null;
	private Bitmap mbmColor = null;
	private AdjustScaleView as = null;
	/**
	 * Id of the highlighted swatch. It starts at C1 to match the colour of the first bitmap.
	 */
	private int mInkId = R.id.imageInkC1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ink_image);
		Resources res = getResources();
		mbmColor = createColorBmp(res.getColor(R.color.ink_color_c1));
		// Without a temporary ink image, nothing is added and no swatch gets a listener.
		if(null != mbmColor) {
			as = new AdjustScaleView(this, mbmColor,false);
			FrameLayout f = (FrameLayout)findViewById(R.id.frm_lay_center);
			if(null != f) {
				if(null != as) {
					as.enabledScroll(false);
					f.addView(as, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				}
			}
			setColorEvent(R.id.imageInkC1, res.getColor(R.color.ink_color_c1));
			setColorEvent(R.id.imageInkC2, res.getColor(R.color.ink_color_c2));
			setColorEvent(R.id.imageInkC3, res.getColor(R.color.ink_color_c3));
			setColorEvent(R.id.imageInkC4, res.getColor(R.color.ink_color_c4));
			setColorEvent(R.id.imageInkC5, res.getColor(R.color.ink_color_c5));
			setColorEvent(R.id.imageInkC6, res.getColor(R.color.ink_color_c6));
			setColorEvent(R.id.imageInkC7, res.getColor(R.color.ink_color_c7));
			setColorEvent(R.id.imageInkC8, res.getColor(R.color.ink_color_c8));

			ImageView iv = (ImageView)findViewById(R.id.imageInkC1);
			if(null != iv) {
				iv.setBackgroundResource(R.drawable.menu1_back_d);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null != mbmColor) {
			mbmColor.recycle();
			mbmColor = null;
		}
		StampFileManager.deleteInkTemporary(this);
	}

	/**
	 * For any other id, this returns whatever dialog mDlgErr already holds, possibly null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(DIALOG_ID_STRAGEERR == id) {
			mDlgErr = Gy18xManager.createIconErrDlg(
						this, R.string.msg_err_mount_externalstorage, null, false);
		}
		return mDlgErr;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A managed dialog shown again is reused without onCreateDialog, so it is kept here too.
		mDlgErr = dialog;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!StampFileManager.isExternalStorageMountOk()) {
			showDialog(DIALOG_ID_STRAGEERR);
		}
		else {
			if(null != mDlgErr) {
				mDlgErr.dismiss();
				mDlgErr = null;
			}
		}
	}

	/**
	 * Returns null when no temporary ink image can be loaded. The loaded image is recycled after
	 * its pixels are copied.
	 */
	private Bitmap createColorBmp(int col) {
		Bitmap bm,bmin;
		int iw,ih;
		int[] dat;
		bmin = StampFileManager.loadInkTemporary(this);
		if (null == bmin) {
			bm = null;
		} else {
			iw = bmin.getWidth();
			ih = bmin.getHeight();
			dat = new int[iw * ih];
			bmin.getPixels(dat, 0, iw, 0, 0, iw, ih);
			bm = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
			bmin.recycle();
			filter2Color(dat, col, Color.WHITE);
			bm.setPixels(dat, 0, iw, 0, 0, iw, ih);
		}
		
		return bm;
	}
	
	private void setColorEvent(final int id, final int col) {
		ImageView inkv = (ImageView)findViewById(id);
		if( null != inkv) {
			inkv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View iv) {

						// Tapping the swatch that is already selected does nothing.
						if(id == mInkId) return;

						ImageView v = (ImageView)findViewById(mInkId);
						v.setBackgroundColor(Color.TRANSPARENT);
						mInkId = id;
						iv.setBackgroundResource(R.drawable.menu1_back_d);

						Bitmap tmp = createColorBmp(col);
						// Draws into the existing mbmColor, so the scale view keeps showing the
						// same bitmap object.
						final Canvas canvas = new Canvas(mbmColor);
						canvas.drawBitmap(tmp, 0, 0, null);
						tmp.recycle();

						as.invalidate();
					}
			});
		}
	}
	
	/**
	 * Alpha is not tested, and each pixel is replaced whole. For example, RGB (200,100,90)
	 * averages 130, giving colHi. RGB (128,127,127) gives 382/3 = 127 in integer division, giving
	 * colLo.
	 */
	static public void filter2Color(int[] dat, int colLo, int colHi) {
		int r,g,b;

		for(int i = 0; i < dat.length; i++) {
			r = (dat[i] >> 16) & 0xff;
			g = (dat[i] >> 8) & 0xff;
			b = dat[i]& 0xff;
			if(((r + g + b) / 3) > 127) dat[i] = colHi;
			else dat[i] = colLo;
		}
	}
}
