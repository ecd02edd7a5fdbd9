/*
 * Shows a photo-source menu with a camera button and an album button. The camera button opens
 * TakePhotoActivity. The album button, or a true boolean "PhotoEditData" extra at launch, opens
 * the system image picker. A picked content Uri is turned into a readable file path, and
 * CutRectPhotoActivity is then started with a PhotoEditData that carries the path, the EXIF
 * rotation and a zoom ratio. Moving forward to the camera or to the cut screen finishes this
 * screen, and the back key returns to SelectEditorActivity.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;

public class CameraMenuActivity extends GuidanceActivity
{
	//ダイアログ
	private static final int DIALOG_ID_ERR_PICT = 124784640;	//写真選択エラー
	//リクエスト
	private static final int RQCD_REQUEST_GALLERY =	0xFF00;		//ギャラリー立ち上げ
	
	/**
	 * Button images: index 0 is set as the initial image, and both entries are handed to
	 * onoffButtonImg on every touch; they are recycled in onDestroy.
	 */
	private Bitmap []			mCameraIcon		= new Bitmap[2];
	private Bitmap []			mAlbumIcon		= new Bitmap[2];

	//--------------------------------------------------------------
	/**	コンストラクタ */
	public CameraMenuActivity()
	{
		super();
		// Inherited fields are filled before onCreate runs: the layout, title and guidance string
		// resource ids, and a guidance progress value of 1.
		idLayout		= R.layout.camera_menu;
		idTitle 		= R.string.txt_menu0000_3;
		idGuidTxt 		= R.string.txt_guid0001_1;
		iGuidProgress	= 1;
	}

	//--------------------------------------------------------------
	/**	アクティビティ開始時呼び出し
	 *
	 * @param savedInstanceState	前回データ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mCameraIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130001_btn_camera);
		mCameraIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130001_btn_camera_d);
		mAlbumIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130001_btn_aibum);
		mAlbumIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_130001_btn_aibum_d);
		
		setButtons();
		//呼出側からの設定(ボタンセットの後よんだ)
		Bundle bun = getIntent().getExtras();
		if(bun != null)
		{
			// The extra is read as a boolean under the key "PhotoEditData"; a missing key gives
			// false, so the menu is simply shown.
			boolean bGal = bun.getBoolean("PhotoEditData", false);
			if(bGal == true)
			{	//直接ギャラリーへ
				startGallery();
			}
		}
	}

	//--------------------------------------------------------------
	/**	アクティビティリザルト呼び出し
	 *
	 * @param requestCode	リクエストID
	 * @param resultCode	リザルトID
	 * @param data			呼び出し側データ
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		
		if((requestCode == RQCD_REQUEST_GALLERY) && (resultCode == RESULT_OK))
		{	//ギャラリーからの写真選択
			String sWrk;
			String sWorkPath;
			sWrk = data.getDataString();
			Lgd("CameraMenu", "  ---->gallery0:" + sWrk);
			// Only a result string that starts with content: is handled; any other string, such as
			// a plain file path, is ignored and the screen stays open.
			if(sWrk.indexOf("content:") == 0)
			{	//コンテンツで渡ってきていた場合は実パスに変換
				Uri wUri = data.getData();
				Cursor cursor = getContentResolver().query(wUri, null, null, null, null );
				cursor.moveToPosition(0);
				// The second column of the first row is taken as the path;
				// startCutRectPhotoActivity checks it and falls back further if no file is there.
				sWorkPath = cursor.getString(1);
				Lgd("CameraMenu", "  ---->gallery:" + sWorkPath);
				cursor.close();
				startCutRectPhotoActivity(sWorkPath, wUri);
			}
		}
	}
		
	//--------------------------------------------------------------
	/**	アクティビティ破棄時呼び出し */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		//ボタンビットマップ
		for(int i = 0; i < mCameraIcon.length; i++)
		{
			if(mCameraIcon[i] != null)
			{
				// Entries are nulled after recycle, so the loop skips them if this runs again.
				mCameraIcon[i].recycle();
				mCameraIcon[i] = null;
			}
		}
		for(int i = 0; i < mAlbumIcon.length; i++)
		{
			if(mAlbumIcon[i] != null)
			{
				mAlbumIcon[i].recycle();
				mAlbumIcon[i] = null;
			}
		}
	}

	
	//--------------------------------------------------------------
	/**	ダイアログ生成時のイベント
	 *
	 * @param id ダイアログID
	 * @return ダイアログクラス
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		if(DIALOG_ID_ERR_PICT == id)
		{	//写真が選別できない
			dlg = Gy18xManager.createPrintErrDlg(this, R.string.msg_err_select_picture, null, false);
		}
		else
		{	//その他
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}
	
	//--------------------------------------------------------------
	/**	キーイベント発生時のイベント
	 *
	 * @param event キーイベント
	 * @return 実行結果
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean bRet = true;
		
		// Back is swallowed on press and acted on at release, so one press navigates once; all
		// other keys go to the base class.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{	//キー押下時
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{	//BACK: 反応しない
				return bRet;
			}
		}
		else if(event.getAction() == KeyEvent.ACTION_UP)
		{	//キー離す
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{	//BACK: 印刷タイプ選択へ戻る
				returnSelectEditor();
				return bRet;
			}
		}
		
		bRet = super.dispatchKeyEvent(event);
		return bRet;
	}
	
	//--------------------------------------------------------------
	//	プライベートインスタンスメソッド
	//--------------------------------------------------------------
	/**	ボタンのセット */
	@Override
	protected void initButtons()
	{
		//この画面では使わない
	}

	//--------------------------------------------------------------
	/**	ボタンのセット */
	private void setButtons()
	{
		//カメラボタン
		ImageView imageButtonC = (ImageView)findViewById(R.id.imageCameraMenu);
		if(imageButtonC != null)
		{
			imageButtonC.setOnTouchListener( new View.OnTouchListener(){
				//------------------------------------------------------
				/**	ボタン押下
				 * 
				 * @return受け入れ結果
				 */
				public boolean onTouch(View v, MotionEvent event )
				{
					boolean bRet = true;
					// onoffButtonImg decides the touch state using the icon pair: 1 starts the
					// camera, -1 returns false so the touch is not consumed, and any other value
					// consumes the touch with no action.
					int ibtn = onoffButtonImg(
										event, (ImageView)v, mCameraIcon);
					if(1 == ibtn)
					{
						startCamera();
					}
					if(-1 == ibtn)
					{
						bRet = false;
					}
					return bRet;
				}
			});
			imageButtonC.setImageBitmap(mCameraIcon[0]);
		}
		
		//アルバムボタン
		ImageView imageButtonG = (ImageView)findViewById(R.id.imageAlbumMenu);
		if(imageButtonG != null)
		{
			imageButtonG.setOnTouchListener( new View.OnTouchListener(){
				//------------------------------------------------------
				/**	ボタン押下
				 * 
				 * @return受け入れ結果
				 */
				public boolean onTouch(View v, MotionEvent event )
				{
					boolean bRet = true;
					// Uses the same return codes as the camera button, but 1 opens the picker.
					int ibtn = onoffButtonImg(
										event, (ImageView)v, mAlbumIcon);
					if(1 == ibtn)
					{
						startGallery();
					}
					if(-1 == ibtn)
					{
						bRet = false;
					}
					return bRet;
				}
			});
			imageButtonG.setImageBitmap(mAlbumIcon[0]);
		}
	}

	//--------------------------------------------------------------
	/**	ズーム比率計算処理
	 *  全画面に占める比率
	 * 
	 */
	private float calcZoomSize(String sPath)
	{
		float rt;
		// The ratio works out to the shorter display side divided by the photo's longer side,
		// because the sampled size cancels out. Example: a 1080x1920 display gives len 1080; a
		// 4000x3000 photo gives inSampleSize 4000/1080 = 3, and rt = (1080/outWidth) *
		// (outWidth/4000) = 0.27.
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		  Display display = wm.getDefaultDisplay();
		  int dw = display.getWidth();
		  int dh = display.getHeight();
		  int len;
		  if(dw > dh){len = dh;}	//短い方を最大とする
		  else {len = dw;}
		  BitmapFactory.Options opt = new BitmapFactory.Options();
		  int orgw, orgh;
		  opt.inJustDecodeBounds = true;	//サイズだけ取得
		  BitmapFactory.decodeFile(sPath, opt);
		  orgw = opt.outWidth;	//オリジナルサイズ取得
		  orgh = opt.outHeight;
		  //倍率だし
		  if(orgw > orgh){opt.inSampleSize = orgw/dw;}
		  else {opt.inSampleSize = orgh/dh;}
		  // Both decodes only read bounds, so no pixels are loaded here.
		  opt.inJustDecodeBounds = true;
		  BitmapFactory.decodeFile(sPath, opt);
		  float bzm;
		  if(orgw > orgh)
		  {
			  bzm = (float)opt.outWidth / (float)orgw;
			  rt = ((float)len / (float)opt.outWidth) * bzm;
		  }
		  else
		  {
			  bzm = (float)opt.outHeight / (float)orgh;
			  rt = ((float)len / (float)opt.outHeight) * bzm;
		  }
		return rt;
	}


	//--------------------------------------------------------------
	/**	写真切り抜き画面への切り替え */
	private void startCutRectPhotoActivity(String sPath, Uri wUri)
	{
		// The path search goes from the given path, to the MediaStore DATA column of the Uri, to a
		// substitute file from StampFileManager.substitutePhoto. Only a null substitute stops the
		// flow with the error dialog, and this screen then stays open.
		if(StampFileManager.IsExistsPath(sPath) == false)
		{	//本当にファイルが存在する？？
			ContentResolver cr = getContentResolver();
			Cursor c1 = cr.query(wUri, new String[] {MediaStore.Images.Media.DATA}
									, null, null, null);
			c1.moveToFirst();
			sPath = c1.getString(0);
			c1.close();
			if(StampFileManager.IsExistsPath(sPath) == false)
			{	//パスからはファイルが存在しない為、代用ファイル生成
				sPath = StampFileManager.substitutePhoto(this, wUri);	//パスを指定
				if(sPath == null)
				{	//パスがnullの時は続行できないのでまずい
					showDialog(DIALOG_ID_ERR_PICT);
					return;
				}
			}
		}
		//切り抜きアクティビティ(CutRectPhotoActivityへの切り替え
		Intent in = new Intent(getApplicationContext(), CutRectPhotoActivity.class);
		if(in != null)
		{
			//サイズと方向を設定したPhotoEditData
			PhotoEditData dat = new PhotoEditData(true);
			//Exifの回転情報取得
			int iexrot = 0;
			try
			{
				 ExifInterface exif = new ExifInterface(sPath);
				 iexrot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
				 Lgi(getLocalClassName(), "exif rot:"+iexrot);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// EXIF rotations map to quarter turns: 90 to 1, 180 to 2, 270 to 3; normal, flipped or
			// undefined values set nothing.
			switch(iexrot)
			{
				case ExifInterface.ORIENTATION_ROTATE_180:
					dat.setOrientation((byte)2);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					dat.setOrientation((byte)1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					dat.setOrientation((byte)3);
					break;
			}
			//縮小比率計算
			dat.setZoom(calcZoomSize(sPath));
			dat.setFilePath(sPath);	//写真データ設定
			in.putExtra("PhotoEditData", dat);
			startActivity(in);
		}
		// Finishing here keeps this menu out of the back stack once the cut screen is shown.
		finish();
	}

	//--------------------------------------------------------------
	/** 印刷タイプ選択への切り替え */
	private void returnSelectEditor()
	{
		Intent in = new Intent(getApplicationContext(), SelectEditorActivity.class);
		// アニメーションなしで切り替え
		in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(in);
		// Finishing after the start means the editor selection does not return to this menu.
		finish();
	}
	
	//--------------------------------------------------------------
	/** カメラ画面への切り替え */
	private void startCamera()
	{
		Intent in = new Intent(getApplicationContext(), TakePhotoActivity.class);
		startActivity(in);
		finish();
	}
	//--------------------------------------------------------------
	/** ギャラリー画面への切り替え */
	private void startGallery()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		// The activity is not finished here, so it receives the picker result in onActivityResult.
		startActivityForResult(intent, RQCD_REQUEST_GALLERY);
	}
}
