/*
 * Takes a StampItemData passed in the intent, renders its stamp content into a bitmap of the
 * chosen media size and shows it in a zoomable view. Content type 1 is built from XML items and
 * shown as a preview that leads to the name stamp screen. Every other type is a picture drawn on
 * white and shown as a clip screen, with a size indicator and an ink button that opens the
 * handwriting screen; its confirm button saves the bitmap and moves to the finish screen.
 * recieveContent sets mContent and mdb together, and onCreate builds the bitmap only when both are
 * set. The back key returns to image selection.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

/**
 * 切抜き画像の作成を実行します。
 * 本クラスでは以下の処理を実行します。
 * ・編集した内容をもとに、スタンプを切り抜きます。
 * ・切り抜いたものをPreviewとして表示します。
 *   上記で表示された情報をFinishStampActivityに引き渡します。
 */
public class ConfirmImageActivity extends GuidanceActivity {

	/**
	 * メイン画像の場合の受け取りキー
	 */
	public  static final String 		DATKEY_CONFIRM		= "SelectItem";

	/**
	 * Content rendered at media size; it is displayed, saved for printing and scaled for
	 * handwriting, then recycled in onDestroy.
	 */
	private Bitmap						mbmJoint = null;
	/**
	 * Normal and pressed images for the ink button, swapped by onoffButtonImg.
	 */
	private Bitmap[]					mInkIcon = new Bitmap[2];
	private Bitmap						mbmSize  = null;
	private StampItemData				mContent = null;
    private StampContentsDB 			mdb 	 = null;
    /**
     * Label for the centre footer button; clip mode replaces it.
     */
    private int							mBtnTxtId = R.string.txt_pem1_next;

    public ConfirmImageActivity(){
    	idLayout  = R.layout.edit_stamp;
    	idTitle   = R.string.hd_title_preview;
    	idGuidTxt = R.string.txt_guid0003_2;	// 左に名前スタンプ
    	iGuidProgress  = 3;		// プログレスバーの表示ステップ
    }
    /**
     * ヘッダーの初期化
     */
    protected void initHeaderView(){
		// Must run first, because the title, progress step and button label chosen below depend on
		// the received content type.
		recieveContent();		// 情報受取

		if( null != mContent ){
			if( 1 != mContent.getContentType() ){
				iGuidProgress = 50;		// 切抜き
				idTitle = R.string.txt_make0003;	// 「切抜き指定」
				mImgR_Btn = (ImageView)findViewById(R.id.hd_right_img);
				mBtnTxtId = R.string.txt_pem1_kettei;	//「この範囲で決定」@+id/text_ft_center

				setMediaSizeImage();
			}else{
				iGuidProgress = 65;		// ﾌﾟﾚﾋﾞｭｰ
			}
		}

    	super.initHeaderView();
    }
    /**
     * 初期化
     */
    protected void initButtons(){

    	if( null != mImgR_Btn ){
    		mInkIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_navi_btn_ink);
    		mInkIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_navi_btn_ink_d);
    		mImgR_Btn.setImageBitmap( mInkIcon[0] );
			mImgR_Btn.setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// A result of 1 means a completed press, so the button is disabled
							// until onResume to block a second launch; a result of -1 leaves the
							// event unconsumed.
							int rt = onoffButtonImg( event, (ImageView)v, mInkIcon );
							if( 1 == rt ){
								v.setEnabled(false);		// 次の画面の間に、再度タッチされるのを防ぐ
								startInkImage();
							}
							return (-1 == rt)? false: true;
						}
					});
    	}
    	// 手書きON/OFFトグル なので、非表示とする Visibility.
    	ToggleButton tb = (ToggleButton)findViewById(R.id.toggle_drawonoff);
    	if( null != tb ){
    		tb.setVisibility( View.INVISIBLE );
    	}

		setButtons();
	}

    /**
     * ボタンの押下解除
     */
	protected void onResume(){
    	super.onResume();
		if( null != mImgR_Btn ){
			// Re-enables the ink button disabled on press, because startInkImage leaves this
			// activity open and the user can come back to it.
			mImgR_Btn.setEnabled(true);
		}
	}
	/**
	 * プレビュー画像を作成して表示する
	 */
    protected void onCreate( Bundle b ){
    	super.onCreate(b);
		// mdb is created only together with mContent in recieveContent, so this checks that
		// content arrived.
		if( (null != mdb) && (null != mContent) ){
			mbmJoint = createContentBmp( mContent.getFilePath(), mContent.getBmpSizeType() );
			if( null != mbmJoint ){		// 表示
				AdjustScaleView as = new AdjustScaleView( this, mbmJoint, true );
				FrameLayout f = (FrameLayout)findViewById(R.id.frm_lay_center);
				if( (null != f) && (null != as) ){
					f.setBackgroundResource(R.drawable.confirm_foot);
					// Index 0 places the preview beneath the frame's other children.
					f.addView( as, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT) );
					int ityp = mContent.getBmpSizeType();
					// Zoom parameters come from the media pixel size for this content's size type.
					setZoomParam(as, SelectMediaSizeActivity.MEDIA_WIDTH[ityp], SelectMediaSizeActivity.MEDIA_HEIGHT[ityp], ityp);
				}
				RelativeLayout ft = (RelativeLayout)findViewById(R.id.include_ft);
				if( null != ft ){
					ft.setBackgroundResource(R.drawable.a_120103_navi_preview_bkg);
				}
			}

		}
	}
    /**
     * アクティビティ終了
     */
    protected void onDestroy(){
    	super.onDestroy();
		if( mbmSize != null ) {
			mbmSize.recycle();
			mbmSize = null;
		}
		if( mbmJoint != null ) {
			mbmJoint.recycle();
			mbmJoint = null;
		}
    	if( null != mdb ){
    		mdb.close();
    		mdb = null;
    	}
    }
	/**
	 * バックキー押下時イベント 画像選択画面に戻す
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back press is consumed so that only the release acts; the release opens image selection
		// and closes this screen.
		if( KeyEvent.ACTION_DOWN == event.getAction() ) {
			if( KeyEvent.KEYCODE_BACK == event.getKeyCode() ) {
				return true;
			}
		}else	if( KeyEvent.ACTION_UP  == event.getAction() ){
			if( KeyEvent.KEYCODE_BACK == event.getKeyCode() ) {
				returnSelectImage();
				finish();
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * 「この範囲で決定」 ボタンのサイズ表示
	 */
	private void setMediaSizeImage(){
		ImageView iv = (ImageView)findViewById(R.id.imageSize);
		if( false == ( (null == mContent) || (null == iv) ) ){
			// Size types 1 to 10 each pick their own indicator image, and any other value gets the
			// default one.
			switch( mContent.getBmpSizeType() ){
			case 1:		// 30*30丸
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130302_trimsize_3030);
				break;
			case 2:		// 45*45丸
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130302_trimsize_4545);
				break;
			case 3:		// 15*30縦 縦：30：横15 mm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130306_trimsize_3015);
				break;
			case 4:		// 15*60縦
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130305_trimsize_6015);
				break;
			case 5:		// 30*60縦
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130306_trimsize_6030);
				break;
			case 6:		// 45*90縦
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130306_trimsize_9045);
				break;
			case 7:		// 15*30横	縦：15：横30mm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130309_trimsize_1530);
				break;
			case 8:		// 15*60横	縦：15：横60
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130308_trimsize_1560);
				break;
			case 9:		// 30*60横
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130309_trimsize_3060);
				break;
			case 10:	// 45*90横	縦：45：横90	mm
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130309_trimsize_4590);
				break;
			default:	// 15*15丸
				mbmSize = BitmapFactory.decodeResource(getResources(), R.drawable.a_130302_trimsize_1515);
				break;
			}
			if( null != mbmSize ){
				iv.setImageBitmap(mbmSize);
				iv.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 画像コンテンツを白背景のメディアサイズに描画する
	 * @param spath
	 * @param isz
	 * @return
	 */
	private Bitmap loadPicture(String spath, int isz){
		Bitmap res = null;
		// The size type indexes the media pixel tables directly, so it must lie within their
		// range.
		int iw = SelectMediaSizeActivity.MEDIA_WIDTH[isz];
		int ih = SelectMediaSizeActivity.MEDIA_HEIGHT[isz];

		Bitmap bm = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas( bm );
		can.drawColor(0xFFFFFFFF);
		res = bm;

		Bitmap inp = null;
		if( StampFileManager.isImageContents( spath ) ){
			// Categories below 256 load through the asset manager; others load through loadImage
			// from the path.
			if( mContent.getCategory() < 256 ){
				inp = StampFileManager.loadBasicImage( getResources().getAssets(), spath );
			}else{
				inp = StampFileManager.loadImage( spath, 0 );
			}
		}
		// A non-image path or a failed load gives null, and onCreate then shows nothing.
		if( null == inp ){
			res = null;
		}else{
			Matrix matrix = new Matrix();
			float sc;
			// Scaling keeps the aspect ratio. Portrait media fit the height, while square or
			// landscape media fit the width. For example, 300x600 media and a 1200-high image give
			// 0.5, drawn from the top-left.
			if( ih > iw ){	// 縦長の場合、高さで計算
				sc = ((float)ih)/ (float)inp.getHeight();
			}else{
				sc = ((float)iw)/ (float)inp.getWidth();		// その他、横で計算
			}
			matrix.postScale(sc, sc);
			can.drawBitmap( inp, matrix, null );
			inp.recycle();
		}
		return res;
	}

	/**
	 * コンテンツ画像を作成する
	 * @return
	 */
	private Bitmap createContentBmp( String spath, int isz ) {
		Bitmap res = null;
		if( null == mContent ) {
			res = null;
		}else{
			if( (1 != mContent.getContentType() ) ) {
				res = loadPicture(spath, isz);
			} else {
				int iw = SelectMediaSizeActivity.MEDIA_WIDTH[isz];
				int ih = SelectMediaSizeActivity.MEDIA_HEIGHT[isz];

				Bitmap bm = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
				DrawStampCanvas can = new DrawStampCanvas(bm, this);
				StampFileManager.XmlItem[] itms;
				AssetManager am = null;

				// Categories below 256 read their XML through assets; for other categories the
				// manager stays null.
				if( mContent.getCategory() < 256 ) {
					am = getResources().getAssets();
				}
				Lgd( "Preview", "path" + mContent.getFilePath() );
				itms = StampFileManager.loadXMLContent(getPackageName(), am, mContent.getFilePath());
				if (null != itms) {
					for (int i = 0; i < itms.length-1; i++) {
						// Null items and items with neither a bitmap nor text are skipped.
						if ((null == itms[i]) ||((null == itms[i].mBmp) && (null == itms[i].mTxt))) {
						} else {
							// Shape items of type 3 that carry a bitmap are drawn at the origin;
							// other items are drawn by DrawStampCanvas from their fields.
							if( ( 3 == itms[i].mItemType ) && ( null != itms[i].mBmp ) ){	// 図形の場合
								can.drawBitmap(itms[i].mBmp, 0, 0, null);
							}else{
								can.drawXmlItem(itms[i]);	// アイテム毎に、情報を渡して描画する。
							}
							// Each item bitmap is recycled once drawn, since only the composite in
							// bm is kept.
							if (null != itms[i].mBmp) {
								itms[i].mBmp.recycle();
								itms[i].mBmp = null;
							}
						}
					}
				}
				res = bm;
			}
		}

		return res;
	}
	/**
	 * 各ボタンの設定
	 */
	private void setButtons(){
		RelativeLayout btn;
		ImageView iv;
        TextView tv;

		// 左右は表示しない Visibility.
		btn = (RelativeLayout)findViewById(R.id.rel_lay_left);
		if( null != btn ){
			btn.setVisibility( View.INVISIBLE );
		}
		btn = (RelativeLayout)findViewById(R.id.rel_lay_rc);				// 中、丸は非表示
		if( null != btn ){
			btn.setVisibility( View.INVISIBLE );
		}

		btn = (RelativeLayout)findViewById(R.id.rel_lay_right);
		if( null != btn ){
			btn.setVisibility( View.INVISIBLE );
		}

		iv = (ImageView)findViewById(R.id.ft_center_img);
		if( null != iv ){
            tv = (TextView)findViewById(R.id.text_ft_center);
            if( null != tv ){
                tv.setText( getString(mBtnTxtId) );
                tv.setTextColor(0xFFFFFFFF);
                tv.setVisibility( View.VISIBLE );
            }
			iv.setImageBitmap( mExeIcon[0] );
			iv.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean bres = false;
							// A disabled button ignores touches, so a second tap cannot start
							// another screen while the first is opening.
							if( false == v.isEnabled() ){
								bres = false;
							}else{
								int rt = onoffButtonImg( event, (ImageView)v, mExeIcon );
								if( 1 == rt ){
									v.setEnabled(false);
									// Picture content goes on to printing, and XML content (type
									// 1) goes on to the name stamp.
									if( 1 != mContent.getContentType() ){
										startPrintStamp();
									}else{
										startNameStamp();
									}
								}
								bres = (-1 == rt)? false: true;
							}
							return bres;
						}
					});
		}
	}
	/**
	 * インテントから選択コンテンツを受け取る
	 */
	private void recieveContent(){
		Bundle ex = getIntent().getExtras();
		if (ex != null) {
			// 単体の取得
			mContent = ((StampItemData)ex.getSerializable( DATKEY_CONFIRM ));
			if( null != mContent ){
				// The database opens only when content arrives; onDestroy closes it.
				mdb = new StampContentsDB(this, false);
			}
		}
	}
	/**
     * 画面を切り替えて、シール印刷選択
     */
    private void startPrintStamp() {
		String	stmp;
		// The saved path is stored on the content even when null, but the screen changes only when
		// saving returned a path.
		stmp = StampFileManager.saveEditResultTemp(mbmJoint, this);
		mContent.setPrintImagePath(stmp);
		// スタンプのファイルが作成された場合のみ遷移する
        if( null != stmp ) {
			Intent in = new Intent(getApplication(), FinishStampActivity.class);
			in.putExtra("ViewContents", mContent);
			mContent.setEndStep(51);
			startActivity(in);
			finish();
		}
    }
    /**
     * 画面を切り替えて、名前スタンプ選択
     */
    private void startNameStamp() {
		Intent in = new Intent(getApplication(), NameStampActivity.class);
		mContent.setEndStep(0);
		// The same content object goes on under the same key this screen read it from.
		in.putExtra( DATKEY_CONFIRM, mContent );		// 画面間を、次々引き渡す
		startActivity(in);
		finish();
    }
	/**
	 * 画像選択画面に戻す処理
	 */
	private void returnSelectImage() {
		Intent in = new Intent(getApplicationContext(), SelectImageItemActivity.class );
		if( null != in ){
			if( null != mContent ){
				// Category 256 is the same threshold that loadPicture uses, and here it picks the
				// ImageType extra sent back.
				if( 256 > mContent.getCategory() ){
					in.putExtra("ImageType", (byte) 17);
				}else{
					in.putExtra("ImageType", (byte) 33);
				}
				Lgd( "Preview", "Cat:" + mContent.getCategory() );
				in.putExtra("ImageCategory", mContent.getCategory());
				in.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
			}
			startActivity(in);
		}
	}
	
	/**
	 * 手書き画面を出す
	 */
	private void startInkImage(){
		if( ( null != mContent ) && ( null != mbmJoint ) ){
			int typ = mContent.getBmpSizeType();
			// For size types 11 and above nothing happens.
			if( 11 > typ ) {
				
				WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int dw = display.getWidth();
				
				// The bitmap is scaled to the media rectangle computed for this size type at the
				// current display width.
				RectF[] rcts = SelectMediaSizeActivity.calcMediaRect(dw);
				
				int iw = (int) rcts[typ].width();
				int ih = (int) rcts[typ].height();
				Matrix matrix = new Matrix();
				float f;
				// Same fit rule as loadPicture; for example, a 200x400 rectangle and an 800-high
				// bitmap give f = 0.5.
				if (ih > iw) { // 縦長の場合、高さで計算
					f = rcts[typ].height() / mbmJoint.getHeight();
				} else {
					f = rcts[typ].width() / mbmJoint.getWidth(); // その他、横で計算
				}
				matrix.postScale(f, f);
				Bitmap bm = Bitmap.createBitmap(mbmJoint, 0, 0,
						mbmJoint.getWidth() , mbmJoint.getHeight(), matrix,false);// ソース画像を拡大縮小する
				// The scaled copy is saved for the handwriting screen and then recycled, so
				// mbmJoint itself stays intact.
				StampFileManager.saveInkTemporary( bm, this );
				bm.recycle();
				Intent in = new Intent(getApplication(), InkImageActivity.class);
				startActivity(in);
			}
		}
		
	}

}
