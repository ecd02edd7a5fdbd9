/*
 * Shows a screen listing five bundled font files and twelve platform typeface and style pairs,
 * with each row drawn in its own face, and returns the user's pick to the caller. onCreate gives
 * each row an Integer tag and one of three touch listeners, then styles the labels. A touch
 * release goes through selectProc and createDataText, which turn the tag into a DataText wrapped
 * in a StampItemData result under DATKEY_ITEM before the activity finishes. onResume shows a
 * storage error dialog while external storage is unavailable and dismisses it once storage is
 * back. findFontType maps a stored font name back to the same tag numbering.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

/**
 * フォント選択アクティビティ.
 */
public class SelectFontActivity extends Activity {
	
	/** 転送データ(アイテム) */
	public static final String DATKEY_ITEM = "SelectFont";
	/** ダイアログID */
	private static final int DIALOG_ID_STRAGEERR = 0x0180EE01;
	
	/**
	 * Display names of the bundled fonts; the index 0 to 4 is the font type used as a row tag.
	 * FONT_REAL_NAMES, FONT_FILES and VFONT_FILES keep the same order, so a new font must go in at
	 * the same position in all four.
	 */
	public static final String FONT_NAMES[] = {
		"丸ゴシック","てがき","こども","レトロ","カクゴシック"};
	
	/**
	 * Full font names matched by findFontType when realbase is true; same index as FONT_NAMES.
	 */
	public static final String FONT_REAL_NAMES[] = {
		"AR P丸ゴシック体E","AR PなごみＰＯＰ体B","AR P悠々ゴシック体E",
		"AR P浪漫明朝体U","AR Pゴシック体S"};
	
	/**
	 * File names resolved under getFilesDir(), both for the row preview and for the returned
	 * DataText.
	 */
	public static final String FONT_FILES[] = {
		"jpgtr00e.ttf",	//	丸ゴシック体
		"jpnag00b.ttf",	//	手描き系
		"jphop00e.ttf",	//	こども体
		"jprmm00u.ttf",	//	レトロ体
		"jphei00s.ttf",	//	カクゴシック体
	};
	
	/**
	 * Same index order as FONT_FILES.
	 */
	public static final String VFONT_FILES[] = {
		"jgtr00e-v.ttf","jnag00b-v.ttf","jhop00e-v.ttf",
		"jrmm00u-v.ttf","jhei00s-v.ttf"};
	/** SYFONTSを開始するフラグ */
	public static int SY_FONT_FLG=0x010000;
	/** システムフォント名 */
	public static final String SY_FAMMILY_NAMES[] = {
		"Serif","Serif Bold","Serif Italic","Serif Bold Italic",
		"Sans Serif","Sans Serif Bold","Sans Serif Italic",
		"Sans Serif Bold Italic","Monospace","Monospace Bold",
		"Monospace Italic", "Monospace Bold Italic"};
	
	/**
	 * Typeface and style pairs in the same order as SY_FAMMILY_NAMES. A system row's tag is
	 * SY_FONT_FLG plus this index, and createDataText recovers the index from the low eight bits,
	 * e.g. 0x010005 & 0xff = 5, "Sans Serif Bold".
	 */
	public static final SysFontInf SY_FONTS[] = {
		new SysFontInf(Typeface.SERIF,Typeface.NORMAL),
		new SysFontInf(Typeface.SERIF,Typeface.BOLD),
		new SysFontInf(Typeface.SERIF,Typeface.ITALIC),
		new SysFontInf(Typeface.SERIF,Typeface.BOLD_ITALIC),
		
		new SysFontInf(Typeface.SANS_SERIF,Typeface.NORMAL),
		new SysFontInf(Typeface.SANS_SERIF,Typeface.BOLD),
		new SysFontInf(Typeface.SANS_SERIF,Typeface.ITALIC),
		new SysFontInf(Typeface.SANS_SERIF,Typeface.BOLD_ITALIC),
		
		new SysFontInf(Typeface.MONOSPACE,Typeface.NORMAL),
		new SysFontInf(Typeface.MONOSPACE,Typeface.BOLD),
		new SysFontInf(Typeface.MONOSPACE,Typeface.ITALIC),
		new SysFontInf(Typeface.MONOSPACE,Typeface.BOLD_ITALIC),
	};
	
	/** エラーダイアログ. */
	private Dialog	mDlgErr = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_font);
		
		// dt stays null when the intent carries no extras; it is only handed on to
		// createTypeImages.
		DataText dt = null;
		Bundle ex = getIntent().getExtras();
		if( ex!=null ){
			StampItemData fnt =
					(StampItemData)ex.getSerializable(DATKEY_ITEM);
			dt = fnt.getDataText();
		}
		
		// タイトル設定
		((TextView)findViewById(R.id.hd_title)).setText(R.string.hd_title_font);
		
		// 一覧イベント設定
		setSelectBasicEvent();
		// Both wiring calls look rows up by id, so they need the layout set by setContentView
		// above.
		setSelectSystemEvent();
		
		createTypeImages(dt);
	}

	/**
	 * 終了処理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * ダイアログの生成.
	 * このアクティビティではエラーダイアログのみを発行する.
	 *
	 * @param id ダイアログ種別ID
	 *
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the storage error id builds a new dialog; for any other id the stored mDlgErr is
		// returned as it is.
		if( DIALOG_ID_STRAGEERR == id ){
			// 外部記憶装置が使えない場合のダイアログ発行
			mDlgErr = Gy18xManager.createIconErrDlg(this,
								R.string.msg_err_mount_externalstorage,null,false);
		}
		return mDlgErr;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// A managed dialog shown again is reused without onCreateDialog, so it is kept here too.
		mDlgErr = dialog;
	}
	
	/**
	 * 再開.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// 外部記憶装置の確認
		if( !StampFileManager.isExternalStorageMountOk() ){
			// 外部ストレージが使えない場合はエラーダイアログ発行
			showDialog( DIALOG_ID_STRAGEERR );
		}else{
			// 外部ストレージが使えるようになったらエラーダイアログを消す
			if( mDlgErr != null ){
				mDlgErr.dismiss();
				// Clearing the field keeps a later resume from dismissing again; onPrepareDialog
				// stores the dialog again if it is shown once more.
				mDlgErr = null;
			}
		}
	}
	/**
	 * タッチイベント処理
	 */
	private View.OnTouchListener mOnTouchUe = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Used for the first row of each list; selectProc swaps between the pressed and normal
			// backgrounds given here.
			return selectProc(event.getAction(),v,
					R.drawable.a_btn_sizeselect_ue_d,
					R.drawable.a_btn_sizeselect_ue);
		}
	};
	/**
	 * タッチイベント
	 */
	private View.OnTouchListener mOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Used for every row between the first and the last of each list.
			return selectProc(event.getAction(),v,
								R.drawable.a_btn_sizeselect_naka_d,
								R.drawable.a_btn_sizeselect_naka);
		}
	};
	/**
	 * タッチイベント
	 */
	private View.OnTouchListener mOnTouchSita = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Used for the last row of each list.
			return selectProc(event.getAction(),v,
								R.drawable.a_btn_sizeselect_shita_d,
								R.drawable.a_btn_sizeselect_shita);
		}
	};
	
	/**
	 * 選択処理.
	 * 
	 * @param act : MotionEvent.getAction()
	 * @param vw : 選択ボタンView
	 * @param imgSel : 選択時背景画像ID
	 * @param imgUn : 非選択背景画像ID
	 * @return イベントを消費したらtrue
	 */
	private boolean selectProc(int act,View vw,int imgSel,int imgUn) {
		// Only ACTION_DOWN and ACTION_UP are consumed. Returning true on DOWN is what lets the
		// view keep receiving the UP of the same gesture.
		boolean rt = false;
		
		// 選択背景変更
		if( MotionEvent.ACTION_DOWN == act ){
			vw.setBackgroundResource(imgSel);
			rt = true;
		}else if( MotionEvent.ACTION_CANCEL == act ){
			// A cancelled gesture restores the normal background without selecting anything.
			vw.setBackgroundResource(imgUn);
		}
		
		// 選択処理
		if( MotionEvent.ACTION_UP == act ){
			// A disabled view no longer gets its touch listener called, so a second release cannot
			// send another result while the activity is finishing.
			vw.setEnabled( false );
			
			rt = true;
			vw.setBackgroundResource(imgUn);
			// 選択結果終了の設定
			DataText txt = createDataText((Integer)vw.getTag());
			StampItemData item = new StampItemData(txt);
			Intent intent = new Intent();
			intent.putExtra( DATKEY_ITEM, item );
			// The caller reads the StampItemData back from the result intent under DATKEY_ITEM.
			setResult( RESULT_OK, intent );
			// 終了
			finish();
		}
		return rt;
	}
	
	/**
	 * システムフォントの一覧イベントの設定
	 */
	private void setSelectSystemEvent() {
		RelativeLayout btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy1);
		// System tags start at SY_FONT_FLG, so each one is at least FONT_NAMES.length (5).
		// createDataText uses this to tell the two lists apart. Row n gets SY_FONT_FLG+n-1.
		btn.setTag(SY_FONT_FLG+0);
		btn.setOnTouchListener(mOnTouchUe);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy2);
		btn.setTag(SY_FONT_FLG+1);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy3);
		btn.setTag(SY_FONT_FLG+2);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy4);
		btn.setTag(SY_FONT_FLG+3);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy5);
		btn.setTag(SY_FONT_FLG+4);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy6);
		btn.setTag(SY_FONT_FLG+5);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy7);
		btn.setTag(SY_FONT_FLG+6);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy8);
		btn.setTag(SY_FONT_FLG+7);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy9);
		btn.setTag(SY_FONT_FLG+8);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy10);
		btn.setTag(SY_FONT_FLG+9);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy11);
		btn.setTag(SY_FONT_FLG+10);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_fontSy12);
		btn.setTag(SY_FONT_FLG+11);
		btn.setOnTouchListener(mOnTouchSita);
	}
	
	/**
	 * 選択フォントのイベントの設定
	 */
	private void setSelectBasicEvent() {
		RelativeLayout btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_font1);
		// Bundled font tags are plain indexes 0 to 4 into FONT_NAMES and FONT_FILES.
		btn.setTag(0);
		btn.setOnTouchListener(mOnTouchUe);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_font2);
		btn.setTag(1);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_font3);
		btn.setTag(2);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_font4);
		btn.setTag(3);
		btn.setOnTouchListener(mOnTouch);
		btn = (RelativeLayout)findViewById(R.id.rel_lay_bs_font5);
		btn.setTag(4);
		btn.setOnTouchListener(mOnTouchSita);
	}
	
	/**
	 * 選択ボタンVIEWの作成
	 */
	private void createTypeImages( DataText dt ) {
		TextView tv = (TextView)findViewById(R.id.text_f1);
		tv.setText(FONT_NAMES[0] );
		// The preview loads the same file that createDataText will point the returned DataText at.
		String path = getFilesDir() + File.separator + FONT_FILES[0];
		Typeface tf = Typeface.createFromFile(path);
		// If no typeface comes back, the label keeps its default face.
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_f2);
		tv.setText(FONT_NAMES[1] );
		path=getFilesDir() + File.separator + FONT_FILES[1];
		tf = Typeface.createFromFile(path);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_f3);
		tv.setText(FONT_NAMES[2] );
		path=getFilesDir() + File.separator + FONT_FILES[2];
		tf = Typeface.createFromFile(path);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_f4);
		tv.setText(FONT_NAMES[3] );
		path=getFilesDir() + File.separator + FONT_FILES[3];
		tf = Typeface.createFromFile(path);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_f5);
		tv.setText(FONT_NAMES[4] );
		path=getFilesDir() + File.separator + FONT_FILES[4];
		tf = Typeface.createFromFile(path);
		if( tf != null )
			tv.setTypeface(tf);
		
		// システムフォントの作成
		tv = (TextView)findViewById(R.id.text_fs1);
		tv.setText(SY_FAMMILY_NAMES[0] );
		// Same family and style as SY_FONTS[0], written out directly; the rows after it read
		// SY_FONTS by index.
		tf = Typeface.create(Typeface.SERIF,Typeface.NORMAL);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs2);
		tv.setText(SY_FAMMILY_NAMES[1] );
		tf = Typeface.create(SY_FONTS[1].mTy,SY_FONTS[1].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs3);
		tv.setText(SY_FAMMILY_NAMES[2] );
		tf = Typeface.create(SY_FONTS[2].mTy,SY_FONTS[2].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs4);
		tv.setText(SY_FAMMILY_NAMES[3] );
		tf = Typeface.create(SY_FONTS[3].mTy,SY_FONTS[3].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs5);
		tv.setText(SY_FAMMILY_NAMES[4] );
		tf = Typeface.create(SY_FONTS[4].mTy,SY_FONTS[4].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs6);
		tv.setText(SY_FAMMILY_NAMES[5] );
		tf = Typeface.create(SY_FONTS[5].mTy,SY_FONTS[5].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs7);
		tv.setText(SY_FAMMILY_NAMES[6] );
		tf = Typeface.create(SY_FONTS[6].mTy,SY_FONTS[6].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs8);
		tv.setText(SY_FAMMILY_NAMES[7] );
		tf = Typeface.create(SY_FONTS[7].mTy,SY_FONTS[7].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs9);
		tv.setText(SY_FAMMILY_NAMES[8] );
		tf = Typeface.create(SY_FONTS[8].mTy,SY_FONTS[8].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs10);
		tv.setText(SY_FAMMILY_NAMES[9] );
		tf = Typeface.create(SY_FONTS[9].mTy,SY_FONTS[9].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs11);
		tv.setText(SY_FAMMILY_NAMES[10] );
		tf = Typeface.create(SY_FONTS[10].mTy,SY_FONTS[10].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
		tv = (TextView)findViewById(R.id.text_fs12);
		tv.setText(SY_FAMMILY_NAMES[11] );
		tf = Typeface.create(SY_FONTS[11].mTy,SY_FONTS[11].mSt);
		if( tf != null )
			tv.setTypeface(tf);
		
	}


	/**
	 * データ文字を作成.
	 * @param typ : フォント種別
	 */
	private DataText createDataText(int typ) {
		DataText txt = new DataText();
		
		// Any type at or above FONT_NAMES.length counts as a system font. With tags built from
		// SY_FONT_FLG, the low byte is the SY_FAMMILY_NAMES index, and the full tag is passed on
		// to the DataText.
		if( FONT_NAMES.length <= typ ){
			// システムフォントの時
			txt.setSysTypeName(SY_FAMMILY_NAMES[typ&0xff], typ, false);
		}else{
			// A bundled font points the DataText at its file under the app files directory, then
			// records the type index and the display name.
			String spath = getFilesDir().getPath() + File.separator + FONT_FILES[typ];
			txt.setExTypeface(spath, false );
			
			// フォントタイプの設定
			txt.setFontType(typ);
			// フォント名
			txt.setTypeName(FONT_NAMES[typ],false);
		}
		return txt;
	}
	/**
	 * フォント種別を検出
	 * @param sname : フォント名(正式フォント名か表示名)
	 * @param realbase : 正式フォント名基準ならtrue
	 * 
	 * @return 見つかったらtypeを返す(xxFONTS)。見つからなければ-1
	 */
	public static int findFontType(String sname, boolean realbase) {
		if( sname!=null ){
			// Both searches run from the last index down, so if a name appears twice the higher
			// index wins.
			int ic = FONT_NAMES.length-1;
			if( realbase ){
				for(;ic>=0;ic--){
					if( sname.equals(FONT_REAL_NAMES[ic]) )return ic;
				}
			}else{
				for(;ic>=0;ic--){
					if( sname.equals(FONT_NAMES[ic]) )return ic;
				}
			}
			// System names are checked after the bundled list in either mode. A match returns the
			// index with SY_FONT_FLG set, e.g. "Monospace" gives 8|0x010000 = 0x010008.
			for(ic=SY_FAMMILY_NAMES.length-1 ;ic>=0;ic--){
				if( sname.equals(SY_FAMMILY_NAMES[ic]) )return ic|SY_FONT_FLG;
			}
			// After a loop with no match ic is -1, so an unknown name returns -1 just as a null
			// one does.
			return ic;
		}
		return -1;
	}
	
	/**
	 * システムフォント情報
	 */
	public static class SysFontInf {
		/** タイプ */
		public Typeface mTy;
		/** スタイル */
		public int mSt;
		
		/**
		 * Holds a platform typeface and a Typeface style constant, which createTypeImages passes
		 * to Typeface.create.
		 */
		public SysFontInf(Typeface ty,int st) {
			mTy=ty;
			mSt=st;
		}
	}
}
