/*
 * Lets the user frame a photo for cropping and hands the chosen area on to ClipPhotoActivity. The
 * starting intent carries a serialized PhotoEditData whose file path is decoded near screen size
 * and flattened onto an opaque white RGB_565 bitmap. That bitmap is shown in a zoomable
 * AdjustScaleView under a SelectedRectView frame. mBaseZoom (decoded size over original size) and
 * the view zoom together convert between screen and original-pixel coordinates. The user can turn
 * the image in quarter turns, pick a media size in SelectMediaSizeActivity, and confirm; the back
 * key returns to TakePhotoActivity or CameraMenuActivity.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CutRectPhotoActivity extends GuidanceActivity {
	/**
	 * Request code for the media-size picker, matched in onActivityResult so only that result
	 * updates the frame.
	 */
	private static final int MYID_MEDIA_SIZE = 2121758583;

	private PhotoEditData mPhotoDat= null;
	private String mBmPath = "";
	private BitmapFactory.Options mBsOpt;
	private Bitmap mBmp = null;
	/**
	 * Count of quarter turns, kept in 0..3; each rotate tap lowers it by one, wrapping 0 to 3, and
	 * it is saved back into PhotoEditData on confirm.
	 */
	private byte mOrientation = 0;
	/**
	 * Ratio of decoded bitmap size to original file size along the longer side; multiplied by the
	 * view zoom it gives the total zoom used for cut coordinates.
	 */
	private float mBaseZoom=1.0f;

	private AdjustScaleView mBmpView = null;
	private SelectedRectView mRectView = null;

    /**
     * Normal and pressed images for the rotate button, swapped by onoffButtonImg and recycled in
     * onDestroy.
     */
    private Bitmap[] mTurnIcon = new Bitmap[2];
    private int[] mTextColor = new int[2];

	public CutRectPhotoActivity(){
		idLayout = R.layout.edit_stamp;
		idTitle = R.string.txt_photo0002;
		idGuidTxt = R.string.txt_guid0001_2;
		iGuidProgress = 2;
	}

    @Override
	protected void initButtons() {
		mImgR_Btn = (ImageView)findViewById(R.id.hd_right_img);
		if (null != mImgR_Btn){
			mImgR_Btn.setImageBitmap(mEditIcon[0]);
			mImgR_Btn.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A result of 1 fires the action, and any result other than -1 consumes the
					// event; the button is disabled so repeated taps cannot open the picker twice,
					// and onActivityResult enables it again.
					int rt = onoffButtonImg(event, (ImageView) v,mEditIcon);
					if (1 == rt) {
						v.setEnabled(false);
						Intent in = new Intent(getApplicationContext(), SelectMediaSizeActivity.class);
						if (null != in){
							in.putExtra("QueryOfSize", true);
							startActivityForResult(in, MYID_MEDIA_SIZE);
						}
					}
					return(-1 != rt);
				}
			});
			TextView tv = (TextView)findViewById(R.id.hd_right_txt);
			if (null != tv) tv.setText(getString(R.string.hd_btn_size));
		}

		ToggleButton tb = null;
			tb = (ToggleButton)findViewById(R.id.toggle_drawonoff);
			if (null != tb) tb.setVisibility(View.INVISIBLE);

		new PenWidth(this, false);

		setButtons();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int dw = display.getWidth();
		int dh = display.getHeight();

		recieveFilePath();

		mBsOpt = new BitmapFactory.Options();
		// A bounds-only pass reads the original width and height without allocating pixels, so the
		// sample size can be picked before the real decode.
		mBsOpt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mBmPath, mBsOpt);
		int orgw = mBsOpt.outWidth;
		int orgh = mBsOpt.outHeight;
		// The longer side is divided by the screen size with integer division, e.g. a 4000x3000
		// file on a 1080-wide screen asks for a sample size of 3.
		if (orgw > orgh) mBsOpt.inSampleSize = orgw/dw;
		else mBsOpt.inSampleSize = orgh/dh;
		Lge("CutRect", "BMP orgw:" + orgw + "  dw:" + dw + "  orgh:" + orgh + "  dh:" + dh + "  SFlg:" + mBsOpt.inSampleSize);
		mBsOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mBsOpt.inJustDecodeBounds = false;
		Bitmap bmi = BitmapFactory.decodeFile(mBmPath, mBsOpt);
		// A missing or unreadable file, including the empty default path when no PhotoEditData
		// arrived, sends the user back to the camera screen.
		if (null == bmi) {
			returnTakePhotoActivity();
			return;
		}
		// Drawing onto white first flattens any transparency before the pixels go into the opaque
		// RGB_565 bitmap.
		mBmp = Bitmap.createBitmap(bmi.getWidth(), bmi.getHeight(), Bitmap.Config.RGB_565);
		Canvas cn = new Canvas(mBmp);
		cn.drawARGB(255, 255, 255, 255);
		cn.drawBitmap(bmi, 0.0f, 0.0f, null);
		bmi.recycle();
		Lge("CutRect", "load>> fW:" + mBsOpt.outWidth + "  fH:" + mBsOpt.outHeight);

		// outWidth now holds the decoded size, so this ratio reflects the sampling the decoder
		// actually applied, e.g. 2000/4000 gives 0.5.
		if (orgw > orgh) mBaseZoom= (float)mBsOpt.outWidth/orgw;
		else mBaseZoom= (float)mBsOpt.outHeight/orgh;
		Lge("CutRect", "base zm:" + mBaseZoom);
		mBmpView = new AdjustScaleView(this, mBmp, true);
		mRectView = new SelectedRectView(this, Color.WHITE, 10.0f, false);
		 FrameLayout f = (FrameLayout)findViewById(R.id.frm_lay_center);
		 if ( (null != f) && (null != mBmpView) && (null != mRectView)){
					// Both views are added at index 0, so the image view added second ends up
					// below the frame view.
					f.addView(mRectView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					mBmpView.setBackgroundResource(R.drawable.tile_back);
					mBmpView.setZoomRange(0.25f, 2.5f);
					f.addView(mBmpView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					mRectView.calcMediaRect(dw);
					mRectView.selectMediaType(mPhotoDat.getSizetype(), this);
					// The stored zoom is relative to the original file, so dividing by mBaseZoom
					// turns it into a view zoom, e.g. 0.25 / 0.5 = 0.5.
					mBmpView.setZoom(mPhotoDat.getZoom()/mBaseZoom);
		 }
		 mOrientation = mPhotoDat.getOrientation();
		 if (mOrientation != 0){
			 // Passing false turns the freshly decoded bitmap in one step to the saved orientation
			 // instead of stepping it.
			 rotateBitmap(false);
		 }


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRectView != null) {
			mRectView.destroy();
		}
		if (mBmp != null) {
			mBmp.recycle();
		}
		for (int i = 0; i < mTurnIcon.length; i++) {
			if (mTurnIcon[i] != null) {
				mTurnIcon[i].recycle();
				mTurnIcon[i] = null;
			}
		}
		// Bitmaps are recycled and icon slots cleared before the collection request so their
		// memory can be reclaimed.
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mImgR_Btn != null) {
			mImgR_Btn.setEnabled(true);
		}

		if (resultCode == RESULT_OK) {
			if (MYID_MEDIA_SIZE == requestCode) recieveSizeOfMedium(data);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key-down is swallowed so that default handling does not close the activity;
		// navigation happens only on key-up.
		if( event.getAction() == KeyEvent.ACTION_DOWN ) {
				if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
					return true;
				}
		} else if ( event.getAction() == KeyEvent.ACTION_UP ) {
			if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
					if (null == mPhotoDat) {
						returnTakePhotoActivity();
						return true;
					}
					// A photo opened from the gallery menu goes back to that menu instead of the
					// camera screen.
					if (mPhotoDat.IsFromMenuGallery()) {
						returnCameraMenuActivity();
						return true;
					}
					returnTakePhotoActivity();
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void returnTakePhotoActivity() {
		Intent in = new Intent(getApplicationContext(), TakePhotoActivity.class);
		if (null != in) {
			in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(in);
		}
		finish();
	}
	private void returnCameraMenuActivity() {
		Intent in = new Intent(getApplicationContext(), CameraMenuActivity.class);
		if (null != in) {
			in.putExtra("PhotoEditData", true);
			in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(in);
		}
		finish();
	}

	private void setButtons(){
		RelativeLayout lb=null;
		lb = (RelativeLayout)findViewById(R.id.rel_lay_left);
		if (null != lb){
			lb.setVisibility(View.INVISIBLE);
		}
		RelativeLayout rc=null;
		rc = (RelativeLayout)findViewById(R.id.rel_lay_rc);
		if (null != rc){
			rc.setVisibility(View.INVISIBLE);
		}
        // Index 0 is the rotate label colour when idle and index 1 when pressed, matching the two
        // mTurnIcon states.
        mTextColor[0] = getResources().getColor(R.color.txt_pp1_off);
        mTextColor[1] = Color.WHITE;
		TextView txrt = (TextView)findViewById(R.id.text_ft_right);
		if (null != txrt) {
			txrt.setText(R.string.txt_pem1_rotate);
			txrt.setTextColor(mTextColor[0]);
		}
		ImageView iv = null;
		iv = (ImageView)findViewById(R.id.ft_right_img);
		if (null != iv) {
            mTurnIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_1303_navi_size_turn);
            mTurnIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_1303_navi_size_turn_d);
            iv.setImageBitmap(mTurnIcon[0]);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean boptrt;
					int rt = onoffButtonImg(event, (ImageView) v,mTurnIcon);
					onoffButtonTxt(rt, txrt, mTextColor);
					// Each completed tap turns the image a quarter turn counter-clockwise.
					if (1 == rt) rotateBitmap(true);
					boptrt=(-1 != rt);
					return boptrt;
				}
			});
		}
		ImageView iv1 = null;
		iv1 = (ImageView)findViewById(R.id.ft_center_img);
		if (null != iv1) {
			TextView tv;
			tv = (TextView)findViewById(R.id.text_ft_center);
			if (null != tv){
				tv.setText(getString(R.string.txt_pem1_kettei));
				tv.setTextColor(Color.WHITE);
				tv.setVisibility(View.VISIBLE);
			}
			iv1.setImageBitmap(mExeIcon[0]);
			iv1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean booptf=false;
					// A disabled button ignores touches, so after confirming, a second tap cannot
					// start the clip screen again.
					if (v.isEnabled()){
						int rt = onoffButtonImg(event, (ImageView) v,  mExeIcon);
						if (1 == rt ) {
							startClipPhotoActivity(v);
						}
						booptf=(-1 != rt);
					}
					return booptf;
				}//onTuch
			});
		}
	}

	private void recieveSizeOfMedium(Intent data) {
		Bundle ex = data.getExtras();
		if (null != ex) {
			// A missing key gives 0, and values of 11 or more are ignored, leaving the current
			// size type and frame unchanged.
			int itmp = ex.getInt("TypeOfMedium");
			if (11 > itmp) {
				mPhotoDat.setSizeType(itmp);
				mRectView.selectMediaType(itmp, this);
			}

		}
	}

	private void recieveFilePath() {
		Intent intent;
		intent = getIntent();
		Bundle ex = intent.getExtras();
		if (null != ex) {
			mPhotoDat = (PhotoEditData)ex.getSerializable("PhotoEditData");
			// Extras without PhotoEditData get a blank object, so later calls on mPhotoDat do not
			// hit null, but the path stays empty.
			if (null == mPhotoDat) {
				mPhotoDat = new PhotoEditData(false);
			}
			else {
				mBmPath = mPhotoDat.getFilePath();
			}
		}
	}

    private void rotateBitmap(boolean brot) {
        if(mBmpView != null) {
            Matrix m = new Matrix();
            if (brot) {
                // A quarter turn counter-clockwise lowers the count by one, e.g. 0 wraps to 3 and
                // 2 becomes 1.
                mOrientation = (0 == mOrientation) ? 3 : (byte) (mOrientation - 1);
                m.setRotate(-90.0f);
            } else {
                // Restoring rotates by count times 90 degrees, e.g. 3 gives 270, the same as three
                // counter-clockwise turns.
                m.setRotate(mOrientation * 90.0f);
            }
            // Every rotation makes a new bitmap and recycles the old one, so mBmp must not be held
            // elsewhere once this returns.
            Bitmap bmo = Bitmap.createBitmap(mBmp, 0, 0, mBmp.getWidth(), mBmp.getHeight(), m, true);
            mBmp.recycle();
            mBmp = bmo;
            mBmpView.resetBmp(mBmp);
        }
	}


	private void setCutRect(RectF r, float iw, float ih) {
		// Screen coordinates divided by the total zoom give original-file pixels, e.g. left 300
		// with base 0.25 and view zoom 2 maps to 600.
		float zmtotal=mBaseZoom * mBmpView.getZoom();
		mPhotoDat.setCutLef(r.left/zmtotal);
		mPhotoDat.setCutRight(r.right/zmtotal);
		mPhotoDat.setCutTop(r.top/zmtotal);
		mPhotoDat.setCutBottom(r.bottom/zmtotal);
	}

	

	private void startClipPhotoActivity(View v) {
		if ( (null != mRectView) && (null != mBmpView)) {
			Intent in = new Intent(getApplicationContext(), ClipPhotoActivity.class);
			if (null != in) {
				System.gc();
				int ofx = mBmpView.getOffsetX();
				int ofy = mBmpView.getOffsetY();
				BitmapFactory.Options opt=new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// The file is decoded for bounds again only to log the image size at the current
				// total zoom.
				BitmapFactory.decodeFile(mBmPath,opt);
				float zmtotal=(float)(mBaseZoom * mBmpView.getZoom());


				RectF img = new RectF(0.0f,
											0.0f,
											(opt.outWidth* zmtotal),
										    (opt.outHeight* zmtotal));
				Lge("CutRect", "img w:" +img.width()+" h:" +img.height());

				RectF sel = new RectF(mRectView.getCurrentMediaRect());
				// The frame is in view coordinates, so the image offset is taken away to make it
				// relative to the image's top-left corner.
				sel.offset(-ofx, -ofy);
				Lgd("CutRect", "sel l:" +sel.left+" t:" +sel.top+" r:" +sel.right+" b"+sel.bottom);
				setCutRect(sel, img.width(), img.height());
				if( null == mPhotoDat) return;

				v.setEnabled(false);
				mPhotoDat.setFilePath(mBmPath);
				// The total zoom is stored, not the view zoom, which is why onCreate divides by
				// mBaseZoom when restoring.
				mPhotoDat.setZoom(zmtotal);

				mPhotoDat.setOrientation(mOrientation);
				in.putExtra("PhotoEditData", mPhotoDat);
				startActivity(in);
			}
			finish();
		}
	}


}
