/*
 * Builds the finished stamp as one bitmap in onCreate, shows it in a zoomable view with a
 * media-size badge, and offers a save button and an ink-preview button. Composition takes one of
 * two paths: photo content (content type 2, or no content data) merges the saved edit result with
 * the drawing layer, while other content draws each saved layer item onto a blank canvas of the
 * chosen media size. The composite mbmJoint is shared by the display, the save and the ink
 * preview, and is recycled with the icons in onDestroy. Saving runs on a worker thread that writes
 * files and a database record, then opens the finish screen or posts an error dialog to the UI
 * thread.
 */
package jp.co.dradania.vp.stcad10;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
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

/* *
 * プリント確認保存画面
 *    		・スタンプ作成前提。
 */
public class ConfirmSaveActivity extends GuidanceActivity
{
	//========= Constant ============================================================
	public static final String DATKEY_CONTENT = "ViewContents";

	//========= Field ===============================================================
	private StampItemData mContent = null;
	/**
	 * Composite built in onCreate; it stays null when composition fails, and both saving and the
	 * ink preview check it first.
	 */
	private Bitmap mbmJoint = null;
	/**
	 * Two images for the ink button, passed to onoffButtonImg; index 0 is shown first.
	 */
	private Bitmap [] mInkIcon = new Bitmap[2];
	/**
	 * Media-size badge decoded in setMediaSizeImage and recycled in onDestroy.
	 */
	private Bitmap mbmSize = null;

	//=========================================================
	/**
	 * constructor
	 */
	//=========================================================
	public ConfirmSaveActivity()
	{
		super();
		// Layout and text ids read by the base class; the progress value 3 is a default that
		// initHeaderView may replace.
		idLayout = R.layout.edit_stamp; 
		idTitle = R.string.txt_make0003;
		idGuidTxt = R.string.txt_guid0003_1;
		iGuidProgress = 3;
	}
	//=========================================================
	/**
	 * create header area
	 */
	//=========================================================
	@Override
	protected void initHeaderView()
	{
		final Bundle extras = getIntent().getExtras();
		if( null != extras ){
			// mContent is read later by onCreate, setMediaSizeImage and the save path.
			mContent = (StampItemData)extras.getSerializable(DATKEY_CONTENT);
			if( null != mContent ){
				int iStep = mContent.getEndStep();
				// If the high nibble of the end step is zero, progress is 5; otherwise it is the
				// step minus one, e.g. 0x12 gives 0x11 (17).
				iGuidProgress = ((iStep & 0xf0) == 0) ? 5 : (iStep - 1);
			}
			// The base header is built only when the intent carries extras.
			super.initHeaderView();
		}
	}
	//=========================================================
	/**
	 * create button area
	 */
	//=========================================================
	@Override
	protected void initButtons()
	{
		mImgR_Btn = (ImageView)findViewById(R.id.hd_right_img);
		if( null != mImgR_Btn ){
			mInkIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_navi_btn_ink);
			mInkIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_navi_btn_ink_d);
			mImgR_Btn.setImageBitmap(mInkIcon[0]);
			mImgR_Btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// A result of 1 starts the ink preview, and -1 returns false so the touch is
					// not consumed.
					int iRet = onoffButtonImg(event, (ImageView)v, mInkIcon);
					if( 1 == iRet ){
						// Disabled to block repeated taps while the preview starts; onResume
						// enables it again.
						v.setEnabled(false);
						startInkImage();
					}
					return ( -1 == iRet ) ? false : true;
				}
				
			});
		}
		final ToggleButton tb = (ToggleButton)findViewById(R.id.toggle_drawonoff);
		if( null != tb ){
			// The drawing on/off toggle from the shared layout has no use on this screen.
			tb.setVisibility(View.INVISIBLE);
		}
		setButtons();
		setMediaSizeImage();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-enables the ink button when returning, e.g. from InkImageActivity.
		if( null != mImgR_Btn ) mImgR_Btn.setEnabled(true);
	}
	//=========================================================
	/**
	 * onCreate
	 */
	//=========================================================
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// bErr stays true if createJointBmp throws OutOfMemoryError, so the error dialog is shown
		// for a throw as well as for a null result.
		boolean bErr = true;
		try{
			mbmJoint = createJointBmp();	// スタンプ合成
			bErr = false;
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}finally
		{
			if( bErr || null == mbmJoint ){
				showDialog(25226770);
			}
		}
        // Without a composite, the preview and footer background are not set up.
        if( null != mbmJoint ){
        	final AdjustScaleView scv = new AdjustScaleView(this, mbmJoint, true);
        	final FrameLayout flC = (FrameLayout)findViewById(R.id.frm_lay_center);
        	if( null != flC && null != scv ){
        		flC.setBackgroundResource(R.drawable.confirm_foot);
        		// Index 0 places the preview beneath the frame's other children.
        		flC.addView(scv, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    			// The size code indexes the same MEDIA_WIDTH and MEDIA_HEIGHT tables used to build
    			// the composite.
    			final int iCode = mContent.getBmpSizeType();
    			setZoomParam(scv, SelectMediaSizeActivity.MEDIA_WIDTH[iCode],
    							SelectMediaSizeActivity.MEDIA_HEIGHT[iCode], iCode);
        	}
			final RelativeLayout rl = (RelativeLayout)findViewById(R.id.include_ft);
			if( null != rl ) rl.setBackgroundResource(R.drawable.a_120103_navi_preview_bkg);
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Recycling releases the pixel memory; the fields are nulled so nothing reuses a recycled
		// bitmap.
		if( null != mbmSize ){
			mbmSize.recycle();
			mbmSize = null;
		}
		if( null != mbmJoint ){
			mbmJoint.recycle();
			mbmJoint = null;
		}
		for( int i = 0; i < mInkIcon.length; ++i ){
			if( null != mInkIcon[i] ){
				mInkIcon[i].recycle();
				mInkIcon[i] = null;
			}
		}
	}
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		final ImageView iv = (ImageView)findViewById(R.id.ft_center_img);
		if( null != iv ){
			// Back is swallowed on key down; on key up it finishes only while the save button is
			// enabled, so Back is ignored during a save.
			if( event.getAction() == KeyEvent.ACTION_DOWN ){
				if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) return true;
			}else
			if( event.getAction() == KeyEvent.ACTION_UP ){
				if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
					if( iv.isEnabled() ) finish();
					return true;
				}
			}
		}
		// When the layout lacks the save button, keys get default handling.
		return super.dispatchKeyEvent(event);
	}
	//=========================================================
	/**
	 * show media size image
	 */
	//=========================================================
	private void setMediaSizeImage()
	{
		ImageView iv;
		iv = (ImageView)findViewById(R.id.imageSize);
		if( null != mContent && null != iv ){
			final int iCode = mContent.getBmpSizeType();
			// Codes 1 to 10 each select a badge; any other code, including 0, gets the default
			// badge.
			switch( iCode ){
			case 1:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130302_trimsize_3030);
				break;
			case 2:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130302_trimsize_4545);
				break;
			case 3:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130306_trimsize_3015);
				break;
			case 4:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130305_trimsize_6015);
				break;
			case 5:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130306_trimsize_6030);
				break;
			case 6:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130306_trimsize_9045);
				break;
			case 7:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130309_trimsize_1530);
				break;
			case 8:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130308_trimsize_1560);
				break;
			case 9:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130309_trimsize_3060);
				break;
			case 10:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130309_trimsize_4590);
				break;
			default:
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130302_trimsize_1515);
				break;
			}
			if( null != mbmSize ){
				iv.setImageBitmap(mbmSize);
				iv.setVisibility(View.VISIBLE);
			}
		}
	}
	//=========================================================
	/**
	 * start finish activity
	 */
	//=========================================================
	private void startFinishActivity()
	{
		// Called from the save thread, so the 900 ms sleep pauses that thread rather than the UI.
		System.gc();
		SystemClock.sleep(900L);
		// The count and category are set before the content is passed on; the category is the same
		// constant procSave writes to the database record.
		mContent.setContentCount(1);
		mContent.setCategory(268435456);
		final Intent intent = new Intent(getApplication(), FinishStampActivity.class);
		intent.putExtra(DATKEY_CONTENT, mContent);
		startActivity(intent);
		final Intent resultIntent = new Intent();
		// Reports RESULT_OK to the caller before this screen closes.
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	//=========================================================
	/**
	 * Compose edited photo with drawing layer
	 */
	//=========================================================
	private Bitmap EffectPhoto(final boolean bWhile)
	{
		// Returns null when no edit result is stored.
		Bitmap bmbg = StampFileManager.loadEditResultTemp(this);
		final Bitmap bmts;
		if( null == bmbg ) bmts = null;
		else{
			bmts = Bitmap.createBitmap(bmbg.getWidth(), bmbg.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bmts);
			// With bWhile true, transparent areas become white; the save path passes false to keep
			// transparency.
			if( bWhile ) canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bmbg, 0, 0, null);
			// The source is recycled once its pixels are drawn into bmts.
			bmbg.recycle();

			bmbg = StampFileManager.loadDrawTemporary(this);
			canvas.drawBitmap(bmbg, 0, 0, null);
			bmbg.recycle();
		}
		return bmts;
	}
	//=========================================================
	/**
	 * Create joint bitmap of content
	 */
	//=========================================================
	private Bitmap createJointBmp()
			throws OutOfMemoryError
	{
		Bitmap bmts;

		// Missing content data and content type 2 both use the photo path on a white background.
		if( null == mContent ) bmts = EffectPhoto(true);
		else
		if( 2 == mContent.getContentType() ){
			bmts = EffectPhoto(true);
		}else{
			final int iCode = mContent.getBmpSizeType();
			// Starts from a transparent canvas of the selected media size.
			bmts = Bitmap.createBitmap( SelectMediaSizeActivity.MEDIA_WIDTH[iCode],
										SelectMediaSizeActivity.MEDIA_HEIGHT[iCode],
												Bitmap.Config.ARGB_8888 );
			final DrawStampCanvas dcs = new DrawStampCanvas(bmts, this);
			final int iCount = mContent.getContentCount();
			// A count of 0 or less leaves the canvas blank.
			if( 1 <= iCount ){
				for( int i = 0; i < iCount ; ++i ){
	        		//----- draw drawing data -----------
					StampFileManager.XmlItem xml = 
						StampFileManager.loadLayerItem(getPackageName(), i);
					// Layers that fail to load are skipped.
					if( null != xml ){
						if( null != xml.mBmp || null != xml.mTxt ){
							// A type 3 item that has a bitmap is drawn as-is at the origin; other
							// items go through drawXmlItem.
							if( 3 == xml.mItemType && null != xml.mBmp ){
								dcs.drawBitmap(xml.mBmp, 0, 0, null);
							}else dcs.drawXmlItem(xml);
							// Each layer's bitmap is recycled right after drawing, so only one
							// layer is held at a time.
							if( null != xml.mBmp ){
								xml.mBmp.recycle();
								xml.mBmp = null;
							}
						}
					}
				}
			}
		}
		return bmts;
	}
	//=========================================================
	/**
	 * Button event set
	 */
	//=========================================================
	private void setButtons()
	{
		// The three other footer areas are hidden so that only the centre save button remains.
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rel_lay_left);
		if( null != rl ) rl.setVisibility(View.INVISIBLE);
		rl = (RelativeLayout)findViewById(R.id.rel_lay_rc);
		if( null != rl ) rl.setVisibility(View.INVISIBLE);
		rl = (RelativeLayout)findViewById(R.id.rel_lay_right);
		if( null != rl ) rl.setVisibility(View.INVISIBLE);

		TextView tx = (TextView)findViewById(R.id.text_ft_center);
		if( null != tx ){
			tx.setText(getString(R.string.btn_tx_save));
			tx.setTextColor(Color.WHITE);
			tx.setVisibility(View.VISIBLE);
		}

		ImageView iv = (ImageView)findViewById(R.id.ft_center_img);
		if( null != iv ){
			iv.setImageBitmap(mExeIcon[0]);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event)
				{
					final int iRet = onoffButtonImg(event, (ImageView)v, mExeIcon);
					if( 1 == iRet ){
						v.setEnabled(false);
						// Proccessing icon start
						final RelativeLayout rl = (RelativeLayout)findViewById(R.id.include2);
						rl.setVisibility(View.VISIBLE);
						if( StampFileManager.isExternalStorageMountOk() ){
							// The save runs off the UI thread; the save button stays disabled and
							// the processing indicator stays visible while storage is mounted.
							new Thread(new Runnable() {
								@Override
								public void run()
								{
									procSave();
								}
							}).start(); // スレッドがスタート
						}else{
							// Nothing can be saved: the storage error is shown and the button works again.
							v.setEnabled(true);
							rl.setVisibility(View.INVISIBLE);
							showDialog(DIALOG_ID_STRAGEERR);
						}
					}
					return ( -1 == iRet ) ? false : true;
				}
			});
		}
	}
	//=========================================================
	/**
	 * Picted photo 
	 */
	//=========================================================
	private String savePhotoContent()
	{
		String sPath = null;
		// No white fill here, so the saved photo keeps its transparency.
		Bitmap bmPhoto = EffectPhoto(false);
		if( null != bmPhoto ){
			sPath = StampFileManager.savePhotoStamp(bmPhoto, getPackageName(), null);
			bmPhoto.recycle();
			// A database record is written only when content data exists; photo records pass 0
			// where procSave passes 2.
			if( null != mContent ){
				// ----- write the DB table -----
				final StampContentsDB db = new StampContentsDB(this, true);
				final ContentValues values =
					db.newRecord(sPath, 268435456, 
								"\u4fdd\u5b58",
				 				0, mContent.getBmpSizeType());
				db.insert(values);
				db.close();
			}
		}
		return sPath;
	}
	//=========================================================
	/**
	 * Proccessing save
	 */
	//=========================================================
	private void procSave()
	{
		if( null != mbmJoint ){
			// Without content data the photo is saved and the method ends there.
			if( null == mContent ) savePhotoContent();
			else{
				boolean berrSave = false;
				if( 2 == mContent.getContentType() ){
					// Photo content stores the saved path as the print image path, and berrSave
					// stays false, so the finish screen follows.
					mContent.setPrintImagePath(savePhotoContent());
				}else{
					boolean bTrap = false;
					   try {
							String sPath = null;
							String sThumb;
							Bitmap bmth = mbmJoint;
							// ---- First write content table ----
							sPath = StampFileManager.saveXMLContent(
									getPackageName(), mContent.getContentCount(), mContent.getBmpSizeType(),
												mContent.getContentType(), null);
							// ----- Thumbnail file create --------
							final int iCode = mContent.getBmpSizeType();
							final int iWidth = SelectMediaSizeActivity.MEDIA_WIDTH[iCode];
							final int iHeight = SelectMediaSizeActivity.MEDIA_HEIGHT[iCode];
							// Only a media size with a side over 240 is scaled, and the longer
							// side becomes 240, e.g. 600x300 gives fs 0.4 and a 240x120 thumbnail.
							if( iWidth > 240
									|| iHeight > 240 ){
				    			final Matrix mat = new Matrix();
				    			float fs;
				    			if( iWidth > iHeight ) fs = 240.0f
				    										/ (float)iWidth;
				    			else fs = 240.0f/(float)iHeight;
				    			mat.postScale(fs, fs); 
				    			bmth = Bitmap.createBitmap( mbmJoint, 0, 0,
				    						mbmJoint.getWidth(), mbmJoint.getHeight(), mat, true );
							}

							if( null != bmth ){
								sThumb = StampFileManager.createThumbnailPath(sPath, false);
								StampFileManager.savePNGImagePath(bmth, sThumb, true);
								// Only the scaled copy is recycled; mbmJoint is still shown on
								// screen.
								if( bmth != mbmJoint ) bmth.recycle();
							}
		
							// ----- write the DB table -----
							final StampContentsDB db = new StampContentsDB(this, true);
							final ContentValues values =
								db.newRecord(sPath, 268435456, 
											"\u4fdd\u5b58",
							 				2, mContent.getBmpSizeType());
							db.insert(values);
							db.close();
							mContent.setPrintImagePath(sPath);
							// bTrap is set only after every step completes, so an OutOfMemoryError
							// leaves it false and berrSave true.
							bTrap = true;
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						} finally{
							berrSave = ( bTrap ) ? false : true;
						}
						
				}
				// The dialog is posted to the UI thread because procSave runs on the save thread.
				if( berrSave ) runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						showDialog(25226770);
					}
				});
				else startFinishActivity();
			}
		}
	}
	//=========================================================
	/*
	 * inkimage Activity 起動
	 */
	//=========================================================
	private void startInkImage()
	{
		final ImageView iv = (ImageView)findViewById(R.id.ft_center_img);
		// The preview starts only while the save button is enabled, i.e. when no save is running.
		if( null != iv && iv.isEnabled() ){
			if( null != mContent && null != mbmJoint ){
				final int typ = mContent.getBmpSizeType();
				// Size codes of 11 or more start no preview; smaller codes index the rectangles
				// from calcMediaRect.
				if( 11 > typ )
				{
					final WindowManager wm =
							(WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					final Display display = wm.getDefaultDisplay();
	
					// calcMediaRect lays the media rectangles out for the current screen width.
					final int dw = display.getWidth();
					final RectF[] rt = SelectMediaSizeActivity.calcMediaRect(dw);
					final int iw = (int)rt[typ].width();
					final int ih = (int)rt[typ].height();
					
					final Matrix matrix = new Matrix();
					float f;
					// Scales by height when the target rectangle is taller than wide, otherwise by
					// width, e.g. a 300x150 rectangle and a 600-pixel-wide composite give f 0.5.
					if( ih > iw ) f = (float)rt[typ].height()/(float)(mbmJoint.getHeight());
					else f = (float)rt[typ].width()/(float)(mbmJoint.getWidth());
					matrix.postScale(f, f);
					Bitmap bm = Bitmap.createBitmap( mbmJoint,
							0, 0, mbmJoint.getWidth(), mbmJoint.getHeight(), matrix, false );
					// The scaled copy is written to temporary storage for the ink screen and then
					// recycled.
					StampFileManager.saveInkTemporary (bm, this);
					bm.recycle();
	
					final Intent intent = new Intent(getApplication(),InkImageActivity.class);
					startActivity(intent);
				}
			}
		}
	}
	//========= eof of ConfirmSaveActivity ==============================================
}
