/*
 * Runs one photo effect off the UI thread and hands the edited data back to the calling activity.
 * onCreate reads a serialized PhotoEditData from the intent, blocks the back key, clears the
 * shared int parameter array and starts a worker thread that dispatches on the effect type code.
 * Each proc method reads source bitmaps held in static fields of other activities or files kept by
 * StampFileManager, fills mParam slots, runs a native routine and writes the result back through
 * StampFileManager. "ALL" codes first build and save intermediate gray or edge data, which the
 * matching "UTSD" step then loads, so the save must come before the load. returnActivity finally
 * posts setResult and finish to the UI thread.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ProcessImageActivity extends Activity {
	/**
	 * Success code returned by every proc method; its value, -1, equals Activity.RESULT_OK, while
	 * the 0 returned on failure equals RESULT_CANCELED.
	 */
	public final static int UNKNOWN = -1;
	
	public final static int REQ_CODE = 0x0fffffff;
	
	/**
	 * Effect type codes: the low nibble is 0 for a full run from the photo and 2 for the step that
	 * reuses saved intermediate data, and the bits above it pick the effect family, which is why
	 * the code compares against (type & 0xff0) or (type | 2).
	 */
	public final static int KIRINUKI_PHOTO						= 0x00;
	public final static int STAND_A_ALL_PHOTO					= 0x10;
	public final static int STAND_A_UTSD_PHOTO					= 0x12;
	public final static int STAND_HAN_ALL_PHOTO					= 0x70;
	public final static int STAND_HAN_UTSD_PHOTO				= 0x72;
	public final static int STAND_FUCHI_ALL_PHOTO				= 0xd0;
	public final static int STAND_FUCHI_UTSD_PHOTO				= 0xd2;
	public final static int REAL_ALL_PHOTO						= 0x40;
	public final static int REAL_UTSD_PHOTO						= 0x42;
	public final static int GRAFFITI_ALLPHOTO					= 0x60;
	public final static int GRAFFITI_UTSD_PHOTO					= 0x62;
	public final static int COMIC_A_ALL_PHOTO					= 0x30;
	public final static int COMIC_A_UTSD_PHOTO					= 0x32;
	public final static int COMIC_HAN_ALL_PHOTO					= 0x90;
	public final static int COMIC_HAN_UTSD_PHOTO				= 0x92;
	public final static int POP_HOSI_ALL_PHOTO					= 0xa0;
	public final static int POP_HOSI_UTSD_PHOTO					= 0xa2;
	public final static int POP_DOT_ALL_PHOTO					= 0xb0;
	public final static int POP_DOT_UTSD_PHOTO					= 0xb2;
	public final static int POP_SIMA_ALL_PHOTO					= 0xc0;
	public final static int POP_SIMA_UTSD_PHOTO					= 0xc2;
	public final static int COMIC_FUCHI_ALL_PHOTO				= 0xe0;
	public final static int COMIC_FUCHI_UTSD_PHOTO				= 0xe2;
	public final static int LINE_A_ALL_PHOTO					= 0x20;
	public final static int LINE_HAN_ALL_PHOTO					= 0x80;
	public final static int SILH_A_ALL_PHOTO					= 0x50;
	public final static int SILH_FUCHI_ALL_PHOTO				= 0xf0;
	/**
	 * Operation flag kept in the upper 16 bits selected by OPERATE_MSK; a type carrying it matches
	 * no case in onCreate's switch, since every case value is below 0x10000, so only the
	 * hand-drawing save runs.
	 */
	public final static int SAVE_TEGAKI							= 0x10000;
	
	public final static int OPERATE_MSK							= 0xffff0000;
	
	/**
	 * Default, maximum and minimum triples for adjustable values; each default lies inside its own
	 * minimum to maximum range.
	 */
	public final static int FUCHI_WID_MAX						= 50;
	public final static int FUCHI_WID_MIN						= 0;
	public final static int FUCHI_WID_DEF						= 0;
	public final static int KAZ_FUCHI_WID_DEF					= 40;
	public final static int KAZ_FUCHI_WID_MAX					= 100;
	public final static int KAZ_FUCHI_WID_MIN					= 20;

	public final static int STAND_A_MEIAN_DEF					= 128;
	public final static int STAND_A_MEIAN_MAX					= 255;
	public final static int STAND_A_MEIAN_MIN					= 0;
	
	public final static int REAL_MEIAN_DEF						= 104;
	public final static int REAL_MEIAN_MAX						= 128;
	public final static int REAL_MEIAN_MIN						= 64;

	public final static int GRAFFITI_MEIAN_DEF					= 168;
	public final static int GRAFFITI_MEIAN_MAX					= 255;
	public final static int GRAFFITI_MEIAN_MIN					= 0;
	
	public final static int COMIC_A_KYOJAK_DEF					= 236;
	public final static int COMIC_A_KYOJAK_MAX					= 254;
	public final static int COMIC_A_KYOJAK_MIN					= 128;
	public final static int COMIC_A_GRAY_DEF					= 112;
	public final static int COMIC_A_GRAY_MAX					= 255;
	public final static int COMIC_A_GRAY_MIN					= 0;
	public final static int COMIC_A_BLACK_DEF					= 56;
	public final static int COMIC_A_BLACK_MAX					= 255;
	public final static int COMIC_A_BLACK_MIN					= 0;
	
	public final static int LINE_A_KYOJAK_DEF					= 242;
	public final static int LINE_A_KYOJAK_MAX					= 254;
	public final static int LINE_A_KYOJAK_MIN					= 192;
	public final static int LINE_A_WID_DEF						= 0;
	public final static int LINE_A_WID_MAX						= 100;
	public final static int	LINE_A_WID_MIN						= 0;
	
	public final static int EFFECT_MSK							= 0x0000ffff;
	public final static int EFFECT_OPT_MSK						= 0x0000000f;

	/**
	 * Parameter block passed to every native conversion; slots 0-1 hold the tone pattern size, 2-3
	 * the edge-mask pattern size, 4-5 the background pattern size, 14-15 the working image size
	 * and 16-17 the output size, while the rest carry per-effect values set by each proc method.
	 */
	private static final int PARAM_MAX = 22;
	private int[] mParam = new int[PARAM_MAX];
	/**
	 * True while the worker thread runs, so dispatchKeyEvent swallows the back key; failure
	 * branches and the end of the thread clear it.
	 */
	private boolean mStopBack = false;

	/**
	 * Edit state received from the caller, updated by the proc methods and sent back in
	 * returnActivity.
	 */
	private PhotoEditData mPhotoDat = null;

	private final boolean isDebug = true;
	
	static {
		// Loads the native library behind the ndk methods when the class is initialized, before
		// any of them can be called.
		System.loadLibrary("photo_stamp");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.process_img);
		// Without PhotoEditData no thread is started, so no result is set from here.
		if (recievePhotoEditDat()) {
			mStopBack = true;
			// Every slot starts at zero; the proc methods set only some slots and rely on the rest
			// being 0.
			zeroParamArray();
			
			new Thread( new Runnable() {
				@Override
				public void run( ) {
					int nRslt = 0;
					int typ = mPhotoDat.getEffectType();
					
					// "ALL" types prepare intermediate data, then fall through to the matching "UTSD" step
					switch(typ) {
						case KIRINUKI_PHOTO:
							nRslt = procKirinukiPhoto();
							break;
							
						case STAND_A_ALL_PHOTO:
						case STAND_FUCHI_ALL_PHOTO:
						case STAND_HAN_ALL_PHOTO:
							// Passing null makes procGrayScale read
							// EffectPhotoActivity.mBmProcImage directly; the saved gray data is
							// then loaded by procStandard_UTSD after the fall-through.
							procGrayScale(null);
						case STAND_A_UTSD_PHOTO:
						case STAND_FUCHI_UTSD_PHOTO:
						case STAND_HAN_UTSD_PHOTO:
							nRslt = procStandard_UTSD();							
							break;
						
						case COMIC_A_ALL_PHOTO:
						case COMIC_HAN_ALL_PHOTO:
						case COMIC_FUCHI_ALL_PHOTO:
						
						case POP_HOSI_ALL_PHOTO:
						case POP_DOT_ALL_PHOTO:
						case POP_SIMA_ALL_PHOTO:
							// Saves gray and edge planes for procComic_UTSD; its own result is not
							// kept, so the comic step decides the returned code.
							procManga1();			
							
						case COMIC_A_UTSD_PHOTO:
						case COMIC_HAN_UTSD_PHOTO:
						case COMIC_FUCHI_UTSD_PHOTO:
						case POP_HOSI_UTSD_PHOTO:
						case POP_DOT_UTSD_PHOTO:
						case POP_SIMA_UTSD_PHOTO:
							nRslt = procComic_UTSD();							
							break;
							
							
						case REAL_ALL_PHOTO:
						case GRAFFITI_ALLPHOTO:	
							// The working size must be set first because zoomBitmapOutSize scales
							// by output size over working size, so the gray data is saved at the
							// output size that procReal_UTSD later loads after
							// setParamImageSize(true).
							setParamImageSize(false);
							procGrayScale(zoomBitmapOutSize(EffectPhotoActivity.mBmProcImage, false));
						case REAL_UTSD_PHOTO:
						case GRAFFITI_UTSD_PHOTO:
							nRslt = procReal_UTSD();							
							break;
							
							
						case LINE_A_ALL_PHOTO:
						case LINE_HAN_ALL_PHOTO:
							nRslt = procLine();							
							break;
							
							
						case SILH_A_ALL_PHOTO:
						case SILH_FUCHI_ALL_PHOTO:
							nRslt = procSilhouette();							
							break;
					}
					
					// Checked after the switch on the unmasked type; when it runs, its result
					// replaces any effect result.
					if(SAVE_TEGAKI == (mPhotoDat.getEffectType() & OPERATE_MSK)) {
						nRslt = procSaveTegaki();
					}
					returnActivity(nRslt);
					
					// returnActivity only posts its work, so the back key may be unblocked shortly
					// before finish runs.
					mStopBack = false;
				}
			}).start();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    
		// swallow the back key while processing is running
		switch (event.getAction()) {
	    case KeyEvent.ACTION_DOWN:
	    case KeyEvent.ACTION_UP:
	    	// Returning true for both ACTION_DOWN and ACTION_UP keeps either half of the back
	    	// press from reaching the default dispatch; other keys always pass through.
	    	if (mStopBack && event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
	    	break;
	    }
	    
	    return super.dispatchKeyEvent(event);
	}
	/**
	 * Returns true only when the intent has extras holding a non-null PhotoEditData under the key
	 * "PhotoEditData", the same key returnActivity uses for the reply.
	 */
	private boolean recievePhotoEditDat() {
		boolean rslt = true;
		Bundle extras = getIntent().getExtras();
		if(extras == null) {
			rslt = false;
		}else {
			mPhotoDat = (PhotoEditData)extras.getSerializable("PhotoEditData");
			rslt = mPhotoDat != null;
		}
		
		return rslt;
	}
	
	private void zeroParamArray() {
		for (int i=0; i<PARAM_MAX; i++) 	mParam[i] = 0;
	}

	/**
	 * Rescales bm from the working size in slots 14-15 to the output size in slots 16-17 with one
	 * factor for both axes, taken from the larger output side: for output 400x300 and working
	 * 200x160 the factor is 400/200 = 2, so a 200x160 bitmap becomes 400x320. Returns bm unchanged
	 * when the sizes match or bm is null; bdel recycles the source only when a new bitmap was
	 * made.
	 */
	private Bitmap zoomBitmapOutSize(Bitmap bm, boolean bdel) {
		if((mParam[16] != mParam[14] || mParam[17] != mParam[15]) && bm != null ) {
			Matrix matrix = new Matrix();
			float scl = 1.0f;
			
			if(mParam[16] > mParam[17]) {
				scl = (float)mParam[16]/(float)mParam[14];
			} else {
				scl = (float)mParam[17]/(float)mParam[15];
			}
			
			matrix.postScale(scl, scl);
			
			Bitmap bmsc = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			
			if(bdel)	bm.recycle();
			
			return bmsc;
		}else {
			return bm;
		}
	}
	
	/**
	 * Converts the whole bitmap into one byte per pixel; a null bitmap gives null.
	 */
	private byte[] createBin8BppFrom(Bitmap bm, boolean bdel, byte max, byte min) {
		if( bm == null )	return null;
		
		int w = bm.getWidth();
		int h = bm.getHeight();
		
		return createBin8BppFrom(bm, w, h, bdel, max, min);
	}
	
	/**
	 * The output buffer is w*h, which may exceed the bitmap's own size, while ndkConvBin gets the
	 * bitmap dimensions, threshold 0x80 and the max and min byte values. bdel recycles bm right
	 * after its pixels are copied, so callers must not use it afterwards.
	 */
	private byte[] createBin8BppFrom(Bitmap bm, int w, int h, boolean bdel, byte max, byte min) {
		if( bm == null )	return null;
		
		int bmw = bm.getWidth();
		int bmh = bm.getHeight();
		byte[] pbin = new byte[w*h];
		int[] pimg = new int[bmw*bmh];
		
		bm.getPixels(pimg, 0, bmw, 0, 0, bmw, bmh);
		if(bdel)	bm.recycle();
		
		ndkConvBin(pimg, bmw, bmh, 0x80, pbin, max, min);
		
		return pbin;
	}
	
	/**
	 * Builds the clip mask from the photo and the hand-drawn clip bitmap held by
	 * ClipPhotoActivity, saves the photo, then stores the mask and the native clip result in
	 * mPhotoDat; later steps treat a positive clip result as having a clip. Both bitmaps are read
	 * with the photo's width and height, so the drawing must be at least that large.
	 */
	private int procKirinukiPhoto() {
		int rslt = 0;
		
		if(ClipPhotoActivity.mBmProcImage == null || ClipPhotoActivity.mBmClipTegaki == null) {
			mStopBack = false;
			
		} else {
			int w = ClipPhotoActivity.mBmProcImage.getWidth();
			int h = ClipPhotoActivity.mBmProcImage.getHeight();
			
			int[] ptImg = new int[w * h];
			int[] ptTgk = new int[w * h];
			ClipPhotoActivity.mBmProcImage.getPixels(ptImg, 0, w, 0, 0, w, h);
			ClipPhotoActivity.mBmClipTegaki.getPixels(ptTgk, 0, w, 0, 0, w, h);
			
			StampFileManager.saveRectPhotoTemporary(ClipPhotoActivity.mBmProcImage, this);
			
			byte[] pbMsk = new byte[w*h];
			
			int clip = ndkGetMask(ptImg, ptTgk, w, h, pbMsk);
 			System.gc();

			if(mPhotoDat == null) {
				mPhotoDat = new PhotoEditData(false);
			}
			mPhotoDat.setClipMaskData(pbMsk);
			mPhotoDat.setClipResult(clip);
 			
			rslt = UNKNOWN;
			
		}
		
		return rslt;
	}
	
	/**
	 * Saves the hand-drawn bitmap from EffectPhotoActivity; returns 0 when none exists.
	 */
	private int procSaveTegaki() {
		int rslt = 0;
		if(EffectPhotoActivity.mBmTegaki == null) {
			mStopBack = false;
		}else {
			StampFileManager.saveDrawTemporary(EffectPhotoActivity.mBmTegaki, this);
			rslt = UNKNOWN;
		}
		
		return rslt;
	}
	
	/**
	 * Decodes the tone pattern chosen by the low nibble of the effect flag, in its reversed
	 * variant when bit 0x100 is set, records its size in slots 0-1 and returns it as one byte per
	 * pixel, or null when mPhotoDat is null or decoding fails. inScaled false keeps the resource
	 * at its pixel size whatever the screen density.
	 */
	private byte[] setParamTone() {
		mParam[0] = 0;
		mParam[1] = 0;
		
		if(mPhotoDat == null) return null;
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inJustDecodeBounds = false;
		Bitmap bm = null;

		int ityp = mPhotoDat.getSizetype();
		int Eff_Flag = mPhotoDat.getEffectFlag();
		boolean revrs = (Eff_Flag & 0x100) != 0;
		
		// These defaults cover nibble values 5 to 15, which have no case below and so fall back to
		// the black pattern.
		int id15 = revrs? R.drawable.patt_black_15r: R.drawable.patt_black_15; 
		int id30 = revrs? R.drawable.patt_black_30r: R.drawable.patt_black_30; 
		int id45 = revrs? R.drawable.patt_black_45r: R.drawable.patt_black_45; 
		
		switch(Eff_Flag & 0xf) {
		case EF_OPT_TONE_KURO:
			id15 = revrs? R.drawable.patt_black_15r: R.drawable.patt_black_15; 
			id30 = revrs? R.drawable.patt_black_30r: R.drawable.patt_black_30; 
			id45 = revrs? R.drawable.patt_black_45r: R.drawable.patt_black_45; 
			break;
		case EF_OPT_TONE_SIMA:
			id15 = revrs? R.drawable.patt_border_15r: R.drawable.patt_border_15; 
			id30 = revrs? R.drawable.patt_border_30r: R.drawable.patt_border_30; 
			id45 = revrs? R.drawable.patt_border_45r: R.drawable.patt_border_45; 
			break;
		case EF_OPT_TONE_MARU:
			id15 = revrs? R.drawable.patt_dot_15r: R.drawable.patt_dot_15; 
			id30 = revrs? R.drawable.patt_dot_30r: R.drawable.patt_dot_30; 
			id45 = revrs? R.drawable.patt_dot_45r: R.drawable.patt_dot_45; 
			break;
		case EF_OPT_TONE_HOSI:
			id15 = revrs? R.drawable.patt_star_15r: R.drawable.patt_star_15; 
			id30 = revrs? R.drawable.patt_star_30r: R.drawable.patt_star_30; 
			id45 = revrs? R.drawable.patt_star_45r: R.drawable.patt_star_45; 
			break;
		case EF_OPT_TONE_50P:
			id15 = revrs? R.drawable.patt_50per_15r: R.drawable.patt_50per_15; 
			id30 = revrs? R.drawable.patt_50per_30r: R.drawable.patt_50per_30; 
			id45 = revrs? R.drawable.patt_50per_45r: R.drawable.patt_50per_45; 
			break;
		}
		
		// pattern size depends on the media size type
		switch(ityp) {
			// Size types 1, 5 and 9 take the 30 pattern, 2, 6 and 10 the 45 pattern, every other
			// type the 15 pattern.
			case 1:
			case 5:
			case 9:
				bm = BitmapFactory.decodeResource(getResources(), id30, opt);
			break;
			
			case 2:
			case 6:
			case 10:
				bm = BitmapFactory.decodeResource(getResources(), id45, opt);
			break;
			
			default:
				bm = BitmapFactory.decodeResource(getResources(), id15, opt);
		}
		
		byte[] btmp = null;
		
		if( bm != null ) {
			mParam[0] = bm.getWidth();
			mParam[1] = bm.getHeight();
			btmp = createBin8BppFrom(bm, false, (byte)0xff, (byte)0);
			bm.recycle();
		}
		return btmp;
	    
	}
	
	/**
	 * Same pattern choice as setParamTone but driven by bits 0xf0 of the effect flag and by the
	 * revrs argument instead of the flag bit, filling slots 2-3. Its buffer is sized to the larger
	 * of the media size and the pattern in each dimension, and saveEffectResult later reads it as
	 * the alpha mask.
	 */
	private byte[] setParamTEdge_Msk(boolean revrs) {
		mParam[2] = 0;
		mParam[3] = 0;
		
		if(mPhotoDat == null) return null;
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inJustDecodeBounds = false;
		Bitmap bm = null;

		int ityp = mPhotoDat.getSizetype();
		int Eff_Flag = mPhotoDat.getEffectFlag();
		
		int id15 = revrs? R.drawable.patt_black_15r: R.drawable.patt_black_15; 
		int id30 = revrs? R.drawable.patt_black_30r: R.drawable.patt_black_30; 
		int id45 = revrs? R.drawable.patt_black_45r: R.drawable.patt_black_45; 
		
		switch(Eff_Flag & 0xf0) {
		case EF_OPT_EDGE_TONE_KURO:
			id15 = revrs? R.drawable.patt_black_15r: R.drawable.patt_black_15; 
			id30 = revrs? R.drawable.patt_black_30r: R.drawable.patt_black_30; 
			id45 = revrs? R.drawable.patt_black_45r: R.drawable.patt_black_45; 
			break;
		case EF_OPT_EDGE_TONE_SIMA:
			id15 = revrs? R.drawable.patt_border_15r: R.drawable.patt_border_15; 
			id30 = revrs? R.drawable.patt_border_30r: R.drawable.patt_border_30; 
			id45 = revrs? R.drawable.patt_border_45r: R.drawable.patt_border_45; 
			break;
		case EF_OPT_EDGE_TONE_MARU:
			id15 = revrs? R.drawable.patt_dot_15r: R.drawable.patt_dot_15; 
			id30 = revrs? R.drawable.patt_dot_30r: R.drawable.patt_dot_30; 
			id45 = revrs? R.drawable.patt_dot_45r: R.drawable.patt_dot_45; 
			break;
		case EF_OPT_EDGE_TONE_HOSI:
			id15 = revrs? R.drawable.patt_star_15r: R.drawable.patt_star_15; 
			id30 = revrs? R.drawable.patt_star_30r: R.drawable.patt_star_30; 
			id45 = revrs? R.drawable.patt_star_45r: R.drawable.patt_star_45; 
			break;
		case EF_OPT_EDGE_TONE_50P:
			id15 = revrs? R.drawable.patt_50per_15r: R.drawable.patt_50per_15; 
			id30 = revrs? R.drawable.patt_50per_30r: R.drawable.patt_50per_30; 
			id45 = revrs? R.drawable.patt_50per_45r: R.drawable.patt_50per_45; 
			break;
		}
		
		// pattern size depends on the media size type
		switch(ityp) {
			case 1:
			case 5:
			case 9:
				bm = BitmapFactory.decodeResource(getResources(), id30, opt);
			break;
			
			case 2:
			case 6:
			case 10:
				bm = BitmapFactory.decodeResource(getResources(), id45, opt);
			break;
			
			default:
				bm = BitmapFactory.decodeResource(getResources(), id15, opt);
		}
		
		byte[] btmp = null;
		
		if( bm != null ) {
			mParam[2] = bm.getWidth();
			mParam[3] = bm.getHeight();
			
			// Example: a 30x30 pattern with a media size of 300x200 gives a 300x200 buffer, large
			// enough for every output pixel.
			int w = SelectMediaSizeActivity.MEDIA_WIDTH[ityp] > bm.getWidth()? SelectMediaSizeActivity.MEDIA_WIDTH[ityp]: bm.getWidth();
			int h = SelectMediaSizeActivity.MEDIA_HEIGHT[ityp] > bm.getHeight()? SelectMediaSizeActivity.MEDIA_HEIGHT[ityp]: bm.getHeight();
			btmp = createBin8BppFrom(bm, w, h, false, (byte)0xff, (byte)0);
			bm.recycle();
			
		}
		return btmp;
	    
	}
	
	/**
	 * Always decodes the plain black 15 pattern into slots 4-5 and returns a buffer of the media
	 * size; if decoding fails it still returns a zeroed buffer of that size, so saveEffectResult
	 * can index it. Needs mPhotoDat non-null, which every caller checks first.
	 */
	private byte[] setParamBack_Res() {
		mParam[4] = 0;
		mParam[5] = 0;
		int typ = mPhotoDat.getSizetype();
		byte[] pbRes = null;
		int w = SelectMediaSizeActivity.MEDIA_WIDTH[typ];
		int h = SelectMediaSizeActivity.MEDIA_HEIGHT[typ];
		Bitmap bm = null;
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeResource(getResources(), R.drawable.patt_black_15, opt);
		
		if( bm != null ) {
			mParam[4] = bm.getWidth();
			mParam[5] = bm.getHeight();
			int[] itmp = new int[mParam[4] * mParam[5]];
			
			bm.getPixels(itmp, 0, mParam[4], 0, 0, mParam[4], mParam[5]);
			bm.recycle();
			pbRes = new byte[w*h];
			
			// The buffer has the media size while the conversion is given only the pattern
			// dimensions.
			ndkConvBin(itmp, mParam[4], mParam[5], 0x80, pbRes, (byte)0xff, (byte)0);
			
		}

		if( pbRes == null ) pbRes = new byte[w*h];
		
		return pbRes;
	    
	}

	/**
	 * bsame true sets the working size in slots 14-15 to the media size itself, false to the
	 * MEDIA_WID_E and MEDIA_HEI_E entries; slots 16-17 always get the media size. Nothing is set
	 * when mPhotoDat is null.
	 */
	private void setParamImageSize(boolean bsame) {
		if(mPhotoDat != null) {
			int typ = mPhotoDat.getSizetype();
			if(bsame) {
				mParam[14] = SelectMediaSizeActivity.MEDIA_WIDTH[typ];
				mParam[15] = SelectMediaSizeActivity.MEDIA_HEIGHT[typ];
			} else {
				mParam[14] = SelectMediaSizeActivity.MEDIA_WID_E[typ];
				mParam[15] = SelectMediaSizeActivity.MEDIA_HEI_E[typ];
			}
			mParam[16] = SelectMediaSizeActivity.MEDIA_WIDTH[typ];
			mParam[17] = SelectMediaSizeActivity.MEDIA_HEIGHT[typ];
		}
	}

	/**
	 * Converts sbm, or the effect source bitmap when sbm is null, to one gray byte per pixel and
	 * saves it for the following UTSD step; returns 0 without saving when there is no source
	 * bitmap or edit data, even if sbm is given.
	 */
	private int procGrayScale(Bitmap sbm) {
		int rslt = 0;
		
		if(EffectPhotoActivity.mBmProcImage == null || mPhotoDat == null) {
			mStopBack = false;
			
		} else {
			int w = sbm == null? EffectPhotoActivity.mBmProcImage.getWidth(): sbm.getWidth();
			int h = sbm == null? EffectPhotoActivity.mBmProcImage.getHeight(): sbm.getHeight();
			
			byte[] bgry = new byte[w * h];
			int[] ptImg = new int[w * h];
			
			if(sbm == null) {
				EffectPhotoActivity.mBmProcImage.getPixels(ptImg, 0, w, 0, 0, w, h);
			}else {
				sbm.getPixels(ptImg, 0, w, 0, 0, w, h);
			}
			
			ndkConvGray(ptImg, w, h, bgry);
			
			StampFileManager.saveEffectGray(bgry, this);
 			System.gc();

			rslt = UNKNOWN;
			
		}
		
		return rslt;
	}
	
	/**
	 * Loads the saved clip mask and gray data, fills the parameter block, runs ndkConvStandard and
	 * writes the output bitmap. The gray buffer is sized from the working size set just before
	 * loading, so it assumes the saved data has that size.
	 */
	private int procStandard_UTSD() {
		int rslt = 0;
		
		if(EffectPhotoActivity.mBmProcImage == null || mPhotoDat == null) {
			mStopBack = false;
			
		} else {
			Bitmap bm = StampFileManager.loadMaskPhotoTemporary(this);
			byte[] pbMsk = createBin8BppFrom(bm, true, (byte)0xff, (byte)0);
			// Returns 0 when no mask can be loaded; mStopBack stays set until the thread in
			// onCreate clears it.
			if(pbMsk == null) return 0;
			
			mParam[0] = 0;
			mParam[1] = 0;
			byte[] bEdg_Msk = setParamTEdge_Msk(false);
			
			byte[] bBak_Res = setParamBack_Res();
			
			// Only with flag bit 0x100 does the background pattern size reach the native call;
			// otherwise slots 4-5 become 0, though the buffer is still passed.
			if((mPhotoDat.getEffectFlag() & 0x100) != 0) {
			} else {
				mParam[4] = mParam[5] = 0;
			}
			
			mParam[6] = 1;
			
			// Slot 9 is -1 outside the border family, and inside it 0xf with a clip or 0 without;
			// masking with 0xff0 matches both 0xd0 and 0xd2.
			mParam[9] = -1;
			if( STAND_FUCHI_ALL_PHOTO == (mPhotoDat.getEffectType() & 0xff0) ) {
				if(mPhotoDat.getClipResult() > 0) {
					mParam[9] = 0xf;
				}else {
					mParam[9] = 0;
				}
			}
			
			if(mPhotoDat.getClipResult() > 0) {
				mParam[10] = mPhotoDat.getEdgeWidth();
			} else {
				mParam[10] = 0;
			}
			
			mParam[13] = -1;
			// The 0xff0 mask lets both the half-tone ALL and UTSD codes take the two values; other
			// families get 0 in slot 7 and -1 in slot 13.
			if( STAND_HAN_ALL_PHOTO == (mPhotoDat.getEffectType() & 0xff0) ) {
				mParam[7] = mPhotoDat.getHankofuVal();
				
				mParam[13] = mPhotoDat.getHankofuVal2();
			}else {
				mParam[7] = 0;
			}
			
			
			setParamImageSize(false);
			byte[] pbGry = new byte[mParam[14] * mParam[15]];
			
			StampFileManager.loadEffectGray(pbGry, this);

			mParam[18] = mPhotoDat.getThVal();
			
			ndkConvStandard(pbGry, pbMsk, mParam, bEdg_Msk, bBak_Res);
			
			
 			System.gc();

			// On a zero output size nothing is saved and 0 is returned with the type unchanged.
			if(!saveEffectResult(bBak_Res, bEdg_Msk)) return rslt;
 			// mark the effect as processed ("UTSD" variant)
 			mPhotoDat.setEffectType(mPhotoDat.getEffectType() | 2);
			
 			rslt = UNKNOWN;
			
		}
		
		return rslt;
	}
	
	/**
	 * Unlike the other UTSD steps it scales the mask up to the output size and loads gray data at
	 * the media size, matching the scaled gray saved in onCreate.
	 */
	private int procReal_UTSD() {
		int rslt = 0;
		
		if(EffectPhotoActivity.mBmProcImage == null || mPhotoDat == null) {
			mStopBack = false;
			
		} else {

			Bitmap bm = StampFileManager.loadMaskPhotoTemporary(this);
			setParamImageSize(false);
			// zoomBitmapOutSize recycles the loaded mask when it scales, and createBin8BppFrom
			// recycles whatever it receives.
			byte[] pbMsk = createBin8BppFrom(zoomBitmapOutSize(bm, true), true, (byte)0xff, (byte)0);
			if(pbMsk == null) return 0;
			
			byte[] bEdg_Msk = setParamTEdge_Msk(false);

			byte[] bBak_Res = setParamBack_Res();
			
			if(mPhotoDat.getClipResult() > 0) {
				mParam[10] = mPhotoDat.getEdgeWidth();
			} else {
				mParam[10] = 0;
			}
			
			// With flag bit 0x100, slots 11 and 12 become 2 only for a clip with zero edge width;
			// without it the background size is dropped, and slot 11 becomes 2 and slot 12 becomes
			// 0 only for a clip with a positive edge width. Otherwise both stay 0.
			if((mPhotoDat.getEffectFlag() & 0x100) != 0) {
				if(mPhotoDat.getClipResult() > 0 && mParam[10] == 0) {
					mParam[11] = 2;
					mParam[12] = 2;
				}
			} else {
				mParam[4] = mParam[5] = 0;
				
				if(mPhotoDat.getClipResult() > 0 && mParam[10] > 0) {
					mParam[11] = 2;
					mParam[12] = 0;
				}
			}
			
			mParam[18] = mPhotoDat.getThVal();
			
			// 0x60 is the graffiti family, so slot 21 is 1 for both graffiti codes and stays 0 for
			// the real codes.
			if(0x60 == (mPhotoDat.getEffectType() & 0xff0)) {
				mParam[21] = 1;
			}
			
			setParamImageSize(true);
			byte[] pbGry = new byte[mParam[14] * mParam[15]];
			
			StampFileManager.loadEffectGray(pbGry, this);

			ndkConvReal(pbGry, pbMsk, mParam, bEdg_Msk, bBak_Res);
			
			
 			System.gc();

			if(!saveEffectResult(bBak_Res, bEdg_Msk)) return rslt; 			
 			rslt = UNKNOWN;
			
		}
		
		return rslt;
	}
	
	/**
	 * Feeds the color source photo, packed as three bytes per pixel, to ndkConvLine instead of
	 * saved gray data. getPixels reads the working size from mBmProcImage, so the bitmap must be
	 * at least that large or getPixels throws.
	 */
	private int procLine() {
		int rslt = 0;
		
		if(EffectPhotoActivity.mBmProcImage == null || mPhotoDat == null) {
			mStopBack = false;
			
		} else {
			Bitmap bm = StampFileManager.loadMaskPhotoTemporary(this);
			byte[] pbMsk = createBin8BppFrom(bm, true, (byte)0xff, (byte)0);
			if(pbMsk == null) return 0;
			
			setParamImageSize(false);
			
			byte[] pimg = new byte[mParam[14] * mParam[15] * 3];
			int[] itmp = new int[mParam[14] * mParam[15]];
			
			EffectPhotoActivity.mBmProcImage.getPixels(itmp, 0, mParam[14], 0, 0, mParam[14], mParam[15]);
			// ARGB pixels to packed RGB bytes
			for(int i = 0; i < itmp.length; i++) {
				// Example: pixel 0xff336699 gives r 0x33, g 0x66, b 0x99; alpha is dropped.
				byte r = (byte)((itmp[i] >> 16)&0xff);
				byte g = (byte)((itmp[i] >> 8)&0xff);
				byte b = (byte)(itmp[i]&0xff);
				pimg[i*3] = r;
				pimg[i*3+1] = g;
				pimg[i*3+2] = b;
				
			}
			
			mParam[0] = 0;
			mParam[1] = 0;
			byte[] bEdg_Msk = setParamTEdge_Msk(false);
			
			byte[] bBak_Res = setParamBack_Res();
			
			if((mPhotoDat.getEffectFlag() & 0x100) != 0) {
			} else {
				mParam[4] = mParam[5] = 0;
			}
			
			mParam[6] = 1;
			
			mParam[7] = 0;
			mParam[13] = -1;
			// Compared against the full type, so only the exact LINE_HAN code, without operation
			// bits, takes the half-tone values.
			if( LINE_HAN_ALL_PHOTO == mPhotoDat.getEffectType() ) {
				mParam[7] = mPhotoDat.getHankofuVal();
				mParam[13] = mPhotoDat.getHankofuVal2();
			}
			if(mPhotoDat.getClipResult() > 0) {
				mParam[10] = mPhotoDat.getEdgeWidth();
			} else {
				mParam[10] = 0;
			}
			
			mParam[8] = mPhotoDat.getThVal2();
			
			mParam[18] = mPhotoDat.getThVal();
			
			// Dumps all 22 slots just before the native call.
			Lgi("ProcessImageAct", 
					"[0]"+ mParam[0] + 
					" [1]"+ mParam[1] +
					" [2]"+ mParam[2] +
					" [3]"+ mParam[3] +
					" [4]"+ mParam[4] +
					" [5]"+ mParam[5] +
					" [6]"+ mParam[6] +
					" [7]"+ mParam[7] +
					" [8]"+ mParam[8] +
					" [9]"+ mParam[9] +
					" [10]"+ mParam[10] +
					" [11]"+ mParam[11] +
					" [12]"+ mParam[12] +
					" [13]"+ mParam[13] +
					" [14]"+ mParam[14] +
					" [15]"+ mParam[15] +
					" [16]"+ mParam[16] +
					" [17]"+ mParam[17] +
					" [18]"+ mParam[18] +
					" [19]"+ mParam[19] +
					" [20]"+ mParam[20] +
					" [21]"+ mParam[21]
					);
			
			ndkConvLine(pimg, pbMsk, mParam, bEdg_Msk, bBak_Res);
			
			
 			System.gc();

			if(!saveEffectResult(bBak_Res, bEdg_Msk)) return rslt; 			
 			rslt = UNKNOWN;
			
		}
		
		return rslt;
	}
	
	/**
	 * Packs the source photo to RGB at the working size and has ndkConvManga1 produce edge and
	 * gray planes of that size, both saved for procComic_UTSD to load into buffers of the same
	 * working size.
	 */
	private int procManga1() {
		int rslt = 0;
		
		if(EffectPhotoActivity.mBmProcImage == null || mPhotoDat == null) {
			mStopBack = false;
			
		} else {
			
			setParamImageSize(false);
			
			int[] itmp = new int[mParam[14] * mParam[15]];
			
			EffectPhotoActivity.mBmProcImage.getPixels(itmp, 0, mParam[14], 0, 0, mParam[14], mParam[15]);
			byte[] pimg = new byte[itmp.length*3];
			for(int i = 0; i < itmp.length; i++) {
				
				byte r = (byte)((itmp[i] >> 16)&0xff);
				byte g = (byte)((itmp[i] >> 8)&0xff);
				byte b = (byte)(itmp[i]&0xff);
				pimg[i*3] = r;
				pimg[i*3+1] = g;
				pimg[i*3+2] = b;
			}
			
			System.gc();
			byte[] pedg = new byte[mParam[14] * mParam[15]];
			byte[] pgry = new byte[mParam[14] * mParam[15]];
			
			Lgi("ProcImgAct", "procManga1 w:"+mParam[14] + "h:" + mParam[15]);
			ndkConvManga1(pimg, mParam, pedg, pgry);
			StampFileManager.saveEffectGray(pgry, this);
			StampFileManager.saveEffectEdge(pedg, this);

			rslt = UNKNOWN;
			
		}
		
		return rslt;
	}
	
	
	/**
	 * Combines the saved edge and gray planes with the clip mask, a tone pattern, the edge-mask
	 * pattern and the background pattern in ndkConvComicPop. Types are tested with | 2 so that
	 * both the ALL and UTSD codes of a family match.
	 */
	private int procComic_UTSD() {
		int rslt = 0;
		
		if(EffectPhotoActivity.mBmProcImage == null || mPhotoDat == null) {
			mStopBack = false;
			
		} else {
			Bitmap bm = StampFileManager.loadMaskPhotoTemporary(this);
			byte[] pbMsk = createBin8BppFrom(bm, true, (byte)0xff, (byte)0);
			if(pbMsk == null) return 0;
			
			setParamImageSize(false);
			
			byte[] bTon = setParamTone();
					
			byte[] bEdg_Msk = setParamTEdge_Msk(false);
			
			byte[] bBak_Res = setParamBack_Res();
			
			if((mPhotoDat.getEffectFlag() & 0x100) != 0) {
			} else {
				mParam[4] = mParam[5] = 0;
			}
			

			mParam[9] = -1;
			
			mParam[13] = -1;
			if( COMIC_HAN_UTSD_PHOTO == (mPhotoDat.getEffectType() | 2) ) {
				// Slot 7 is written only here; for other families it keeps its 0 from
				// zeroParamArray.
				mParam[7] = mPhotoDat.getHankofuVal();
				
				mParam[13] = mPhotoDat.getHankofuVal2();
			}
			if( COMIC_FUCHI_UTSD_PHOTO == (mPhotoDat.getEffectType() | 2) ) {
				if(mPhotoDat.getClipResult() > 0) {
					mParam[9] = 0xf;
				}else {
					mParam[9] = 0;
				}
			}
			
			mParam[18] = mPhotoDat.getThVal();
			mParam[19] = mPhotoDat.getThVal2();
			mParam[20] = mPhotoDat.getThVal3();
			
			Lgi("ProcImgAct", "comic [18]:"+mParam[18] + " [19]:"+mParam[19] + " [20]:"+mParam[20]);
			
			// Without a clip, slot 10 keeps its 0.
			if(mPhotoDat.getClipResult() > 0) {
				mParam[10] = mPhotoDat.getEdgeWidth();
			}
			
			mParam[6] = 1;
			
			byte[] pbGry = new byte[mParam[14] * mParam[15]];
			StampFileManager.loadEffectGray(pbGry, this);
			
			byte[] pedg = new byte[mParam[14] * mParam[15]];
			StampFileManager.loadEffectEdge(pedg, this);
			
			ndkConvComicPop(pedg, pbGry, pbMsk, mParam, bTon, bEdg_Msk, bBak_Res);		
			
 			System.gc();

			if(!saveEffectResult(bBak_Res, bEdg_Msk)) return rslt;
 			// mark the effect as processed ("UTSD" variant)
 			mPhotoDat.setEffectType(mPhotoDat.getEffectType() | 2);
			
 			rslt = UNKNOWN;
			
		}
		
		return rslt;
	}
	
	
	/**
	 * Works from the saved clip mask alone: the same bitmap is converted twice, first with max
	 * 0x80 as the gray input and then with max 0xff as the mask. Only the second call recycles the
	 * bitmap, so the two calls must stay in this order.
	 */
	private int procSilhouette() {
		int rslt = 0;
		
		if(mPhotoDat == null) return 0;
		
		int clip = mPhotoDat.getClipResult();
		
		Bitmap bm = StampFileManager.loadMaskPhotoTemporary(this);
		byte[] pbGry = createBin8BppFrom(bm, false, (byte)0x80, (byte)0);
		if(pbGry == null) return 0;
		
		byte[] pbMsk = createBin8BppFrom(bm, true, (byte)0xff, (byte)0);
		if(pbMsk == null) return 0;
		
		setParamImageSize(false);
		
		byte[] bTon = setParamTone();
		
		byte[] bEdg_Msk = setParamTEdge_Msk(false);
		
		byte[] bBak_Res = setParamBack_Res();
		
		
		if((mPhotoDat.getEffectFlag() & 0x100) != 0) {
		} else {
			mParam[4] = mParam[5] = 0;
		}
		
		if(clip > 0){
			mParam[10] = mPhotoDat.getEdgeWidth();
		}
		
		// Compared against the full type. The border type sets slot 21, and with a clip sets slot
		// 9 to 0xf and also slot 11 to 1 when flag bit 0x100 is set; the other type sets slot 11
		// to 1 for a positive edge width without that bit.
		if(SILH_FUCHI_ALL_PHOTO == mPhotoDat.getEffectType()){
			mParam[21] = 1;
			
			if(clip > 0) {
				mParam[9] = 0xf;
			}
			if((clip > 0) && (EF_FLAG_W2B == (mPhotoDat.getEffectFlag() & 0x100))) {
				mParam[11] = 1;
			}
		} else {
			if(mParam[10] > 0 && (mPhotoDat.getEffectFlag() & 0x100) == 0) {
				mParam[11] = 1;
			}
		}
		
		
		mParam[6] = 1;
		
		ndkConvSilhouette(pbGry, pbMsk, mParam, bTon, bEdg_Msk, bBak_Res);		
		
		System.gc();

		if(!saveEffectResult(bBak_Res, bEdg_Msk)) return rslt;			
		rslt = UNKNOWN;
		
		return rslt;
	}
	
	
	public void Lgi(String cls, String obj) {
		Log.i(cls, obj);
	}
	/**
	 * Builds the output bitmap at the size in slots 16-17: a pixel is opaque where the edge mask
	 * byte is nonzero and transparent elsewhere, white where the result byte is nonzero and black
	 * elsewhere. Example: mask 1 and result 0 give 0xff000000; mask 0 and result 1 give
	 * 0x00ffffff. Both buffers hold at least w*h bytes because they were sized from the media
	 * size.
	 */
	private boolean saveEffectResult(byte[] bBak_Res, byte[] bEdg_Msk) {
		int w = mParam[16];
		int h = mParam[17];
		// ARGB_4444 is used below API level 13.
		Bitmap rb = Bitmap.createBitmap(w, h, Build.VERSION.SDK_INT < 13? Bitmap.Config.ARGB_4444: Bitmap.Config.ARGB_8888);
		
		if(w < 1 || h < 1 ) return false;
		
		int[] iRbm = new int[w*h];
		
		// edge mask gives the alpha, background result gives white or black
		for(int i=0; i<iRbm.length; i++) {
			int imsk = bEdg_Msk[i] != 0? 0xff000000 :0;
			iRbm[i] = (bBak_Res[i] != 0? 0xffffff :0) | imsk;
		}
		
		rb.setPixels(iRbm, 0, w, 0, 0, w, h);
		StampFileManager.saveEditResultTemp(rb, this);
		rb.recycle();
		
		return true;
	}
	
	/**
	 * Posts to the UI thread because view changes, setResult and finish belong there; hides the
	 * layout, then returns the possibly updated mPhotoDat under the same extra key with actResult
	 * as the result code.
	 */
	private void returnActivity(final int actResult) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout re = (RelativeLayout)findViewById(R.id.re_lay_proc_img);
				if(re != null) {re.setVisibility(View.INVISIBLE);}
				
				Intent it = new Intent();
				it.putExtra("PhotoEditData", mPhotoDat);
				
				setResult(actResult, it);
				finish();
			}
		});
	}
	
	/**
	 * Builds the clip mask into msk from the photo and hand-drawn pixels of size w by h; the
	 * returned int is stored as the clip result.
	 */
	public native int ndkGetMask(int[] img, int[] tgk, int w, int h, byte[] msk);
	/**
	 * Thresholds w by h pixels at bl into bin using the max and min byte values; bin may be larger
	 * than w*h.
	 */
	public native void ndkConvBin(int[] img, int w, int h, int bl, byte[] bin, byte max, byte min);
    
	/**
	 * The low nibble of the effect flag selects the tone pattern, bits 0xf0 the edge pattern, and
	 * EF_FLAG_W2B is the bit tested as 0x100 throughout.
	 */
	public static final int EF_OPT_TONE_KURO 		= 0x00;
	public static final int EF_OPT_TONE_SIMA 		= 0x01;
	public static final int EF_OPT_TONE_MARU 		= 0x02;
	public static final int EF_OPT_TONE_HOSI 		= 0x03;
	public static final int EF_OPT_TONE_50P  		= 0x04;
	public static final int EF_OPT_TONE_MSK  		= 0x0f;
	public static final int EF_OPT_EDGE_TONE_KURO 	= 0x00;
	public static final int EF_OPT_EDGE_TONE_SIMA 	= 0x10;
	public static final int EF_OPT_EDGE_TONE_MARU 	= 0x20;
	public static final int EF_OPT_EDGE_TONE_HOSI 	= 0x30;
	public static final int EF_OPT_EDGE_TONE_50P  	= 0x40;
	public static final int EF_OPT_EDGE_TONE_MSK	= 0xf0;
	public static final int EF_FLAG_W2B 			= 0x100;
	
	public native void ndkConvStandard(byte[] gry, byte[] mask, int[] param, byte[] msk, byte[] res);
	
	public native void ndkConvReal(byte[] gry, byte[] msk, int[] param, byte[] msk1, byte[] res);
	public native void ndkConvComicPop(byte[] edg, byte[] gry, byte[] msk, int[] param, byte[] ton, byte[] msk1, byte[] res);
	public native void ndkConvLine(byte[] rgb, byte[] msk, int[] param, byte[] msk1, byte[] res);
	public native void ndkConvSilhouette(byte[] gry, byte[] msk, int[] param, byte[] ton, byte[] msk1, byte[] res);
    
	public native void ndkConvGray(int[] img, int w, int h ,byte[] gry);
	
	public native void ndkConvManga1(byte[] img, int[] param ,byte[] edg, byte[] gry);
	
	
}
