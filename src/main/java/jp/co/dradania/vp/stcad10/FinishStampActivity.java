/*
 * Shows the finished stamp as a black-and-white preview with its media size, and lets the user
 * print it on a network printer or return home. onCreate builds the print bitmap from the
 * StampItemData that initHeaderView reads from the intent, either from a single image file or from
 * XML items drawn onto a canvas, and puts it in a zoom view. The print button runs a chain of
 * steps: an optional T-shirt orientation dialog, a Wi-Fi check, a printer search task, a device
 * list, a print confirmation, and then saving the image and starting PrintStampActivity. The
 * dialog callbacks share mClothPrint and mSelPrinter, and every bitmap held in fields is recycled
 * in onDestroy.
 */
package jp.co.dradania.vp.stcad10;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dradania.vp.gy18xlib.PrinterSearchTask;
import jp.co.dradania.vp.gy18xlib.ServerInfo;

/**
 * 完了画面
 */
public class FinishStampActivity extends GuidanceActivity
{
	// 呼び出し元から渡されるデータ
	public final static String DATKEY_CONTENT = "ViewContents";

	// ダイアログ 
	private static final int DIALOG_ID_CLOTH_CONFIRM = 0x01799999;
	/**
	 * The ID values differ from R.string.msg_search_error, which onCreateDialog also accepts as a
	 * dialog ID.
	 */
	private static final int DIALOG_ID_FINDWAIT = 0x01801000;
	private static final int DIALOG_ID_PRINT_CONFIRM = 0x01801001;
	private static final int DIALOG_ID_TO_HOME = 0x01802000;

	// フィールド 
	private Bitmap mbmPrint = null;
	/**
	 * Filled by setButtonEvent, which shows element 0 first; both arrays are recycled in
	 * onDestroy.
	 */
	private Bitmap[] mPrintIcon = new Bitmap[2];	// 印刷ONOFFボタンアイコン[押下時, 押下解除時]
	private Bitmap[] mHomeIcon  = new Bitmap[2];	// 戻るONOFFボタンアイコン[押下時, 押下解除時]
	/**
	 * Media-size label decoded by setSizeText for the size types 0 to 10.
	 */
	private Bitmap mbmSize = null;

	// 画面へ渡す、表示データ
	private StampItemData 	mContent = null;
	/**
	 * Replaced with a new task on each search, including a re-search from the device list.
	 */
	private PrinterSearchTask mSearchTask = null;	// プリンター検索タスク
	/**
	 * Cleared when a search starts and set when a device is tapped in the list; the print-confirm
	 * OK handler passes it to PrintStampActivity.
	 */
	private ServerInfo mSelPrinter = null;			// 選択されたプリンタ
	/**
	 * Set only by the cloth dialog, and read by savePrintImage to decide whether to mirror the
	 * image.
	 */
	private boolean mClothPrint = false;	// Tシャツ印刷
	

	/** Wi-Fi接続ダイアログコールバック */
	private final Gy18xManager.OnMyDialog mCBWiFiDlg = new Gy18xManager.OnMyDialog() {
		public void procOK() {
			// Opens the system Wi-Fi settings with request code 2.
			startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 2);
		}
		public void procCANCEL() {}
		public void procBack() {}
	};
	
	/** 印刷開始ダイアログコールバック */
	private final Gy18xManager.OnMyDialog mCBStartPRT = new Gy18xManager.OnMyDialog() {
		public void procOK()
		{
			Intent intent = new Intent(getApplicationContext(), PrintStampActivity.class);
			// The print file is saved before the activity starts, so it already exists when the
			// print screen opens.
			if ( intent != null ) {
				// 印刷保存ファイル作成 (Tシャツなら左右逆)
				savePrintImage();
				
				// 選択デバイスを渡し画面起動
				intent.putExtra("Printer", mSelPrinter);
				startActivity(intent);
			}
		}
		public void procCANCEL() {}
		public void procBack() {}
	};
	

	/** 服コールバック */
	private final Gy18xManager.OnMyDialog mCBcloth = new Gy18xManager.OnMyDialog() {
		// OK keeps the normal orientation and cancel selects the mirrored cloth print; both go on
		// to the printer search.
		public void procOK() {
			mClothPrint = false;
			startSearchPrint();
		}
		public void procCANCEL() {
			mClothPrint = true;
			startSearchPrint();
		}
		public void procBack() {}
	};
	
	/** ホームへ戻る確認コールバック */
	private final Gy18xManager.OnMyDialog mCBhome = new Gy18xManager.OnMyDialog() {
		public void procOK() {
			finish();
		}
		public void procCANCEL() {}
		public void procBack() {}
	};
	
	
	/** プリンタ検出用イベントリスナ */
	private PrinterSearchTask.Callback mOnSearchEvent = new PrinterSearchTask.Callback() {
		public void onScanStart() {}
		
		// Runs after the wait dialog was shown in startSearchPrint, so it is dismissed first; an
		// empty list shows the search-error dialog, whose ID is a string resource.
		public void onScanFinished(ServerInfo[] serverList)
		{
			// findwaitダイアログを閉じる.
			dismissDialog(DIALOG_ID_FINDWAIT);
			// サーバリストが返却された.
			if ( serverList.length < 1 ) {
				// エラー発生 
				showDialog(R.string.msg_search_error);
			}
			else {
				// 機器一覧を表示.
				showDevListView(serverList);
			}
		}
	};
	
	
	// コンストラクタ 
	public FinishStampActivity()
	{
		// Sets defaults for the base screen; progress step 4 is replaced by the content's end step
		// in initHeaderView.
		super();
		this.idLayout = R.layout.finish_stamp;
		this.idTitle = R.string.hd_title_finish;
		this.idGuidTxt = R.string.txt_guid0006;
		this.iGuidProgress = 4;
	}

	
	/**
	 * ヘッダービュー設定
	 */
	@Override
	protected void initHeaderView()
	{
		//---   渡されたStampItemDataの読み込み  ---//
		Bundle extras = getIntent().getExtras();
		// Without extras this returns before super.initHeaderView, and mContent stays null, so
		// createPrintBitmap later returns null.
		if ( extras == null ) {
			return;
		} 
		mContent = (StampItemData)extras.getSerializable(DATKEY_CONTENT);
		if ( mContent != null ) {
			iGuidProgress = mContent.getEndStep();
		}
		super.initHeaderView();
	}
	

	/** ボタン初期化 (なし) */
	@Override
	protected void initButtons() {}


	/**
	 * アクティビティ作成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//---   親の呼び出し   ---//
		super.onCreate(savedInstanceState);
		
		//---   仕上がりイメージのBitmap作成   ---//
		try {
			// Catching OutOfMemoryError lets the finally block show the failure dialog instead of
			// crashing; onCreateDialog passes that ID to the superclass.
			mbmPrint = this.createPrintBitmap();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		finally {
			Lgd("FinishStamp", "checkBmp:" + mbmPrint);
			if ( mbmPrint == null ) {
				showDialog(25226770);
			}
		}
		
		// mbmPrint can only be non-null when mContent was set, so mContent can be dereferenced
		// inside this block.
		if ( mbmPrint != null ) { 
			//---   イメージビュー作成   ---//
			AdjustScaleView zoomivfinish = new AdjustScaleView(this, mbmPrint, false);
			FrameLayout flay = (FrameLayout)findViewById(R.id.frm_lay_center);
			if ( flay != null && zoomivfinish != null ) {
				// スクロールなし
				zoomivfinish.enabledScroll(false);
				// FameLayoutに追加
				flay.addView(zoomivfinish, 0,
					new ViewGroup.LayoutParams(
		                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			
			//---   メディアサイズ（文字）+ ボタン設定   ---//
			setSizeText();
			setButtonEvent();
			
			//---   イメージビュー初期設定   ---//
			int typ = mContent.getBmpSizeType();
			Lgd("FinishStamp", "typ:" + typ);
			// typ indexes the media width and height tables, so it must be a valid size type.
			this.setZoomParam(zoomivfinish, SelectMediaSizeActivity.MEDIA_WIDTH[typ], 
					SelectMediaSizeActivity.MEDIA_HEIGHT[typ], typ);
			switch ( typ ) {
	    	// 縦長サイズはズームを0.84倍に縮小
	    	case 7:				// 15cm幅 x 30cm長
			case 8:				// 15cm幅 x 60cm長
			case 9:				// 30cm幅 x 60cm長
			case 10:			// 45cm幅 x 90cm長
				// For example, a zoom of 1.0 becomes 0.84, which leaves margin around the tall
				// media.
				float fZoom = (float)(zoomivfinish.getZoom() * 0.84f);
				zoomivfinish.setZoom(fZoom);
				break;
			}
		}
	}

	
	/**
	 * ダイアログ作成
	 * @param id リソースID
	 * @return 作成したダイアログ
	 */
	protected Dialog onCreateDialog(int id)
	{
		// Each known ID builds its own dialog; any other ID, including the bitmap-failure one,
		// goes to the superclass.
		Dialog dlg = null;
		if ( Gy18xManager.DIALOG_ID_WIFI_CONFIRM == id ) {
			dlg = Gy18xManager.createConfirmDlg(this, 
					null, R.string.msg_confirm_WiFi_APconnect, android.R.string.ok, 
					android.R.string.cancel,
					true, mCBWiFiDlg);
		} 
		else if ( DIALOG_ID_CLOTH_CONFIRM == id ) {
			dlg = Gy18xManager.createConfirmDlg(this, 
					null, R.string.msg_cloth_direction, 
					R.string.dlg_button_normal, R.string.dlg_button_cloth,
					true, mCBcloth);
		} 
		else if ( DIALOG_ID_FINDWAIT == id ) {
			// デバイス検索
			dlg = Gy18xManager.createSearchPrinterDlg(this, getString(R.string.text_search_device), R.string.msg_waiting_search);			
		}
		else if ( DIALOG_ID_PRINT_CONFIRM == id ) {
			dlg = Gy18xManager.createConfirmDlg(this, 
					null, R.string.msg_confirm_print,
					android.R.string.ok, android.R.string.cancel, 
					true, mCBStartPRT);
		}
		else if ( DIALOG_ID_TO_HOME == id ) {
			dlg = Gy18xManager.createConfirmDlg(this, 
					null, R.string.msg_return_to_home,
					android.R.string.ok, android.R.string.cancel, 
					true, mCBhome);
		}
		else if (id == R.string.msg_search_error) {
			// The string resource ID is passed on as the message of the error dialog.
			dlg = Gy18xManager.createPrintErrDlg(this, id, null, false);
		}
		else {
			dlg = super.onCreateDialog(id);
		}
		
		return dlg;
	}
	
	

	/**
	 * アクティビティ破棄
	 */
	@Override
	protected void onDestroy()
	{
		// Recycles every field bitmap and nulls it, so the same object is never recycled twice.
		super.onDestroy();
		
		//---   ビットマップ解放   ---//
		if ( mbmSize != null ) {
			mbmSize.recycle();
			mbmSize = null;
		}
		if ( mbmPrint != null ) {
			mbmPrint.recycle();
			mbmPrint = null;
		}
		for ( int i=0; i<mPrintIcon.length; i++ ) {
			if ( mPrintIcon[i] != null ) {
				mPrintIcon[i].recycle();
				mPrintIcon[i] = null;
			}
		}
		for ( int i=0; i<mHomeIcon.length; i++ ) {
			if ( mHomeIcon[i] != null ) {
				mHomeIcon[i].recycle();
				mHomeIcon[i] = null;
			}
		}
	}
	
	
	/**
	 * キーイベント処理(戻るボタンは前画面へ戻る)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back is consumed on key-down and acted on at key-up, so the superclass never sees either
		// event; other keys go to super.
		boolean bConsumed = false;
		if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				bConsumed = true;
			}
		}
		else if ( event.getAction() == KeyEvent.ACTION_UP ) {
			if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				returnPreActivity();
				bConsumed = true;
			}
		}
		if ( false == bConsumed ) {
			bConsumed = super.dispatchKeyEvent(event);
		}
		return bConsumed;
	}
	
	
	/** ページ復帰 */
	private void returnPreActivity()
	{
		// Without content there is no screen to return to, so the activity just closes.
		if ( mContent == null )  { 
			finish();
			return;
		}
		String serinzil = null;
		Intent intent = null; 
		
		// 戻り先アクティビティ判断
		if ( 268435456 != mContent.getCategory() ) {
			intent = new Intent(getApplicationContext(), ConfirmImageActivity.class);
			serinzil = "SelectItem";
		}
		else {
			showDialog(DIALOG_ID_TO_HOME);
		}
		if ( intent != null ) {
			intent.putExtra(serinzil, mContent);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}
	}
	

	
	
	/**
	 * 仕上がりイメージのBitmap作成
	 */
	private Bitmap createPrintBitmap() throws OutOfMemoryError
	{
		Bitmap bmp = null;
		if ( mContent == null ) {
			return bmp;
		}
		
		//---   印刷イメージXMLのロードと描画   ---//
		if ( 2 == mContent.getContentType() ) {
			//---   XMLでないものbitmapを作って貼り付け   ---//
			Bitmap bmpImage = StampFileManager.loadImage(mContent.getPrintImagePath(), 0);
			if ( bmpImage == null ) {
				return null;
			}
			// bitmap作成と、背景白,画像貼り付け.
			bmp = Bitmap.createBitmap(bmpImage.getWidth(), bmpImage.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(-1);	//white
			canvas.drawBitmap(bmpImage, 0f, 0f, null);
			bmpImage.recycle();
		}
		else {	
			//---   XMLの時   ---//
			AssetManager assetMng = null;
			// Categories below 256 load the XML from the app assets; higher ones pass a null
			// AssetManager.
			if ( mContent.getCategory() < 256 ) {
				assetMng = getResources().getAssets();
			}
			StampFileManager.XmlItem[] xmlLoad = StampFileManager.loadXMLContent(null, assetMng, mContent.getPrintImagePath());
			if ( xmlLoad == null ) {
				return null;
			}
			// 白背景+仕上がりStampitems イメージ化.
			int iCount = xmlLoad.length - 1;
			bmp = Bitmap.createBitmap(
				(int)xmlLoad[iCount].width(), (int)xmlLoad[iCount].height(), Bitmap.Config.ARGB_8888);
			DrawStampCanvas drawImg = new DrawStampCanvas(bmp, this);
			drawImg.drawXmlItems(xmlLoad, iCount);

			//---   印刷XML用のBitmap解放   ---//
			for ( int i=0; i<xmlLoad.length; i++ ) {
				if ( xmlLoad[i].mBmp != null ) {
					xmlLoad[i].mBmp.recycle();
					xmlLoad[i].mBmp = null;
				}
			}
		}
		
		//---   画像の色変換。黒白変換を行う。   ---//
		int iWidth = bmp.getWidth(), iHeight = bmp.getHeight();
		// One int per pixel; a 1000x1000 image needs 1,000,000 ints, about 4 MB, on top of the
		// bitmap, which is one way the OutOfMemoryError caught in onCreate can occur.
		int[] bufferInt = new int[iWidth * iHeight];
		bmp.getPixels(bufferInt, 0, iWidth, 0, 0, iWidth, iHeight);
		// Filters the pixels in place to two colors, black and white with zero alpha, and then
		// writes them back to the same bitmap.
		InkImageActivity.filter2Color(bufferInt, Color.BLACK, 0x00FFFFFF);
		bmp.setPixels(bufferInt, 0, iWidth, 0, 0, iWidth, iHeight);

		return bmp;
	} 
	
	
	
	/**
	 * メディアサイズイメージを文字表示
	 */
	private void setSizeText()
	{
		// A type outside 0 to 10 leaves mbmSize null, and the image view keeps its layout content.
		mbmSize = null;
		ImageView imgView = (ImageView)findViewById(R.id.image_mediasize);
		if ( imgView != null && mContent != null ) {
			int type = mContent.getBmpSizeType();
			switch ( type ) {
			case 0:			// 15cm x 15cm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_1515 );
				break;
			case 1:			// 30cm x 30cm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_3030 );
				break;
			case 2:			// 45cm x 45cm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_4545 );
				break;
			case 3:			// 30cm x 15cm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_3015 );
				break;
			case 4:			// 60cm x 15cm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_6015 );
				break;
			case 5:			// 60cm x 30cm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_6030 );
				break;
			case 6:			// 90cm x 45cm 
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_9045 );
				break;
		    case 7:			// 15cm x 30cm
		    	mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_1530 );
		    	break;
		    case 8:			// 15cm x 60cm
		    	mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_1560 );
		    	break;
		    case 9:			// 30cm x 60cm
		    	mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_3060 );
		    	break;
		    case 10:		// 45cm x 90 cm
		    	mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_size_4590 );
		    	break;
			}
			if ( mbmSize != null ) {
				imgView.setImageBitmap(mbmSize);
			}
		}
	}
	
	
	
	/** ボタンイベント設定 (ホームボタン/印刷ボタン) */
	private void setButtonEvent()
	{
		//---  ホーム/印刷のbitmap 取得(icon[押下時, 押下解除時])  ---//
		mHomeIcon[0]  = BitmapFactory.decodeResource(getResources(), R.drawable.a_131101_btn_home );
		mHomeIcon[1]  = BitmapFactory.decodeResource(getResources(), R.drawable.a_131101_btn_home_d );
		mPrintIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_131101_btn_print );
		mPrintIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_131101_btn_print_d );
		//---   ホームボタン   ---//
		ImageView imgview = (ImageView)findViewById(R.id.image_home);
		if ( imgview != null ) {
			imgview.setImageBitmap(mHomeIcon[0]);
			imgview.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					// A result of 1 means the finger was lifted on the button, which triggers the
					// action; -1 returns false so the touch is not consumed.
					int iBtnRtn = onoffButtonImg(event, (ImageView)view, mHomeIcon);
					if ( 1 == iBtnRtn ) {	// 押下解除
						showDialog(DIALOG_ID_TO_HOME);
					}
					return (-1 == iBtnRtn) ? false : true;
				}
			});
		}
		//---   印刷ボタン   ---//
		imgview = (ImageView)findViewById(R.id.image_print);
		if ( imgview != null ) {
			imgview.setImageBitmap(mPrintIcon[0]);
			imgview.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					int iBtnRtn = onoffButtonImg(event, (ImageView)view, mPrintIcon);
					if ( 1 == iBtnRtn ) {	// 押下解除
						// Only in T-shirt mode does the orientation dialog come first; otherwise
						// mClothPrint keeps its current value.
						if ( IsClothMode() ) {
							showDialog(DIALOG_ID_CLOTH_CONFIRM);
						}
						else {
							startSearchPrint();
						}
					} 
					return (-1 == iBtnRtn ) ? false : true;
				}
			});
		}
	}
	

	/*********************************
	 * プリンタ機器の検出
	 *********************************/
	private void startSearchPrint()
	{
		//---   Wi-Fi設定状態チェック.   ---//
		boolean bCheck = Gy18xManager.isWiFiOk(this, true);
		if ( bCheck ) {
			mSelPrinter = null;
			// The wait dialog must be shown before the task runs, because onScanFinished dismisses
			// it.
			showDialog(DIALOG_ID_FINDWAIT);
			// Requests garbage collection before the search starts.
			System.gc();
			// 機器検索タスクを作って、プリンター機器検索を開始する.
			mSearchTask = new PrinterSearchTask((WifiManager)getSystemService(WIFI_SERVICE));
			mSearchTask.setListener(mOnSearchEvent);
			mSearchTask.execute();
		}
	}
	
	
	/**
	 * 機器リストダイアログを表示する.
	 * @param serverList 検出されたサーバ－情報
	 */
	private void showDevListView(ServerInfo[] serverList)
	{
		//---   機器リストだけを持つアダプタ作成   ---//
		final DeviceListItemAdapter adapter = new DeviceListItemAdapter(this, R.layout.device_list_item);
		for ( int i = 0; i < serverList.length; i++ ) {
			adapter.add(serverList[i]);
		}

		//---   ビルダ作成   ---//
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.text_devicelist));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// The confirm dialog appears first, but its OK callback runs only on a later tap,
				// so mSelPrinter is set by the time PrintStampActivity receives it.
				showDialog(DIALOG_ID_PRINT_CONFIRM);
				mSelPrinter = (ServerInfo)adapter.getItem(which);
			}
		});			
		// Re-search goes through startSearchPrint again, which clears mSelPrinter and starts a new
		// task.
		builder.setPositiveButton(getString(R.string.dlg_button_research), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which)
				{
					// 機器再検索
					startSearchPrint();
				}
		});
		builder.setNegativeButton(getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which)
				{
				}
		});
		
		//---   生成＆表示   ---//
		AlertDialog dlg = builder.create();
		dlg.show();
		// Called after show; a tap outside the list does not close it.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
		    public void onDismiss(DialogInterface dialog)
		    {
		    }
		});
	}
	
	
	/** 印刷保存ファイル作成 (Tシャツなら左右逆) */
	private void savePrintImage()
	{
		//---  T-shirt なら左右を反転　---//
		Bitmap bmpsave = mbmPrint;
		// setScale(-1, 1) mirrors left to right, so a pixel at x=0 lands at x=width-1 of the new
		// bitmap.
		if ( mClothPrint ) {
			Matrix matrix = new Matrix();
			matrix.setScale(-1, 1);	// 左右だけ 反転Matrix
			bmpsave = Bitmap.createBitmap(
				mbmPrint, 0, 0, mbmPrint.getWidth(), mbmPrint.getHeight(), matrix, false);
		}
		
		//---   印刷保存ファイルとして保存   ---//
		StampFileManager.saveInkTemporary(bmpsave, this);
		// Only the mirrored copy is recycled; mbmPrint stays alive for the preview and any later
		// print.
		if ( bmpsave != mbmPrint ) {
			bmpsave.recycle();
		}
	}
	
	
	/** 
	 * T-Shirtモードかどうか (プリファレンス設定値による)
	 * @return true / false
	 */
	private boolean IsClothMode()
	{
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		// The T-shirt setting defaults to false when the preference was never saved.
		return preference.getBoolean(getString(R.string.set_key02), false);
	}
}
