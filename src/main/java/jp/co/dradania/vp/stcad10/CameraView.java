/*
 * Runs a camera preview on a SurfaceView and saves still pictures. The surface callbacks drive the
 * camera's life: surfaceCreated opens the chosen camera; surfaceChanged picks the preview and
 * picture sizes and the focus and flash modes, then starts the preview; surfaceDestroyed releases
 * the camera. The selected camera index and the per-camera info are static, so every instance and
 * the static orientation helpers share them, and detectCamera must have filled them before
 * getCameraDisplayOrientation is used. shutter focuses when it can, then a worker thread
 * downscales, rotates and saves the picture, and the saved path reaches OnMyEvent.savedPicture on
 * the UI thread; setOwner must be called before the surface is created.
 */
package jp.co.dradania.vp.stcad10;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Index of the open camera; it is -1 until detectCamera finds one, and changeBackFront cycles
	 * it.
	 */
	static private int id_cam = -1;
	/**
	 * One CameraInfo per device camera in device order, indexed by id_cam; it is only ever
	 * appended to, or cleared when no camera is found.
	 */
	static private List<CameraInfo> camInfList = new ArrayList<CameraInfo>();
	private Activity mOwner;
	private Camera mCamera = null;
	private SurfaceHolder mHolder;
	private boolean mbAutoFocus = false;	//オートフォーカス対応？
	private OnMyEvent mCB = null;		//コールバック
	/**
	 * Flash modes from the last resetCameraPram; null until then, or when the camera reports none,
	 * and IsFlash tests exactly this.
	 */
	private List<String> mListFlashMd = null;	//フラッシュ一覧
	private boolean mbFlashON = false;	//フラッシュON状態
	/**
	 * Largest allowed gap between a candidate's width/height ratio and the target ratio in
	 * getBestPreviewSize.
	 */
	private final float ASPECT_TOLERANCE = 0.05f;	//許容割合
	
	//------------------------------------------------------------------
	//	コンストラクタ
	//------------------------------------------------------------------
	public CameraView(Context context)
	{
		super(context);
		// サーフェイスライフサイクルのコールバック設定
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public CameraView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// サーフェイスライフサイクルのコールバック設定
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public CameraView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// サーフェイスライフサイクルのコールバック設定
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	//--------------------------------------------------------------
	/**	カメラ生成 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void createCamera()
	{
		if(id_cam < 0)
		{
			detectCamera();
		}
		// If id_cam is still -1 after detection, the device reported no camera, so the owner shows
		// its no-camera dialog.
		if(id_cam < 0)
		{	//カメラないじゃん
			mOwner.showDialog(TakePhotoActivity.DIALOG_ID_ERR_CAMERA);
		}
		else
		{	//カメラ取得
			try
			{
				mCamera = Camera.open(id_cam);
				mCamera.setPreviewDisplay(mHolder);
				putLogE("setPreView");
				// The display rotation is set when the camera opens, from the owner's current
				// display rotation.
				setCameraDisplayOrientation((Activity)mOwner, 0, mCamera);
			}
			catch (Exception ep)
			{
				// On any failure a partly opened camera is released and mCamera stays null, which
				// makes surfaceChanged, chageFlash and changeBackFront do nothing.
				ep.printStackTrace();
				if(mCamera != null)
				{
					mCamera.release();
				}
				mCamera = null;
			}
		}
		return;
	}
	//--------------------------------------------------------------
	/**サーフェイス生成時の呼び出しイベント
	 * 	カメラ生成
	 * @param サーフェスホルダ
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		createCamera();
	}
	
	//--------------------------------------------------------------
	/**	カメラ検出（背面カメラを優先） */
	public void detectCamera()
	{
		// Keeps the last back-facing camera it finds, and records info for every camera.
		for(int i = 0 ; i < Camera.getNumberOfCameras(); i++)
		{
			CameraInfo camInf = new CameraInfo();
			Camera.getCameraInfo(i, camInf);
			if(camInf.facing == CameraInfo.CAMERA_FACING_BACK)
			{	//背面カメラ
				id_cam = i;
			}
			camInfList.add(camInf);
		}
		// With no back camera the first camera is used. With no camera at all the list is cleared
		// and id_cam stays -1, so the next createCamera detects again.
		if((id_cam < 0) && (camInfList.size() > 0))
		{	//背面カメラが無ければ最初のカメラ
			id_cam = 0;
		}
		if(id_cam < 0)
		{	//リストクリア
			camInfList.clear();
		}
	}

	//--------------------------------------------------------------
	/**	サーフェイス破棄時の呼び出しイベント
	 * 
	 * @param サーフェスホルダ
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(mCamera != null)
		{	//カメラ有効時の開放
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	//--------------------------------------------------------------
	/**サーフェイスの変更時の呼び出しイベント
	 * 
	 * @param ホルダ
	 * @param フォーマット
	 * @param 幅
	 * @param 高さ
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{	//プレビューの動作中に変更時にプレビューサイズ最適化
		if(mCamera != null)
		{
			// The preview is stopped before parameters change; resetCameraPram starts it again.
			mCamera.stopPreview();
			resetCameraPram(width, height);
		}
	}

	//--------------------------------------------------------------
	/** 最適なプレビューサイズを検出
	 * 
	 * @param list 候補リスト
	 * @param w 幅
	 * @param h 高さ
	 * @return 最適サイズ
	 */
	private Size getBestPreviewSize(List<Size> listPreviewSize, int w, int h)
	{
		// Sizes are compared in landscape form, with the caller's size swapped so that w is the
		// longer side. The first pass keeps sizes within ASPECT_TOLERANCE of w/h and picks the
		// height nearest h; if none qualifies, the second pass picks the nearest height at any
		// ratio. Example: a 1080x1920 view becomes 1920x1080 with ratio 1.778; both 1280x720 and
		// 1920x1080 fit, and 1920x1080 wins with a height gap of 0. Returns null for a null or
		// empty list.
		if(listPreviewSize == null)
		{
			return null;
		}
		if(w < h)
		{	//カメラは横画面前提なので幅と高さは逆にすると都合が良い
			int tmp = w;
			w = h;
			h = tmp;
		}
		Size bestSize = null;
		float TargetRatio = (float)w / (float)h;	//目標比率
		float minHeightDiff = Float.MAX_VALUE;
		int optimalHeight = h;	//サイズは高さで決定
		for(Size curr : listPreviewSize)
		{
			if(ASPECT_TOLERANCE < Math.abs((float) curr.width / curr.height - TargetRatio))
			{	//割合がかけ過ぎたら当然NG
				continue;
			}
			if(Math.abs(curr.height - optimalHeight) < minHeightDiff)
			{
				bestSize = curr;
				minHeightDiff = Math.abs(curr.height - optimalHeight);
			}
		}
		if(bestSize == null)
		{	//見つからなかったのでしかたないので一番高さが近いのをとる
			minHeightDiff = Float.MAX_VALUE;
			for(Size curr : listPreviewSize)
			{
				float TargetRatio1 = (float) curr.width / curr.height;
				if(Math.abs(curr.height - optimalHeight) < minHeightDiff)
				{
					bestSize = curr;
					minHeightDiff = Math.abs(curr.height - optimalHeight);
				}
			}
		}
		return bestSize;
	}

    /**
     * 表示の回転を設定
 	 *
     * @param act owner
     * @param cameraId カメラID
     * @param camera カメラ
     */
    public static void setCameraDisplayOrientation(Activity act, int cameraId, android.hardware.Camera camera)
    {
        camera.setDisplayOrientation(getCameraDisplayOrientation(act));
    }
    
    /**
     * Rotateの角度を取得
     *
     * @param act owner
     */
    public static int getCameraDisplayOrientation(Activity act)
    {
		// Reads the info for id_cam, so detectCamera must have run and id_cam must be valid.
		Camera.CameraInfo info = camInfList.get(id_cam);
        int rotation = act.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // Back camera: the sensor angle minus the display angle, e.g. sensor 90 with the display
        // at 0 gives 90. Front camera: the sum is mirrored, e.g. sensor 270 with display 90 gives
        // (270+90)%360 = 0, then (360-0)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
            result = (info.orientation - degrees + 360) % 360;
        }
        else
        {  // フロントカメラ対応
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // 鏡になるので入れ替え
        }
        return result;
    }

    //--------------------------------------------------------------
    /** 大本のアクテビティ設定
     * 
     * @param act
     */
    public void setOwner(Activity act)
    {
    	mOwner = act;
    }
    
	//--------------------------------------------------------------
    /** コールバックセット
     * 
     * @param cb コールバック
     */
	public void setCallBack(OnMyEvent cb)
	{
		mCB = cb;
	}
	//-------------------------------------------------------------
	/**	裏カメ存在確認
	 *
	 * @return カメラが2個以上ある
	 */
	public boolean IsBackCamera()
	{
		int iCnt = Camera.getNumberOfCameras();
		boolean bRet = true;
		// True only with two or more cameras, meaning there is another camera to switch to.
		if(iCnt < 2)
		{	//1個以下は切り替え先のカメラが無い
			bRet = false;
		}
		return bRet;
	}
	//-------------------------------------------------------------
	/**	フラッシュ存在有無
	 *
	 * @return フラッシュ有
	 */
	public boolean IsFlash()
	{
		boolean bRet = (mListFlashMd != null);
		if(mListFlashMd != null)
		{
			bRet = true;
		}
		return bRet;
	}
	//-------------------------------------------------------------
	/**	フラッシュのON/OFF切り替え
	 *
	 * @return 切り替え後
	 */
	public boolean chageFlash()
	{
		boolean bRet = false;
		if((mListFlashMd != null) && (mCamera != null))
		{
			Camera.Parameters params = mCamera.getParameters();
			String sFlash = params.getFlashMode();
			// The current state is re-read from the camera rather than taken from mbFlashON. ON
			// turns to OFF if OFF is supported, and any other mode, such as auto, turns to ON if
			// ON is supported. The result is the state after the change, or false when there is no
			// flash list or no camera.
			mbFlashON = Camera.Parameters.FLASH_MODE_ON.equals(sFlash);
			//切り替え
			if(mbFlashON == true)
			{
				if(sFlash.equals(Camera.Parameters.FLASH_MODE_OFF) == false)
				{	//オフにできる
					String sMd = Camera.Parameters.FLASH_MODE_OFF;
					if(mListFlashMd.contains(sMd))
					{
						params.setFlashMode(sMd);
						mbFlashON = false;
					}
				}
			}
			else
			{	//オンにできる
				if(sFlash.equals(Camera.Parameters.FLASH_MODE_ON) == false)
				{
					String sMd = Camera.Parameters.FLASH_MODE_ON;
					if(mListFlashMd.contains(sMd))
					{
						params.setFlashMode(sMd);
						mbFlashON = true;
					}
				}
			}
			mCamera.setParameters(params);
			bRet = mbFlashON;
		}
		return bRet;
	}
	
	//-------------------------------------------------------------
	/**	Front/Backカメラの切り替え
	 */
	public void changeBackFront()
	{
		if(mCamera != null)
		{
			//ストップ
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			//カメラID切り替え
			id_cam = (id_cam + 1) % Camera.getNumberOfCameras();
			//優先表示
			createCamera();
			if(mCamera != null)
			{
				resetCameraPram(getWidth(), getHeight());
			}
		}
	}
	//-------------------------------------------------------------
	/**	カメラパラメータ再設定
	 *
	 * @param サイズ
	 */
	private void resetCameraPram(int width, int height)
	{
		putLogD("resetCameraPram");
		//サイズ最適化
		Camera.Parameters params = mCamera.getParameters();
		List<Size> listSize = params.getSupportedPreviewSizes();
	    Size bestPrevSize = getBestPreviewSize(listSize, width, height);
	    params.setPreviewSize(bestPrevSize.width, bestPrevSize.height);
		
	    listSize = params.getSupportedPictureSizes();
	    // The picture size uses the same matcher against the view size, so the stored photo keeps
	    // the preview's shape where a size allows.
	    Size bestPictureSize = getBestPreviewSize(listSize, width, height);
	    params.setPictureSize(bestPictureSize.width, bestPictureSize.height);
		    			
		//――オートフォーカス――
	    mbAutoFocus = false;
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
		{	//オートがあればそれを設定
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mbAutoFocus = true;
		}
		mListFlashMd = params.getSupportedFlashModes();
		mCamera.setParameters(params);
		if(mCB != null)
		{
			mCB.updateCameraParam();
		}
		mCamera.startPreview();
	}

	//-------------------------------------------------------------
	/**	再開時のプレビュー表示 */
	public void startMyPreview()
	{
		mCamera.startPreview();
	}

	//-------------------------------------------------------------
	/**	シャッター動作 */
	public void shutter()
	{
		// With auto focus, the picture is taken from the focus callback whatever the focus result;
		// otherwise it is taken at once, with no shutter callback.
		if(mbAutoFocus == true)
		{
			mCamera.autoFocus(mAutofocusListener);
		}
		else
		{
			mCamera.takePicture(null, null, mPictureListener);
		}
	}

	//--------------------------------------------------------------
	/**	外部ストレージを検出 */
	public static String getExternalStragePath()
	{
		// Looks for storage in this order: a fixed mount point, then the EXTERNAL_ALT_STORAGE and
		// EXTERNAL_STORAGE2 environment variables, then the primary external storage directory,
		// where an ext_sd folder inside it is preferred.
		String sRet = "/mnt/extSdCard";
		if(new File(sRet).exists() == false)
		{
			sRet = System.getenv("EXTERNAL_ALT_STORAGE");
			if(sRet == null)
			{
				sRet = System.getenv("EXTERNAL_STORAGE2");
				//内部も掘り起こす
				if(sRet == null)
				{
					sRet = System.getenv("EXTERNAL_STORAGE");
					if(sRet != null)
					{	//外部ストレージがあれば
						sRet = Environment.getExternalStorageDirectory().getPath();
					}
					File test = new File(sRet + "/ext_sd");
					if(test.exists())
					{	//内部ストレージにext_sdというフォルダがある
						sRet = test.getPath();
					}
				}
			}
		}
		return sRet;
	}

	//--------------------------------------------------------------
	//	パブリックデータ定義
	//--------------------------------------------------------------
	public interface OnMyEvent
	{
		public void savedPicture(String sPath);	//写真の保存を通知
		public void updateCameraParam();		//カメラパラメータ更新を通知
	}

	//--------------------------------------------------------------
	//	プライベートインスタンス
	//--------------------------------------------------------------
	/**	フォーカス動作リスナ */
	private Camera.AutoFocusCallback mAutofocusListener = new Camera.AutoFocusCallback()
    {
    	public void onAutoFocus(boolean success, Camera camera)
        {
        	//オートフォーカスが完了したら、takePicture()を呼び出し画像を書き込む
        	camera.takePicture(mShutterListener, null, mPictureListener);
        }
    };
    //--------------------------------------------------------------
    /**	シャッター操作リスナ
     * 
     */
    private ShutterCallback mShutterListener = new Camera.ShutterCallback()
    {
    	public void onShutter()
        {
    		
        }
    };
    //--------------------------------------------------------------
    /**	写真撮影リスナ */
    private PictureCallback mPictureListener = new Camera.PictureCallback()
    {
		public void onPictureTaken(byte[] data, Camera camera)
		{
			// The camera stops its preview after takePicture, so the preview is restarted before
			// the bytes go to the save thread.
			if(data != null)
			{
				//画像ファイルの保存はここで行う
				camera.startPreview();
				stackPicture(data);
				putLogI("onPictureTaken -- end");
			}
		}
	};
	
	
	//--------------------------------------------------------------
	/**	ファイル保存
	 * 		保存はスレッドで行う
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void stackPicture(final byte []data)
	{
		if(data != null)
		{
			Thread thread = new Thread(new Runnable()
			{
				public void run()
				{
					//ビットマップ作成
					//手持ちであまりおかしな絵にならない適当な大きさ
					int w1 = getWidth();
					int h1 = getHeight();
					int Cnt = w1 * h1;
					// The target pixel count is the view area, but never less than 960x540 =
					// 518400 pixels.
					if(Cnt <= 960 * 540)
					{
						Cnt = 960 * 540;
					}
					Bitmap bmin = makeTargetPixelImage(data, Cnt);
					//回転角度
					float degofset = 0;
					float orientation = 0f;
					// The sensor orientation is used only when id_cam is within the device camera
					// count; otherwise no rotation is applied.
					if ((id_cam >= 0) && (Camera.getNumberOfCameras() > id_cam))
					{
						Camera.CameraInfo camInf = camInfList.get(id_cam);
						orientation = (float)camInf.orientation;
					}
					
					Matrix m = new Matrix();
					putLogD(">>bmin w:"+bmin.getWidth()+" h:"+bmin.getHeight());
					int rotation = mOwner.getWindowManager().getDefaultDisplay().getRotation();
					// Every display rotation applies the same sensor-based angle, with degofset at
					// 0.
					switch(rotation)
					{
						case Surface.ROTATION_0:
				    		m.setRotate(degofset+orientation);
							break;
						case Surface.ROTATION_90:
							m.setRotate(degofset+orientation);
							break;
						default:
							m.setRotate(degofset+orientation);
							break;
					}
	    			
		    		
					// Builds the rotated copy, then frees the decoded source.
					Bitmap bmo = Bitmap.createBitmap(bmin, 0, 0, 
									bmin.getWidth(), bmin.getHeight(), m, true);
					bmin.recycle();
					
					// StampFileManager writes the JPEG with the owner as context and returns the
					// path, which is passed on as it is; the callback is posted to the UI thread
					// so listeners may touch views.
					final String path = StampFileManager.savePhotoJPEG(bmo, mOwner);
					putLogD(">>save:" + path);
					bmo.recycle();
					//UIスレッドにパスを渡しておく
					mOwner.runOnUiThread(
							new Runnable()
							{
								public void run()
								{
									if(mCB != null)
									{
										mCB.savedPicture(path);
									}
								}
							});
				}});
			thread.start();
		}//data
	}
	

    //--------------------------------------------------------------
    /** 画像サイズを検出してbmを生成回転
     * 
     * @param data 画像
     * @param ipxl ピクセル数
     */
	public static void makeRotateImage(Activity activity, byte []data, int ipxl)
	{
		Bitmap bitmapSrc = makeTargetPixelImage(data, ipxl);
		int degree = getCameraDisplayOrientation(activity);

		int destWidth;
		int destHeight;
		// Quarter turns swap the output width and height; e.g. an 800x600 source at 90 degrees
		// gives a 600x800 output.
		if (degree % 180 == 0) {
		    destWidth = bitmapSrc.getWidth();
		    destHeight = bitmapSrc.getHeight();
		}
		else {
		    destWidth = bitmapSrc.getHeight();
		    destHeight = bitmapSrc.getWidth();
		}

		Bitmap bitmapDest = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapDest);
		canvas.save();
		canvas.rotate(degree, destWidth / 2, destHeight / 2);
		// Shift that re-centres the image after rotating it about the output centre. The factor
		// ((degree-180)%180)/90 is -1 at 90, 1 at 270, and 0 at 0 or 180. Example: an 800x600
		// source at 90 gives a 600x800 output, and offset = (800-600)/2 * -1 = -100.
		int offset = (destHeight - destWidth) / 2 * (((degree - 180) % 180) / 90);
		canvas.translate(offset, -offset);
		canvas.drawBitmap(bitmapSrc, 0, 0, null);
		canvas.restore();
		bitmapSrc.recycle();
	}
    //--------------------------------------------------------------
    /** 画像サイズを検出してbmを生成
     * 
     * @param data 画像
     * @param maxPxl 最大ピクセル数
     */
	private static Bitmap makeTargetPixelImage(byte []data, int maxPxl)
	{
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		option.inSampleSize = 0;
		option.inJustDecodeBounds = true;
		// A bounds-only decode reads the full size without loading pixels.
		BitmapFactory.decodeByteArray(data, 0, data.length, option);
		int iSize;		//どーにかしてこれで増減しておく
		// The sample factor is the square root of the area ratio, plus 1, truncated. Example:
		// 4000x3000 = 12,000,000 against 518400 gives d of about 23.1 and a root of about 4.81, so
		// the factor is 5 and the result is about 800x600 = 480000 pixels.
		if(maxPxl < option.outWidth * option.outHeight)
		{	//指定数値を超える分は間引く
			double d = (option.outWidth * option.outHeight) / (double)maxPxl;
			iSize = (int)(Math.sqrt(d) + 1.0);
		}
		else
		{	//オリジナルで作っちゃう
			iSize = 1;
		}
		option.inJustDecodeBounds = false;
		option.inSampleSize = iSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option);
		return bitmap;
	}
	
	private final String mTag = "ClipPhotoView";
	final private boolean DEBUG = false;
	/**
	 * These logging methods have empty bodies, so every log call in this class does nothing.
	 */
	private void putLogI(String smsg)
	{
	}
	private void putLogD(String smsg)
	{
	}
	private void putLogE(String smsg)
	{
	}
}
