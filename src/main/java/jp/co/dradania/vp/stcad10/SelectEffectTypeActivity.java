/*
 * Shows a screen for picking one of fifteen photo effects: a preview of the photo fitted to the
 * chosen media size, with pixels outside a mask painted white, above a three-column table of
 * effect thumbnails under effect names. Edit data comes either as a serialized PhotoEditData
 * extra, and then the screen is built at once, or as an external image path plus size index. In
 * the external case a background thread first writes the mask and rect temporary files that
 * createSelectPhoto reads back, then builds the screen on the UI thread. Pressing a thumbnail
 * darkens it, and releasing it stores its view tag as the effect type and opens
 * EffectPhotoActivity. Back goes to RetouchPhotoActivity, or ends the edit when there is no edit
 * data or the data says it came from outside.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

//***************************************************************************************
//Function        : エフェクトタイプの選択画面
//*****************************************************************************
public class SelectEffectTypeActivity extends GuidanceActivity {
	
	private PhotoEditData mPhotoDat = null;	//写真編集情報
	/**
	 * Filled by the addMediaImage calls in createView. createTableLayout and the touch handler
	 * read it by index 0 to 14, so the order of those calls fixes which picture each tag shows.
	 */
	private List<Bitmap> mBmpArry = new ArrayList<Bitmap>();	//画像サムネイルのリスト（１５枚)
	/**
	 * Set in createBaseBmp to one third of the display width, rounded up. Every frame bitmap is
	 * this size square.
	 */
	private int mimg_w = 0; //画像サムネイルのサイズ（画像枠）
	private Bitmap mSelPhoto = null;	//選択されている写真のビットマップ
	/**
	 * Entries 0 to 2 are built once and never change. Entry 3 is scratch space that is overwritten
	 * on every press, for whichever thumbnail is being touched.
	 */
	private Bitmap[] mBmpBase = new Bitmap[4];	//サムネイルの枠の背景 [0]上・右の枠 [1]上・右の枠 [2]上の枠 [3]選択中表示用
	/**
	 * コンストラクタ
	 */
	public SelectEffectTypeActivity(){
		// The constructor runs before any lifecycle method, so these inherited values are already
		// set when onCreate reaches the superclass.
		idLayout = R.layout.select_media;
		idTitle = R.string.txt_photo0005;
		idGuidTxt = R.string.txt_guid0001_5;
		iGuidProgress = 4;
	}
	/**
	 * ヘッダのボタンとサイズ選択ボタンの表示を設定する
	 * @see jp.co.dradania.vp.stcad10.GuidanceActivity#initButtons()
	 */
	protected void initButtons(){
		// The right header image is removed from the layout. The left one is only made invisible,
		// so it still takes up its space.
		ImageView imgObj = (ImageView)findViewById(R.id.hd_right_img);	//枠右ボタン
		if(imgObj != null){
			imgObj.setVisibility(View.GONE);
		}
		imgObj = (ImageView)findViewById(R.id.hd_left_img);	//枠左ボタン
		if(imgObj != null){
			imgObj.setVisibility(View.INVISIBLE);
		}
		
		//サイズ選択ボタンを非表示にする
		if(imgObj != null){
			// This runs only when the left header image was found.
			RelativeLayout btns = (RelativeLayout)findViewById(R.id.rel_lay_size_select);
			btns.setVisibility(View.GONE);
		}
	}
	/**
	 * インテントから編集情報を受け取り、	エフェクトの種類を選択する画面を表示
	 * @param savedInstanceState 無し
	 * @return　無し
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A false result covers two cases. With no extras at all, nothing is built. In the
		// external case, procCalledExternal has started a thread that calls createView itself
		// later.
		if(recieveRetouchPhotoInfo()){
			createView();
		}//When external started, the processing is after initialization is finished
		
	}
	/**
	 * ポップアップダイアログを作成する
	 * @param id 作成するダイアログのID
	 * @return 作成したダイアログ
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dlg = null;
		// Only the error dialog for the multi-instance check is built here. Every other ID goes to
		// the superclass.
		if(R.string.msg_err_using_pomrie == id){
			dlg = Gy18xManager.createIconErrDlg(this, R.string.msg_err_using_pomrie, null,
					true);
		}else{
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	/**
	 * 終了時の処理
	 * @return 無し
	 */
	protected void onDestroy(){
		super.onDestroy();
		// The bitmaps are recycled after super.onDestroy. The fields are set to null or cleared so
		// that they are not used again.
		if(mSelPhoto != null){
			mSelPhoto.recycle();
			mSelPhoto = null;
		}
		for (int ix = 0; (ix < mBmpBase.length); ix ++){
			if(mBmpBase[ix] != null){
				mBmpBase[ix].recycle();
				mBmpBase[ix] = null;
			}
		}
		// The list has no null entries, because addMediaImage always adds the bitmap it created.
		for (int ix = 0; ix < mBmpArry.size(); ix ++){
			Bitmap tmp = mBmpArry.get(ix);
			tmp.recycle();
		}
		mBmpArry.clear();
		System.gc();
	}
	//***************************************************************************************
	//Function		: Key event handler
	//Parameter		: none
	//Return value	: 
	//*****************************************************************************
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean rst = true;
		// Back is swallowed on press so that its action runs once, on release.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				//戻るキーは離した時に処理する
				return rst;
			}
		} else if(android.view.KeyEvent.ACTION_UP == event.getAction()){
		 	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				// When there is no edit data, control falls to the else branch and the activity
				// simply finishes.
				if(mPhotoDat != null && mPhotoDat.IsFromExternal() == false){
					// No action because returnRetouch() inside calls finish()
					returnRetouch();
				} else {
					//外部アプリから起動されたので、加工を戻る場合は編集の終了とする
					finish();
				}
				return rst;
		 	}
		}
		// Every key other than Back goes through normal dispatch.
		rst = super.dispatchKeyEvent(event);
		return rst;
	}
	/**
	 * 写真サムネイルのレイアウトを作成して表示する
	 * @return 無し
	 */
	private void createView(){
		// The order matters. createBaseBmp sets mimg_w and the frame bitmaps that addMediaImage
		// copies, and createTableLayout reads mBmpArry by indexes 0 to 14.
		createBaseBmp();
		createSelectPhoto();
		// The frame index cycles 0, 1, 2 for the three columns. The first two columns get top and
		// right lines, which separate the columns, and the last column gets only a top line.
		addMediaImage(R.drawable.a_130701_btn_effect01, 0);//1 add
		addMediaImage(R.drawable.a_130701_btn_effect02, 1);//2 add
		addMediaImage(R.drawable.a_130701_btn_effect03, 2);//3 add
		addMediaImage(R.drawable.a_130701_btn_effect04, 0);//4 add
		addMediaImage(R.drawable.a_130701_btn_effect05, 1);//5 add
		addMediaImage(R.drawable.a_130701_btn_effect06, 2);//6 add
		addMediaImage(R.drawable.a_130701_btn_effect07, 0);//7 add
		addMediaImage(R.drawable.a_130701_btn_effect08, 1);//8 add
		addMediaImage(R.drawable.a_130701_btn_effect09, 2);//9 add
		addMediaImage(R.drawable.a_130701_btn_effect10, 0);//10 add
		addMediaImage(R.drawable.a_130701_btn_effect11, 1);//11 add
		addMediaImage(R.drawable.a_130701_btn_effect12, 2);//12 add
		addMediaImage(R.drawable.a_130701_btn_effect13, 0);//13 add
		addMediaImage(R.drawable.a_130701_btn_effect14, 1);//14 add
		addMediaImage(R.drawable.a_130701_btn_effect15, 2);//15 add
		createTableLayout();
	}
	/**
	 * 拡張アプリケーションから起動されたことを想定した処理
	 * @param ex 起動時の拡張アプリケーションからのデータ
	 * @return 無し
	 */
	private void procCalledExternal(final Bundle ex){
		// If another instance is already running, only the error dialog is shown. No files are
		// written and no view is built.
		if(StampMainActivity.IsRunningMulti(this, null, null)){
			showDialog(R.string.msg_err_using_pomrie);
		}else{
			RelativeLayout msg = (RelativeLayout)findViewById(R.id.include2);
			msg.setVisibility(View.VISIBLE);
			
			Lgd("SelectEffectTypeActivity", "rev null proc> ClipResult:"+mPhotoDat);
			//ファイルパスとタイプを取り出して、一時保存ファイルを作成する。
			final String pth = ex.getString("Collon_Image");
			final int ityp = ex.getInt("Collon_Stamp");
			// The size index must be valid for both media tables, which are read with it below.
			// For example, a table length of 5 allows only values 0 to 4; anything else, or a
			// missing path, finishes the activity.
			if(pth == null || ityp < 0
					|| ityp >= SelectMediaSizeActivity.MEDIA_WID_E.length
					|| ityp >= SelectMediaSizeActivity.MEDIA_HEI_E.length){
				finish();
				return;
			}
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// The default of -2 stands for a missing key. Any negative value is treated as the
			// first run of this version.
			final int ivc = sp.getInt("PomrieVNo", -2);
			// Loading the image and writing the files run off the UI thread. Only the toasts,
			// finish and createView are posted back to it.
			new Thread(new Runnable(){
				@Override
				public void run() {
					//サイズ設定と一時保存ファイルを作り、次の編集画面にデータを作って遷移する
					PackageInfo pkg = null;
					try {
						pkg = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if(pkg != null){
						// The environment is set up and then versionCode is stored. Later launches
						// read the stored value and skip this step, as long as versionCode is not
						// negative.
						if(ivc < 0){
							//本バージョンの初回起動なので環境構築を行う
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(SelectEffectTypeActivity.this, "環境構築開始", Toast.LENGTH_LONG).show();
								}
							});
							StampMainActivity.initEnviroment(SelectEffectTypeActivity.this);
							SharedPreferences.Editor edits = sp.edit();
							edits.putInt("PomrieVNo", pkg.versionCode);
							edits.commit();
						}
						int bmw = SelectMediaSizeActivity.MEDIA_WID_E[ityp];	//画像の幅
						int bmh = SelectMediaSizeActivity.MEDIA_HEI_E[ityp];	//画像の高さ
						// The canvas is filled with opaque white and saved as the mask before the
						// photo is drawn. The same bitmap, with the photo drawn on it, is then
						// saved as the rect file.
						Bitmap bmex = Bitmap.createBitmap(bmw, bmh, Bitmap.Config.ARGB_8888);
						Canvas can = new Canvas(bmex);
						can.drawARGB(255, 255, 255, 255);
						
						StampFileManager.saveMaskPhotoTemporary(bmex, SelectEffectTypeActivity.this);
						
						Bitmap inp = BitmapFactory.decodeFile(pth);
						if(inp == null || inp.getWidth() <= 0 || inp.getHeight() <= 0){
							if(inp != null){
								inp.recycle();
							}
							bmex.recycle();
							SelectEffectTypeActivity.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									finish();
								}
							});
							return;
						}
						RectF dst = new RectF();
						// For a portrait clip the image is scaled to the clip width and centred
						// vertically. For example, a 400x600 clip and an 800x600 image give sc
						// 0.5, inh 300, and a top and bottom of 150 and 450.
						if(bmw < bmh){
							//クリップサイズが縦長なので位置を縦方向に調整し幅をクリップサイズに合わせる
							float sc = (float)bmw / (float)inp.getWidth();
							float inh = sc * inp.getHeight();
							dst.left = 0;
							dst.top = ((float)bmh-inh) / 2;
							dst.right = (float)bmw;
							dst.bottom = dst.top + inh;
						} else {
							//クリップサイズが横長なので位置を横方向に調整し高さをクリップサイズに合わせる
							float sc = (float)bmh / (float)inp.getHeight();
							float inw = sc * inp.getWidth();
							dst.top = 0;
							dst.bottom = (float)bmh;
							dst.left = ((float)bmw-inw) / 2;
							dst.right = dst.left + inw;
						}
						// Any part of dst that falls outside the clip is cut off by the canvas
						// bounds.
						can.drawBitmap(inp, null, dst, null);
						inp.recycle();

						StampFileManager.saveRectPhotoTemporary(bmex, SelectEffectTypeActivity.this);

						bmex.recycle();
						
						//編集情報を作成する
						mPhotoDat = new PhotoEditData(pth, ityp);
						//レイアウトを作成して表示する
						SelectEffectTypeActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								createView();
		
								// This hides the message that was made visible before the thread
								// started.
								RelativeLayout msg = (RelativeLayout)findViewById(R.id.include2);
								msg.setVisibility(View.INVISIBLE);
							}
						});
					}
				}
			}).start();
		}
	}
	/**
	 * 写真加工画面に遷移する
	 * @return 無し
	 */
	private void returnRetouch(){
		// The current edit data is passed back unchanged. The activity then finishes so that it
		// does not stay in the back stack.
		Intent in = new Intent(getApplicationContext(), RetouchPhotoActivity.class);
		in.putExtra("PhotoEditData", mPhotoDat);
		in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(in);
		finish();
	}
	/**
	 * 写真枠のビットマップを作成する
	 * @return 無し
	 */
	private void createBaseBmp(){
		//サムネイル枠の背景を作成する。表示枠の幅をもとに上下左右の枠がそれぞれ同じ太さにする
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        int w = d.getWidth();
        // The value is the ceiling of the width divided by 3. For example, 1080 gives 360 and 1081
        // gives 361, so three frames always cover the full width.
        mimg_w = (w % 3) != 0 ? w / 3 + 1 : w / 3;
        
        //共通の線引き情報を作成
        Paint pn = new Paint();
		pn.setStyle(Paint.Style.STROKE);
		pn.setStrokeJoin(Paint.Join.MITER);
		pn.setStrokeCap(Paint.Cap.SQUARE);
		pn.setColor(Color.argb(0xff, 0x0, 0x0, 0x0));
		// Each 2-pixel stroke is centred on the bitmap edge, so half of it falls outside. The
		// visible line is one pixel wide, along row 0 and along column mimg_w-1.
		pn.setStrokeWidth(2);
		
		
		//上、右枠付を作成
		mBmpBase[0] = Bitmap.createBitmap(mimg_w, mimg_w, Bitmap.Config.RGB_565);
		Canvas cnvs = new Canvas(mBmpBase[0]);
		cnvs.drawColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		//上の線
		cnvs.drawLine(0, 0, mimg_w, 0, pn);
		//右の線
		cnvs.drawLine(mimg_w, 0, mimg_w, mimg_w, pn);
		//上、右枠付を作成
		mBmpBase[1] = Bitmap.createBitmap(mimg_w, mimg_w, Bitmap.Config.RGB_565);
		cnvs.setBitmap(mBmpBase[1]);
		cnvs.drawColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		//上の線
		cnvs.drawLine(0, 0, mimg_w, 0, pn);
		//右の線
		cnvs.drawLine(mimg_w, 0, mimg_w, mimg_w, pn);
		//上枠付を作成
		mBmpBase[2] = Bitmap.createBitmap(mimg_w, mimg_w, Bitmap.Config.RGB_565);
		cnvs.setBitmap(mBmpBase[2]);
		cnvs.drawColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		//上の線
		cnvs.drawLine(0, 0, mimg_w, 0, pn);

		//選択中表示用を作成
		mBmpBase[3] = Bitmap.createBitmap(mimg_w, mimg_w, Bitmap.Config.RGB_565);
	}
	/**
	 * 選択されている写真の表示を作成する
	 * @return 無し
	 */
	private void createSelectPhoto(){
		//一時ファイルの写真を読み込み、マスク外の部分は白扱い
		int ityp = mPhotoDat.getSizetype();
		int iw = SelectMediaSizeActivity.MEDIA_WID_E[ityp];
		int ih = SelectMediaSizeActivity.MEDIA_HEI_E[ityp];
		mSelPhoto = Bitmap.createBitmap(iw, ih, Bitmap.Config.RGB_565);
		if(mSelPhoto != null){
			Canvas can = new Canvas(mSelPhoto);
			//一時ファイルからビットマップを生成する
			Bitmap bm = StampFileManager.loadRectPhotoTemporary(this);
			if(bm != null){
				// The rect photo is drawn unscaled at the origin, so it is expected to already be
				// iw by ih.
				can.drawBitmap(bm, 0, 0, null);
				bm.recycle();
				
				//合成用のビットマップを読み込む
				bm = StampFileManager.loadMaskPhotoTemporary(this);
				if(bm != null){
					// The arrays hold one int per pixel; a 400x600 size needs 240000 each.
					// getPixels requires the mask bitmap to be at least iw by ih.
					int [] armsk = new int[iw * ih];
					int [] bmdat = new int[iw * ih];
					bm.getPixels(armsk, 0, iw, 0, 0, iw, ih);
					bm.recycle();
					mSelPhoto.getPixels(bmdat, 0, iw, 0, 0, iw, ih);
					
					//写真位置外を白く
					for(int ipa = 0;ipa < armsk.length;ipa ++){
						// A mask pixel value of 0 turns the photo pixel opaque white. Any other
						// value keeps the photo pixel.
						bmdat[ipa] = armsk[ipa] != 0 ?  bmdat[ipa] : 0xffffffff;
					}
					mSelPhoto.setPixels(bmdat, 0, iw, 0, 0, iw, ih);
				
				}
				
				//選択中の写真を表示する
	        	ImageView iv = (ImageView)findViewById(R.id.imageSelEffect);
	        	iv.setImageBitmap(mSelPhoto);
			}
		}
	}
	/**
	 * 写真サムネイルビットマップを作成する
	 * @param id ビットマップリソースのID
	 * @param pos サムネイル枠の背景のインデックス(mBmpBase)
	 * @return 無し
	 */
	private void addMediaImage(int id, int pos){
		Bitmap bmp = Bitmap.createBitmap(mBmpBase[pos]);
		Canvas canvas = new Canvas(bmp);
		Bitmap inp = BitmapFactory.decodeResource(getResources(), id);
		// The thumbnail is drawn 2 pixels inside each edge; for mimg_w 360 the rectangle runs from
		// 2 to 358. This keeps the frame lines from the base bitmap visible around the picture.
		Rect irct = new Rect(2, 2, mimg_w - 2, mimg_w - 2);
		canvas.drawBitmap(inp, null, irct, null);
		mBmpArry.add(bmp);
		inp.recycle();
	}
	/**
	 * インテントから編集情報を受け取る
	 * @return 編集情報を受け取れた場合true
	 */
	private boolean recieveRetouchPhotoInfo(){
		Bundle ex = this.getIntent().getExtras();
		boolean rc = false;
		//拡張アプリケーションから呼び出されているかどうかを判定する
		if(ex != null){
			// A bundle without PhotoEditData is taken to mean a launch from an external app, and
			// is handed to procCalledExternal.
			mPhotoDat = (PhotoEditData)ex.getSerializable("PhotoEditData");
			if(mPhotoDat == null){
				rc = false;
				procCalledExternal(ex);
			}else{
				//自分で呼び出されたので、初期処理を実行する
				rc = true;
				Lgd("SelectEffectTypeActivity", "recieveRetouchPhotoInfo: end:" + mPhotoDat);
			}
		}else{
			rc = false;
		}
		return rc;
	}
	/**
	 * 編集画像サンプルのレイアウトを作成する
	 * @return 無し
	 */
	private void createTableLayout(){
		// The layout is one row of three names and two rows of three images. After that come three
		// pairs of rows, each a single name row followed by three images. Tags go up in steps of
		// 0x10 from 0x10 to 0xf0, matching list indexes 0 to 14.
		TableLayout mdtbl = (TableLayout)findViewById(R.id.tbl_lay_media);
		TableRow tblRow = new TableRow(this);
		
		TextView tv = new TextView(this);	//エフェクト名表示TextView
		tv.setText(R.string.txt_effect_01);
		tv.setTextColor(0xffffffff);
		tblRow.addView(tv);
		TextView tv2 = new TextView(this);	//エフェクト名表示TextView
		tv2.setText(R.string.txt_effect_02);
		tv2.setTextColor(0xffffffff);
		tblRow.addView(tv2);
		TextView tv3 = new TextView(this);	//エフェクト名表示TextView
		tv3.setText(R.string.txt_effect_03);
		tv3.setTextColor(0xffffffff);
		tblRow.addView(tv3);
		mdtbl.addView(tblRow);
		
		tblRow = new TableRow(this);
		ImageView img = new ImageView(this);
		img.setImageBitmap(mBmpArry.get(0));
		img.setTag(0x10);
		img.setOnTouchListener(mOnTouch);
		tblRow.addView(img);
		ImageView img2 = new ImageView(this);
		img2.setImageBitmap(mBmpArry.get(1));
		img2.setTag(0x20);
		img2.setOnTouchListener(mOnTouch);
		tblRow.addView(img2);
		ImageView img3 = new ImageView(this);
		img3.setImageBitmap(mBmpArry.get(2));
		img3.setTag(0x30);
		img3.setOnTouchListener(mOnTouch);
		tblRow.addView(img3);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		tv = new TextView(this);	//エフェクト名表示TextView
		tv.setText(R.string.txt_effect_04);
		tv.setTextColor(0xffffffff);
		tblRow.addView(tv);
		tv2 = new TextView(this);	//エフェクト名表示TextView
		tv2.setText(R.string.txt_effect_05);
		tv2.setTextColor(0xffffffff);
		tblRow.addView(tv2);
		tv3 = new TextView(this);	//エフェクト名表示TextView
		tv3.setText(R.string.txt_effect_06);
		tv3.setTextColor(0xffffffff);
		tblRow.addView(tv3);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		img = new ImageView(this);
		img.setImageBitmap(mBmpArry.get(3));
		img.setTag(0x40);
		img.setOnTouchListener(mOnTouch);
		tblRow.addView(img);
		img2 = new ImageView(this);
		img2.setImageBitmap(mBmpArry.get(4));
		img2.setTag(0x50);
		img2.setOnTouchListener(mOnTouch);
		tblRow.addView(img2);
		img3 = new ImageView(this);
		img3.setImageBitmap(mBmpArry.get(5));
		img3.setTag(0x60);
		img3.setOnTouchListener(mOnTouch);
		tblRow.addView(img3);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		tv = new TextView(this);	//エフェクト名表示TextView
		tv.setText(R.string.txt_effect_07);
		tv.setTextColor(0xffffffff);
		tblRow.addView(tv);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		img = new ImageView(this);
		img.setImageBitmap(mBmpArry.get(6));
		img.setTag(0x70);
		img.setOnTouchListener(mOnTouch);
		tblRow.addView(img);
		img2 = new ImageView(this);
		img2.setImageBitmap(mBmpArry.get(7));
		img2.setTag(0x80);
		img2.setOnTouchListener(mOnTouch);
		tblRow.addView(img2);
		img3 = new ImageView(this);
		img3.setImageBitmap(mBmpArry.get(8));
		img3.setTag(0x90);
		img3.setOnTouchListener(mOnTouch);
		tblRow.addView(img3);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		tv = new TextView(this);	//エフェクト名表示TextView
		tv.setText(R.string.txt_effect_08);
		tv.setTextColor(0xffffffff);
		tblRow.addView(tv);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		img = new ImageView(this);
		img.setImageBitmap(mBmpArry.get(9));
		img.setTag(0xa0);
		img.setOnTouchListener(mOnTouch);
		tblRow.addView(img);
		img2 = new ImageView(this);
		img2.setImageBitmap(mBmpArry.get(10));
		img2.setTag(0xb0);
		img2.setOnTouchListener(mOnTouch);
		tblRow.addView(img2);
		img3 = new ImageView(this);
		img3.setImageBitmap(mBmpArry.get(11));
		img3.setTag(0xc0);
		img3.setOnTouchListener(mOnTouch);
		tblRow.addView(img3);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		tv = new TextView(this);	//エフェクト名表示TextView
		tv.setText(R.string.txt_effect_09);
		tv.setTextColor(0xffffffff);
		tblRow.addView(tv);
		mdtbl.addView(tblRow);

		tblRow = new TableRow(this);
		img = new ImageView(this);
		img.setImageBitmap(mBmpArry.get(12));
		img.setTag(0xd0);
		img.setOnTouchListener(mOnTouch);
		tblRow.addView(img);
		img2 = new ImageView(this);
		img2.setImageBitmap(mBmpArry.get(13));
		img2.setTag(0xe0);
		img2.setOnTouchListener(mOnTouch);
		tblRow.addView(img2);
		img3 = new ImageView(this);
		img3.setImageBitmap(mBmpArry.get(14));
		img3.setTag(0xf0);
		img3.setOnTouchListener(mOnTouch);
		tblRow.addView(img3);
		mdtbl.addView(tblRow);
	}
	/**
	 * サムネイルのタッチリスナー
	 */
	private final View.OnTouchListener mOnTouch = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int rt = onoffImageProc(event.getAction(), (ImageView)v);
			if(1 == rt){
				startEffectPhoto(v);
			}
			// The result is true only for press and release on a known tag. Cancel, move and
			// unknown tags return false.
			return (-1 != rt);
		}
		/**
		 * ボタンのイベント処理を実行する
		 * @param act 処理対象のアクション (ACTION_DOWN, ACTION_UP, ACTION_CANCEL)
		 * @param v 押されたビューのオブジェクト
		 * @return 処理の結果	0:ACTION_DOWN:選択中の表示にした
		 * 					1:ACTION_UP:選択された
		 * 					-1:処理しなかった
		 */
		private int onoffImageProc(int act, ImageView v){
			int ix = 0;
			// Each tag maps to tag/0x10 minus 1; for example, 0x70 maps to index 6. Any other tag
			// returns -1 without changing the image.
			switch((Integer)v.getTag()){
			case 0x10:	//表示の図柄に対応
				ix = 0;
				break;
			case 0x20:	//表示の図柄に対応
				ix = 1;
				break;
			case 0x30:	//表示の図柄に対応
				ix = 2;
				break;
			case 0x40:	//表示の図柄に対応
				ix = 3;
				break;
			case 0x50:	//表示の図柄に対応
				ix = 4;
				break;
			case 0x60:	//表示の図柄に対応
				ix = 5;
				break;
			case 0x70:	//表示の図柄に対応
				ix = 6;
				break;
			case 0x80:	//表示の図柄に対応
				ix = 7;
				break;
			case 0x90:	//表示の図柄に対応
				ix = 8;
				break;
			case 0xa0:	//表示の図柄に対応
				ix = 9;
				break;
			case 0xb0:	//表示の図柄に対応
				ix = 10;
				break;
			case 0xc0:	//表示の図柄に対応
				ix = 11;
				break;
			case 0xd0:	//表示の図柄に対応
				ix = 12;
				break;
			case 0xe0:	//表示の図柄に対応
				ix = 13;
				break;
			case 0xf0:	//表示の図柄に対応
				ix = 14;
				break;
			default:
				return -1;
			}
			int i = -1;
			if(MotionEvent.ACTION_DOWN == act){
				//選択中を背景色を変えて枠表示する
				Canvas cnvs = new Canvas(mBmpBase[3]);
				cnvs.drawBitmap(mBmpArry.get(ix), 
						0, 0, 
						null);
				// A black fill with alpha 0x40 darkens the copy by about a quarter. This marks the
				// pressed thumbnail.
				cnvs.drawColor(0x40000000);
				v.setImageBitmap(mBmpBase[3]);
				i = 0;
			}else if(MotionEvent.ACTION_CANCEL == act){
				//背景色をもとに戻す
				v.setImageBitmap(mBmpArry.get(ix));
			}else if(MotionEvent.ACTION_UP == act){
				//背景色をもとに戻す
				v.setImageBitmap(mBmpArry.get(ix));
				// Only release reports a selection. Cancel restores the image but leaves the
				// result at -1.
				i = 1;
			}
			return i;
		}
	};
	/**
	 * 次の処理でエフェクト処理を行う画像処理画面に移る
	 * @param v:選択されたボタンのビューオブジェクト
	 * @return 無し
	 */
	private void startEffectPhoto(View v){
		// The view is disabled on the first selection, so a second release on it cannot start
		// another activity.
		if(v.isEnabled()){
			//再入禁止
			v.setEnabled(false);
			
			// The tag value, not the list index, is stored as the effect type. For example, the
			// third thumbnail stores 0x30.
			mPhotoDat.setEffectType(((Integer)v.getTag()).intValue());
			//選択されたら次の画面へ遷移
			Intent in = new Intent(getApplicationContext(), EffectPhotoActivity.class);
			in.putExtra("PhotoEditData", mPhotoDat);
			startActivity(in);
			// The activity finishes after starting the next screen, so Back from the effect screen
			// does not return here.
			this.finish();
		}
	}
}
