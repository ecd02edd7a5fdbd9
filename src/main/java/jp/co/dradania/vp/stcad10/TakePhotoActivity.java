/*
 * Runs a full-screen photo capture screen: a CameraView fills the window and an inflated overlay
 * supplies the shutter, flash and front/back switch buttons. Touching the shutter shows a progress
 * overlay and calls shutter(). CameraView then reports the saved file through savedPicture, which
 * passes the path and a computed zoom to CutRectPhotoActivity and finishes this screen. onResume
 * checks that storage is mounted and has free space, showing managed error dialogs if not. The
 * Back key and the camera error dialog both return to CameraMenuActivity, and onDestroy recycles
 * the decoded button bitmaps.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TakePhotoActivity extends Activity {
	/**
	 * Gates Lgi and Lge; while false, nothing is logged.
	 */
	private final boolean D = false;
	public static final int PHOTO_WIDTH 				= 1200;
	public static final int PHOTO_HEIGHT 				= 1600;
	private static final int DIALOG_ID_STRAGEERR 		= 0x0180EE01;
	public static final int DIALOG_ID_ERR_CAMERA 		= 0x0EE02000;
	private static final int DIALOG_ID_FREESPACEEERR	= 0x0180EE11;
	private CameraView mCamView;
	private Dialog	mDlgErr = null;
	private Bitmap[] mShutterIcon = new Bitmap[2];
	private Bitmap[] mFlashIcon = new Bitmap[2];
	private ImageView mivFlash = null;
	private RelativeLayout mLay = null;
	/**
	 * Callbacks from CameraView: updateCameraParam shows the flash button only when IsFlash() is
	 * true and re-attaches its click listener each time it runs.
	 */
	private final CameraView.OnMyEvent mCamEvt = new CameraView.OnMyEvent() {
		@Override
		public void updateCameraParam() {
			if(mivFlash != null) {
				if(!mCamView.IsFlash()) {
					mivFlash.setVisibility(ImageView.INVISIBLE) ;
				} else {
					mivFlash.setVisibility(ImageView.VISIBLE);
					mivFlash.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The boolean chageFlash returns picks the icon, true showing
							// mFlashIcon[1] and false mFlashIcon[0].
							if(mCamView.chageFlash()) {
								mivFlash.setImageBitmap(mFlashIcon[1]);
							} else {
								mivFlash.setImageBitmap(mFlashIcon[0]);
							}
						}
					});
				}
			}
		}
		@Override
		public void savedPicture(String path) {
			Lge("TakePhotoActivity", "-----savedPicture:" + path);
			viewProgress(false);
			startCutRectPhotoActivity(path);
		}
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCamView = new CameraView(this);
        mCamView.setCallBack(mCamEvt);
        mCamView.setOwner(this);
        mCamView.setZOrderMediaOverlay(false);
        mCamView.setZOrderOnTop(false);
        // The preview is set first and the overlay added after it with addContentView, so the
        // buttons are drawn above the camera surface.
        setContentView(mCamView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        LayoutInflater li = getLayoutInflater();
        mLay = (RelativeLayout) li.inflate(R.layout.camera, null);
        addContentView(mLay, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Sets mivFlash, which updateCameraParam skips while it is still null.
        initFlashButton(mLay);
        initShutteButton(mLay);
        initChangeCameraButton(mLay);
        Lgi("TakePhotoActivity", "-----onCreate:");
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// メモリー開放
    	int i;
    	// Each slot is nulled after recycle so no recycled bitmap stays referenced.
    	for(i = 0; i < mShutterIcon.length; i++) {
    		if(mShutterIcon[i] != null) {
        		mShutterIcon[i].recycle();
    			mShutterIcon[i] = null;
    		}
    	}
    	for(i = 0; i < mFlashIcon.length; i++) {
    		if(mFlashIcon[i] != null) {
        		mFlashIcon[i].recycle();
    			mFlashIcon[i] = null;
    		}
    	}
    	System.gc();
    }
	@Override
	protected Dialog onCreateDialog(int id) {
		// An id not listed leaves mDlgErr unchanged and returns whatever it already holds.
		if(DIALOG_ID_STRAGEERR == id) {
			mDlgErr = Gy18xManager.createIconErrDlg(this, R.string.msg_err_mount_externalstorage, null, false);	// ストレージマウントエラー
		} else if(DIALOG_ID_FREESPACEEERR == id) {
			mDlgErr = Gy18xManager.createIconErrDlg(this, R.string.msg_err_no_free_space, null, false);				// 空きエリア不足エラー
		} else if(DIALOG_ID_ERR_CAMERA == id) {
			mDlgErr = Gy18xManager.createPrintErrDlg(this, R.string.msg_err_cameradev, mErrDlgCB, false);		// カメラデバイスエラー
		}
	    return mDlgErr;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A managed dialog shown again is reused without onCreateDialog, so it is kept here too.
		mDlgErr = dialog;
	}
	private Gy18xManager.OnMyDialog mErrDlgCB = new Gy18xManager.OnMyDialog() {
		@Override
		public void procOK() {
			returnCameraMenu();
		}
		@Override
		public void procCANCEL() {
		}
		@Override
		public void procBack() {
			returnCameraMenu();
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		// ストレージチェック
		if(!StampFileManager.isExternalStorageMountOk()) {
			showDialog(DIALOG_ID_STRAGEERR);
		} else if(!StampFileManager.isAvailableSave()) {
			// 空きサイズチェック
			showDialog(DIALOG_ID_FREESPACEEERR);
		} else {
			if(mDlgErr != null) {
				mDlgErr.dismiss();
				mDlgErr = null;
			}
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on key down so super never sees it, and it acts on key up. Every other
		// key goes to super.
		boolean rt = false;
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
	    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    		// BACKキーを殺す
	            rt = true;
	    	}
		} else if(event.getAction() == KeyEvent.ACTION_UP) {
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
	    		returnCameraMenu();
	            rt = true;
	    	}
		}
		if(!rt) {
			rt = super.dispatchKeyEvent(event);
		}
		return rt;
	}
	private void initShutteButton(final RelativeLayout rl) {
		mShutterIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130101_cam_btn_shutter);
		mShutterIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130101_cam_btn_shutter_d);
		ImageView iv = (ImageView) rl.findViewById(R.id.imageTakePhoto);
		if(iv != null) {
			iv.setImageBitmap(mShutterIcon[0]);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A result of 1 means the finger was lifted after a press that stayed inside
					// the button. The view is disabled so a second touch cannot start another
					// capture.
					int rt = onoffButtonImg(event, (ImageView) v, mShutterIcon);
					ImageView iv = (ImageView) v;
					if(1 == rt) {
						iv.setEnabled(false);
						viewProgress(true);
						Lgi("TakeP", "Touch on Shutter!!");
						mCamView.shutter();
					}
					// Returning true for results 0 and 2 keeps the rest of the gesture coming to
					// this listener.
					return (-1 != rt);
				}
			});
		}
	}
	private void initChangeCameraButton(final RelativeLayout rl) {
		if(mCamView != null) {
			ImageView iv = (ImageView) rl.findViewById(R.id.imageCameraChange);
			// The switch button is wired only when IsBackCamera() is true and is hidden otherwise.
			if(mCamView.IsBackCamera()) {
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mCamView.changeBackFront();
					}
				});
			} else {
				iv.setVisibility(ImageView.INVISIBLE);
			}
		}
	}
	private void initFlashButton(final RelativeLayout rl) {
		mFlashIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130101_cam_btn_flash);
		mFlashIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130101_cam_btn_flash_f);
		mivFlash = (ImageView) rl.findViewById(R.id.imageCameraFlash);
		if(mivFlash != null) {
			mivFlash.setImageBitmap(mFlashIcon[0]);
		}
	}
	private void returnCameraMenu() {
        Intent in = new Intent(getApplicationContext(), CameraMenuActivity.class);
        // No transition animation is played, and finish() removes this screen from the back stack.
        in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(in);
        finish();
	}
	/**
	 * bms[0] is the normal image and bms[1] the pressed one, while the view's tag records whether
	 * the press is still valid. For example, a press returns 0, a move inside returns 2 and a
	 * release returns 1. If the finger drags out, the tag becomes false, so the release returns
	 * -1. A cancel also returns -1.
	 */
	private int onoffButtonImg(MotionEvent evt, ImageView v, final Bitmap[] bms) {
		int rt = -1;
		if(bms != null) {
			int	act = (evt.getAction() & MotionEvent.ACTION_MASK);
			if(act == MotionEvent.ACTION_DOWN) {
				v.setImageBitmap(bms[1]);
				rt = 0;
				v.setTag(true);
			} else if(MotionEvent.ACTION_CANCEL == act) {
				v.setImageBitmap(bms[0]);
				v.setTag(false);
			} else if(MotionEvent.ACTION_MOVE == act) {
				Rect rct = new Rect();
				v.getHitRect(rct);
				// getHitRect gives parent coordinates, and moving the rect to 0,0 makes it match
				// the view-local getX and getY.
				rct.offsetTo(0, 0);
				if(!rct.contains((int)evt.getX(), (int)evt.getY())) {
					v.setImageBitmap(bms[0]);
					v.setTag(false);
				} else {
					rt = 2;
				}
			}
			if(MotionEvent.ACTION_UP == act) {
				v.setImageBitmap(bms[0]);
				if((Boolean)v.getTag()) {
					rt = 1;
				}
			}
		}
		return rt;
	}
	private void viewProgress(boolean vw) {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.include2);
		if(rl != null) {
			if(vw) {
				rl.setVisibility(RelativeLayout.VISIBLE);
			} else {
				rl.setVisibility(RelativeLayout.INVISIBLE);
			}
		}
	}
	/**
	 * Scales the photo's long side to the display's short side. For example, a 720x1280 display
	 * gives len 720. A 1200x1600 photo has orgh > orgw, so inSampleSize is 1600/1280, which is 1.
	 * Then outHeight is 1600, bzm is 1, and rt is 720/1600, which is 0.45.
	 */
	private float calcZoomSize(String path) {
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int dw = display.getWidth();
		int dh = display.getHeight();
		int len = (dw > dh)?dh:dw;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Only the bounds are read, so no pixel memory is allocated.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int orgw = opt.outWidth;
		int orgh = opt.outHeight;
		if(orgw > orgh) {
			opt.inSampleSize = orgw/dw;
		} else {
			opt.inSampleSize = orgh/dh;
		}
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		float rt;
		if(orgw > orgh) {
			float bzm = opt.outWidth/(float)orgw;
			rt = (len/(float)opt.outWidth) * bzm;
		} else {
			float bzm = opt.outHeight/(float)orgh;
			rt = (len/(float)opt.outHeight) * bzm;
		}
		return rt;
	}
	private void startCutRectPhotoActivity(final String path) {
		// Whatever thread delivers the callback, the views and the activity start are handled on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewProgress(false);
		        Intent in = new Intent(getApplicationContext(), CutRectPhotoActivity.class);
		        if(in != null) {
		        	PhotoEditData	dat = new PhotoEditData(false);
		        	dat.setZoom(calcZoomSize(path));
		        	dat.setFilePath(path);
		        	// The receiving activity must read the extra with this same key.
		        	in.putExtra("PhotoEditData", dat);
		        	startActivity(in);
		        }
		        // Finishing means Back from the crop screen does not come back to this camera
		        // screen.
		        finish();
			}
		});
	}
	/**********************************/
	/**********************************/
	/**    デバッグ用ログ表示					**/
	/**********************************/
	/**********************************/
	public void Lgi(String st, String sm) {
		if(D) Log.i(st, sm);
	}
	public void Lge(String st, String sm) {
		if(D) Log.e(st, sm);
	}
}
