/*
 * Hosts a free-layout editor. It stacks an edit view, a hand-draw view and a selection guide in
 * one frame, and fills them in one of three ways: as a blank canvas of the chosen media size, from
 * content passed in the intent (a saved XML layout or a single image), or from a temporary XML
 * written in onSaveInstanceState. Callbacks from the menu panels switch edit modes and launch
 * sub-activities for text, illustrations, frames and fonts. onActivityResult routes their results
 * back into the edit view. Images are decoded off the UI thread and cached in mImageArry by path.
 * saveTemporary serializes every item for both state saving and the confirm screen.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 自由にアレンジ
 *
 */
public class MakeFreeActivity extends GuidanceActivity {

	/** 日付スタンプサイズ区分 */
	public static final String KEY_MEDIA_TYP = "MediaType";
	/**
	 * Bundle key under which onSaveInstanceState stores the path returned by saveXMLContent;
	 * reCreateView reads it back to rebuild the layout after recreation.
	 */
	private static final String KEY_TEMP_PATH = "KeyMakeFreeTemp";

	/**自由編集テンポラリファイル*/
	private static final String TEMP_FILENAME = "MakeFreeTemp";

	/**
	 * Index into SelectMediaSizeActivity.MEDIA_WIDTH and MEDIA_HEIGHT. It comes from the intent
	 * extra, or from the last XML element's size via findMediaSizeType; it is reset to 0 when
	 * content is passed instead of a size.
	 */
	private int mSizType;

	/**
	 * Stays null until initView runs on the UI thread after onCreate returns, so key events,
	 * results and callbacks all check it before use; onDestroy destroys it and clears it again.
	 */
	private MakeFreeEditView mEditView = null;

	/**手書き指定View*/
	private HandDrawView mDrawView = null;

	/**編集中のコンテンツ*/
	private StampItemData mContent = null;

	/**読み込んだBitmapデータ*/
	private List<BitmapInfo> mImageArry = null;

	/**×ボタン*/
	private RelativeLayout mCloseBtn = null;

	/**フォントボタン用イメージ*/
	private Bitmap[] mFontBtIcon  = new Bitmap[2];

	//タブ
	private MenuPanel1 mMenuPanel1 = null;
	/**
	 * initView also passes this panel's event callback to MenuPanel1, so both panels drive the
	 * same mCBMenuPanel handlers.
	 */
	private MakeMenuPanel2 mMenuPanel2 = null;
	/** 編集文字ツールパネル */
	private RelativeLayout mTextFormPanel = null;
	/** 手書きON/OFF切り替えボタン */
	private ToggleButton mDrawScroll = null;

	/**
	 * Item under touch when the font button is pressed, captured before SelectFontActivity is
	 * started.
	 */
	private MakeFreeEditView.ItemInfo mEditItem = null;

	/**
	 * Request codes for startActivityForResult. In onActivityResult, TEXT_FORM and TEXT_INP go to
	 * receiveTextData, FRAM_INP and PICT_INP go to receiveImageData, and CONFIRM finishes this
	 * screen.
	 */
	private static final int MYID_CONFIRM = 2004318064;
	private static final int MYID_TEXT_INP = 2004318071;
	private static final int MYID_PICT_INP = 2004318070;
	private static final int MYID_TEXT_FORM = 2004318068;
	private static final int MYID_FRAM_INP = 2004318069;

	/**キャンセル／戻るダイアログ */
	private static final int DIALOG_ID_CONFIRM = 142610432;

	/**
	 * コンストラクタ
	 *
	 * 親クラスのメンバ変数の初期化のみ行う<br>
	 * 
	 * 
	 */
	public MakeFreeActivity() {
		// Only sets the fields the GuidanceActivity parent reads: layout, title, guidance text and
		// progress.
		mEditView = null;
		idLayout = R.layout.make_free;
		idTitle = R.string.hd_title_make02;
		idGuidTxt = R.string.txt_guid0002_1;
		iGuidProgress = 1;
	} // コンストラクタ()

	/**
	 * ガイダンステキストとタイトルを設定.
	 */
	@Override
	protected void initHeaderView() {

		// 外部からの連携を受ける
		recieveMediaContents();
		// Replaces the progress value set in the constructor before super.initHeaderView() runs;
		// recieveMediaContents has just filled mSizType and mContent from the intent.
		iGuidProgress = 66;

		super.initHeaderView();
	}

	/**
	 * ダイアログ作成.
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Only DIALOG_ID_CONFIRM is built here; its OK button runs mCBcancel.procOK, which leaves
		// the editor, while cancel leaves editing untouched.
		Dialog dlg = null;
		if (DIALOG_ID_CONFIRM == id) {
			dlg = Gy18xManager.createConfirmDlg(this, null,
					R.string.msg_confirm_close2edit,
					android.R.string.ok, android.R.string.cancel, true, mCBcancel);
		} else {
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	/**
	 * 共通ボタンの初期化.
	 */
	@Override
	protected void initButtons() {

		// The right header button acts as the completion button of the text-format panel; its
		// container starts hidden and only onFormatText shows it.
		mCloseBtn = (RelativeLayout) findViewById(R.id.rel_lay_hd_R);
		mImgR_Btn = (ImageView) findViewById(R.id.hd_right_img);

		if ((mCloseBtn != null) && (mImgR_Btn != null)) {

			mImgR_Btn.setImageBitmap(mEditIcon[0]);
			mCloseBtn.setVisibility(View.INVISIBLE);
			mImgR_Btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// A result of 1 triggers the action; -1 makes the listener return false so the
					// touch is not consumed; any other value is consumed without an action.
					int rt = onoffButtonImg(event, (ImageView) v, mEditIcon);
					if (1 == rt) {
						// Reverses what onFormatText did: re-enables both panels, hides the format
						// panel and close button, returns to edit mode 2 and restores the normal
						// title.
						if(mMenuPanel1 != null){
							mMenuPanel1.enable(true);
						}
						if(mMenuPanel2 != null){
							mMenuPanel2.enable(true);
						}
						if(mTextFormPanel != null){
							mTextFormPanel.setVisibility(View.INVISIBLE);
						}
						if(mCloseBtn != null){
							mCloseBtn.setVisibility(View.INVISIBLE);
						}
						if(mEditView != null){
							mEditView.setEditMode(2);
						}
						TextView title = ((TextView)findViewById(R.id.hd_title));
						if(title != null){
							title.setText(getString(R.string.hd_title_make02));
						}

					}
					return (-1 == rt)? false : true;
				}
			});
			TextView tv = (TextView) findViewById(R.id.hd_right_txt);
			if (tv != null) {
				tv.setText(getString(R.string.hd_btn_complete));
			}
		}
	}

	/**
	 * 初期化.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// With saved state the layout is rebuilt from the temporary XML. Otherwise a thread is
		// started that only posts to the UI thread, so all view building happens after onCreate
		// returns.
		if(savedInstanceState != null){
			reCreateView(savedInstanceState);
		}else{
			//起動モードで分ける
			new Thread(new Runnable() {
				@Override
				public void run() {

					// 描画
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// mContent is set only when the intent carried no media-size extra;
							// without it a blank canvas of the selected media size is built.
							if (mContent != null) {
								createFromContents();
							} else {
								initView(SelectMediaSizeActivity.MEDIA_WIDTH[mSizType]
										,SelectMediaSizeActivity.MEDIA_HEIGHT[mSizType], null, 0);
							}

							// 手書きOnOff
							setDrawScrollButtonEvent();
							// Must run after initView because the listeners act on mEditView and
							// the format panel.
							setTextFormPanelEvent();
						}
					});
				}
			}).start(); // バックグランドスレッド起動
		}
	}

	/**
	 * リターン時の処理.
	 * 
	 * <pre>
	 * ・Resultが-1でない場合のチェック文字のENABLE処理
	 * ・Resultが-1の場合の各Activityごとの処理
	 * 
	 * </pre>
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled text input started from a double-tap leaves the view in mode 3; it is reset
		// to 2 so the next double-tap can edit again. The decision button of panel 1 is re-enabled
		// on any cancel.
		if (RESULT_OK != resultCode) {
			//データの受信なし
			if (MYID_TEXT_INP == requestCode) {
				if (3 == mEditView.getEditMode()) {
					mEditView.setEditMode(2);
				}
			}
			if(mMenuPanel1 != null){
				mMenuPanel1.enableKettei(true);
			}
		} else {
			// On RESULT_OK the returned Intent is assumed to be non-null.
			Bundle ex = data.getExtras();
			switch (requestCode) {
			case MYID_TEXT_FORM: // 文字情報編集
			case MYID_TEXT_INP: // 文字の追加、文字情報の設定、編集
				receiveTextData(ex, requestCode);
				break;
			case MYID_FRAM_INP: // フレーム選択
			case MYID_PICT_INP: // イラスト選択
				receiveImageData(ex, requestCode);
				break;
			// Confirm screen succeeded: report RESULT_OK upward with an empty intent and close the
			// editor.
			case MYID_CONFIRM: // 保存確認
					//コンテンツの受け渡し
					Intent inrt = new Intent();
					setResult(RESULT_OK, inrt);
					finish();
				break;

			}
		}
	}

	/**
	 * 終了時の処理.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Lgd("MakeFreeActivity", "---onDestroy finish:" + isFinishing());
		// Resources are released only when the activity is really finishing, not on a
		// configuration change, so a recreated instance can still be rebuilt from the temp file.
		if (isFinishing()) {

			Lgd("MakeFreeActivity", "vvProcDestroy");
			if (mMenuPanel2 != null) {
				mMenuPanel2.destroy();
			}

			if (mMenuPanel1 != null) {
				mMenuPanel1.destroy();
			}

			for(int i = 0; i < mFontBtIcon.length; i++){
				if(mFontBtIcon[i] != null){
					mFontBtIcon[i].recycle();
					mFontBtIcon[i] = null;
				}
			}

			// Recycles every cached bitmap. Edit-view items hold these same Bitmap objects, so
			// this has to happen with the view's own destroy and only at final teardown.
			if(mImageArry != null){
				for(int i = 0; i < mImageArry.size(); i++){
					BitmapInfo tmp = mImageArry.get(i);
					if(tmp.mBmp != null){
						tmp.mBmp.recycle();
					}
					tmp.mBmp = null;
				}
				mImageArry.clear();
				mImageArry = null;
			}

			if (mEditView != null) {
				mEditView.destroy();
				mEditView = null;
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//ファイルに保存
		int n = saveTemporary();
		String xpth = StampFileManager.saveXMLContent(getPackageName(), n, mSizType ,(byte) 4, TEMP_FILENAME);
		outState.putString(KEY_TEMP_PATH, xpth);
	}

	/**
	 * KeyEvent発行.
	 * 
	 * @see jp.co.dradania.vp.stcad10.GuidanceActivity
	 *      #dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Once the edit view exists, Back is fully consumed. Both down and up return true so
		// default back handling never runs, and the dialog or exit happens only on ACTION_UP.
		boolean rt;
		if(mEditView == null){
			rt = super.dispatchKeyEvent(event);
		}else{
			if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
				rt = super.dispatchKeyEvent(event);
			}else{
				if(event.getAction() == KeyEvent.ACTION_UP){
					if(mEditView.IsChanged()){
						//編集された時
						showDialog(DIALOG_ID_CONFIRM);
					}else{
						//編集なし＝何もせず帰る
						returnSelectImage();
						finish();
					}
				}
				rt = true;

			}
		}

		return rt;
	}

	/**ステッカー選択に戻る*/
	private void returnSelectImage(){

		// With passed content whose end step is positive, SelectImageItemActivity is reopened with
		// fixed extras. With no content, RESULT_CANCELED is set. Content with end step 0 starts
		// nothing and sets no result.
		if(mContent != null){
			//ステッカ選択からの連携の場合
			if(mContent.getEndStep()>0){
				//ステッカ選択でクリアされた場合
				Intent in = new Intent(getApplicationContext(), SelectImageItemActivity.class);
				if(in != null){
					in.putExtra("ImageType", (byte)48);
					in.putExtra("ImageCategory", 268435456);
					in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(in);
				}
			}
		}else{
			//キャンセルコードを渡し終了
			Intent inrt = new Intent();
			setResult(RESULT_CANCELED, inrt);
		}
	}


	/**
	 * itms and num are used only when restoring: num items are read and itms[num] is left out.
	 * With null itms an empty canvas with only an empty hand-draw layer is built.
	 */
	private void initView(int w, int h ,StampFileManager.XmlItem[] itms,int num){
		mMenuPanel2 = new MakeMenuPanel2(this, 0);
		mMenuPanel2.setOnCallBack(mCBMenuPanel);

		mImageArry = new ArrayList<BitmapInfo>();

		// 編集Viewの作成
		mEditView = new MakeFreeEditView(this, new Rect(0, 0, w, h));
		//ガイドView
		SelectedRectView selv = new SelectedRectView(this);

		mDrawView = new HandDrawView(this, true);
		mDrawView.setNameOfDraw(getLocalClassName());

		mDrawView.setOnMyEvent(mCBDrawArea);

		FrameLayout f = (FrameLayout) findViewById(R.id.frm_lay_center);

		// Returning here leaves MenuPanel1 uncreated and no views added to the frame.
		if ((mEditView == null) || (f == null) || (selv == null)) {
			return;
		}

		selv.setClickable(false);
		selv.setScrollContainer(false);
		mEditView.setSelectView(selv);
		if(itms != null){
			//ファイルからの復元
			boolean bhand = false;
			boolean bpict = false;
			boolean btext = false;
			// Type 3 becomes the hand-draw bitmap and type 0 is text. Every other type is
			// image-backed and is cached with category 268435456, which is at least 256, so
			// saveTemporary later treats its path as a file rather than an asset.
			for(int i = 0; i < num; i ++){
				if(3 == itms[i].mItemType ){
					//手書き
					mEditView.setHandDrawView(mDrawView,itms[i].mBmp);
					bhand = true;
				}else{
					//アイテムの作成
					if(0 == itms[i].mItemType){
						btext = true;
					}else{
						// Type 2 matches the value saveTemporary writes for the frame item, so
						// frames do not enable the picture trash button.
						if(2 != itms[i].mItemType){
							bpict = true;
						}

						//Bitmap作成
						BitmapInfo bi = new BitmapInfo();
						bi.path = itms[i].mTmpPth;
						bi.mBmp = itms[i].mBmp;
						bi.iCategory = 268435456;
						mImageArry.add(bi);
					}
					//アイテム追加
					mEditView.addXMLItem(itms[i],getFilesDir().getPath());

				}
			}
			// Trash button index 0 is pictures and 2 is text, the same indexes onChangeStatus and
			// onTrashImage use.
			mMenuPanel2.enableTrash(bpict,0);
			mMenuPanel2.enableTrash(btext,2);
			// The hand-draw layer is always attached, empty when the restored file had no type-3
			// entry.
			if(!bhand){
				mEditView.setHandDrawView(mDrawView,null);
			}
			mEditView.drawAllItems(false);
		}else{
			mEditView.setHandDrawView(mDrawView,null);
		}
		// Mode 1 is the same mode onChangeStatus(0) selects, so the editor opens on the picture
		// tab state.
		mEditView.setEditMode(1); // 編集モード設定
		mEditView.setOnMyEvent(mViewArea);

		// Each addView at index 0 inserts below what is already there, so the drawing order from
		// bottom to top ends as mEditView, mDrawView, selv.
		f.addView(selv, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		f.addView(mDrawView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		f.addView(mEditView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));


		// タイトルパネルを設置
		mMenuPanel1 = new MenuPanel1(this, -1, true);
		mMenuPanel1.setOnEventCallBack(mMenuPanel2.getOnEventCallBack());

		// Zoom uses the media dimensions for mSizType rather than the width and height passed in.
		setZoomParam(mEditView, SelectMediaSizeActivity.MEDIA_WIDTH[mSizType] ,SelectMediaSizeActivity.MEDIA_HEIGHT[mSizType], mSizType);

	}

	/**
	 * The XML is parsed on a background thread; only initView and the button setup are posted to
	 * the UI thread. Nothing is built if loading returns null.
	 */
	private void reCreateView(Bundle ex){
		if(ex != null){
			String xpth = ex.getString(KEY_TEMP_PATH);
			new Thread(new Runnable() {
				@Override
				public void run() {
					StampFileManager.XmlItem[] itms =
							StampFileManager.loadXMLContent(getPackageName(),null,xpth);
					if(itms != null){

						// The last element holds the canvas size, not an item. For a 4-element
						// array, num is 3, items 0 to 2 are loaded and itms[3] sets mSizType.
						int num = (itms.length -1);
						mSizType = SelectMediaSizeActivity.findMediaSizeType((int)itms[num].width(), (int)itms[num].height());
						// 描画
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initView(SelectMediaSizeActivity.MEDIA_WIDTH[mSizType]
										,SelectMediaSizeActivity.MEDIA_HEIGHT[mSizType], itms, num);

								// 手書きOnOff
								setDrawScrollButtonEvent();
								setTextFormPanelEvent();
							}
						});
					}
				}
			}).start(); // バックグランドスレッド起動
		}
	}


	/**
	 * コンテンツからの復元.
	 */
	private void createFromContents() {

		// Runs on the UI thread, posted from onCreate, so loading here blocks the UI until it
		// finishes.
		StampItemData cnt = null;
		StampFileManager.XmlItem []itms = null;
		int num = 1;

		// Type 1 is a saved XML layout. A category below 256 loads from the app's assets, anything
		// else from a file path.
		if (1 == mContent.getContentType()) {
			AssetManager am = null;
			if(mContent.getCategory() < 256){
				am = this.getResources().getAssets();
			}
			itms =
				StampFileManager.loadXMLContent(getPackageName(),am,mContent.getFilePath());

			if(itms == null){
				return;
			}
			// Same convention as reCreateView: the final element carries the canvas size.
			num = (itms.length -1);
		} else {
			//出発点として画像を配置
			cnt = mContent;

			// For a single image, two elements are made: [0] is the picture item, and [1] only
			// carries the canvas size. Both get right and bottom from the bitmap, so a 300×200
			// image gives findMediaSizeType a 300×200 canvas, and num stays 1.
			itms = new StampFileManager.XmlItem[2];
			for(int i = 0; i < 2; i ++){
				itms[i] = new StampFileManager.XmlItem();
			}
			//イラストの場合
			if (cnt.getCategory() < 256) {
				//読み込み
				itms[0].mBmp = StampFileManager.loadBasicImage(this.getResources().getAssets(), cnt.getFilePath());

			} else {
				itms[0].mBmp = StampFileManager.loadImage(cnt.getFilePath() ,0);
			}
			// On a failed decode no view is built at all and the screen stays empty.
			if(itms[0].mBmp == null){

				return;
			}

			itms[0].mTmpPth = cnt.getFilePath();
			itms[0].right =  itms[1].right = (float) (itms[0].mBmp.getWidth());
			itms[0].bottom = itms[1].bottom = (float) (itms[0].mBmp.getHeight());
			itms[0].mItemType = 1;
		}

		mSizType = SelectMediaSizeActivity.findMediaSizeType((int)itms[num].width(), (int)itms[num].height());
		initView(SelectMediaSizeActivity.MEDIA_WIDTH[mSizType]
				,SelectMediaSizeActivity.MEDIA_HEIGHT[mSizType], itms, num);

	}

	/**
	 * 外部との連携を行う.
	 * 
	 */
	private void recieveMediaContents() {

		// When KEY_MEDIA_TYP is missing, getInt returns -1, so "ViewContents" is read instead and
		// mSizType is set to 0 until createFromContents recomputes it.
		Bundle ex = this.getIntent().getExtras();
		if (ex != null) {
			mSizType = ex.getInt(KEY_MEDIA_TYP, -1);
			if (mSizType < 0) {
				mContent = (StampItemData) ex.getSerializable("ViewContents");
				mSizType = 0;
			}

		}
	}

	/**
	 * 文字情報を呼び出し元から受信.
	 * 
	 */
	private void receiveTextData(Bundle ex, int ireq) {
		// Handles two results. A text-input result adds a new text, or in mode 3 replaces the
		// selected one. A font result changes only the selected text's font.
		DataText dt;

		//編集Viewまだ生成されてない場合
		if(mEditView == null || ex == null){
			return;
		}

		DataText inp;

		if (MYID_TEXT_FORM != ireq) {	//文字自体の編集の場合
			StampItemData item = (StampItemData)ex.getSerializable("TextItemInput");
			if(item == null){
				return;
			}
			// Mode 3 means an existing text is being edited. The selected item's DataText is
			// copied so spacing and font stay, and only the text, vertical, black and layout
			// values are taken from the input.
			if (3 != mEditView.getEditMode()) {
				mEditView.addText(item.getDataText(), true);
			} else {

				inp = item.getDataText();
				dt = getCurrentText();
				if ((dt == null) || (inp == null)) {
					return;
				}

				// 編集
				String newtxt = inp.getText();

				boolean virt = inp.isVertical();
				boolean black = inp.isBlack();
				byte lay = inp.getLayout();
				inp = new DataText(dt);
				inp.setText(newtxt);
				inp.setVerticalMode(virt);
				inp.setBlackMode(black);
				inp.setLayout(lay);

				mEditView.updateText(inp, false);

				mEditView.setEditMode(2);
			}

		}else{
			StampItemData fnt = (StampItemData)ex.getSerializable("SelectFont");
			if(fnt == null){
				return;
			}
			inp = fnt.getDataText();
			dt = getCurrentText();
			if ((dt == null) || (inp == null)) {
				return;
			}

			String sname = inp.getTypeName();
			DataText inp1 = new DataText(dt);

			// Null-safe comparison of font names; the item is updated only if the chosen font
			// differs from the current one.
			if ((sname == null) ? (inp1.getTypeName() != null) : !sname.equals(inp1.getTypeName())) {
				inp1.setTypeName(sname,true);

				mEditView.updateText(inp1, true);

				// Refreshes the format panel from the updated item so the font-name label and
				// typeface follow the change.
				initTextFormPanel(mEditView.getTouchItem().getText());
			}
		}

		// Any accepted text result enables the text trash button (index 2).
		if (mMenuPanel2 != null) {
			mMenuPanel2.enableTrash(true,2);
		}
	}

	/**
	 * イメージデータ（フレーム，イラスト）を呼び出し元から受信.
	 * 
	 */
	private void receiveImageData(Bundle ex, final int ireq) {
		// Decoding runs on a new thread. A bitmap already cached for the same path is reused, so
		// several items can share one Bitmap. Adding to the edit view is posted back to the UI
		// thread.
		Lge("MakeFreeActivity", "receiveImageData:");

		//編集Viewまだ生成されてない場合
		if(mEditView == null || ex == null){
			return;
		}
		StampItemData tmpItem = (StampItemData)ex.getSerializable("BmpItemInput");
		if(tmpItem == null){
			return;
		}
		Lgd("MakeFreeActivity", "add bmp thread!!!");
		final StampItemData item = tmpItem;
		// ここから別スレット処理--------------------------------------------------------------->
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Requests a garbage collection before decoding, which may allocate a large
				// bitmap.
				System.gc();

				String spath = item.getFilePath();
				BitmapInfo tmp = null;
				int i = 0;
				for(i = 0; i < mImageArry.size();i++){
					tmp = mImageArry.get(i);
					if(spath.equals(tmp.path)){
						break;
					}
				}
				// The search leaves i equal to the list size when no path matched; tmp is null
				// only when the list was empty.
				if((tmp == null) || (mImageArry.size() == i)){
					try{
						//ファイルから読み出し
						tmp = new BitmapInfo();
							tmp.path = spath;
							tmp.iCategory = item.getCategory();
							if (tmp.iCategory < 256) {
								tmp.mBmp = StampFileManager.loadBasicImage(getResources().getAssets(), spath);

							} else {
								tmp.mBmp = StampFileManager.loadImage(spath ,0);
							}

						}catch(OutOfMemoryError oomErr){
							oomErr.printStackTrace();
						}finally{
						// A null bitmap covers both a decode that returned null and an
						// OutOfMemoryError. The error dialog is posted to the UI thread and the
						// image is not cached or added.
						if((tmp == null) || (tmp.mBmp == null)){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showDialog(25226770);

								}
							});
							return;
						}
						mImageArry.add(tmp);
					}
				}
				final Bitmap inimg = tmp.mBmp;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						int md = 0;
						// A frame goes to addFrame and enables trash index 1; anything else is
						// added as a picture with the item's size type and enables index 0.
						if(MYID_FRAM_INP == ireq){
							mEditView.addFrame(inimg, true);
							md = 1;
						}else{
							mEditView.addPict(inimg, true, item.getBmpSizeType());
						}

						if (mMenuPanel2 != null) {
							mMenuPanel2.enableTrash(true,md);
						}
					}
				});

			} // 処理終了
		}).start(); // バックグランドスレッド起動
		// <---------------------------------------------------------------
	}

	/**
	 * 手書きON/OFFボタン処理
	 * 
	 */
	private void setDrawScrollButtonEvent() {

		// The toggle starts checked and hidden; the pen callbacks and onChangeStatus(3) show it.
		// Unchecking it stops the hand-draw view taking touches, which lets touches reach the
		// views below.
		mDrawScroll = (ToggleButton) findViewById(R.id.toggle_drawonoff);
		if (mDrawScroll != null) {
			mDrawScroll.setChecked(true);
			mDrawScroll.setVisibility(View.INVISIBLE);
			mDrawScroll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mDrawScroll.isChecked()) {

						if (mDrawView != null) {
							mDrawView.enableTouch(true);
						}

					} else {
						if (mDrawView != null) {
							mDrawView.enableTouch(false);
						}
						if (mMenuPanel2 != null) {
							mMenuPanel2.hideBalloon();
						}
					}
				}
			});
		}

	}
	/**
	 * 選択中アイテムのテキストを取得.
	 * 
	 * @return DataText
	 */
	private DataText getCurrentText() {

		// Returns null when there is no edit view, no touched item, or the touched item has no
		// text.
		DataText text = null;
		if(mEditView != null){
			MakeFreeEditView.ItemInfo itm = mEditView.getTouchItem();
			if (itm != null) {
				text = itm.getText();
			}

		}

		return text;
	}
	/**
	 * テキスト編集パネルのテキスト、色切り替え.
	 * 
	 */
	private void setTextFormPanelEvent() {
		// Two nine-patch bitmaps are decoded for the font button; index 0 is shown first and
		// onoffButtonImg switches between them on touch.
		mTextFormPanel = (RelativeLayout) findViewById(R.id.rel_lay_tx_form_inp);
		if (mTextFormPanel != null) {
			
			mFontBtIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120201_btn_font);
			mFontBtIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120201_btn_font_d);
			//フォント編集ボタン
			ImageView fnt = (ImageView)mTextFormPanel.findViewById(R.id.imageFontBt);
			if(fnt != null){
				final NinePatchDrawable[] drwFontBt  = {
						new NinePatchDrawable(getResources(), mFontBtIcon[0],
								mFontBtIcon[0].getNinePatchChunk(), null, null),
						new NinePatchDrawable(getResources(), mFontBtIcon[1],
								mFontBtIcon[1].getNinePatchChunk(), null, null)
				};
				fnt.setImageDrawable(drwFontBt[0]);
				fnt.setOnTouchListener(
						new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {

								int rt = onoffButtonImg(event, (ImageView) v, drwFontBt);
								if (1 == rt){
									Intent in = new Intent(getApplicationContext(), SelectFontActivity.class);
									if(in != null){
										if(mEditView == null){
											return false;
										}
										// The touched item's text, if any, is sent to
										// SelectFontActivity; its result comes back as
										// MYID_TEXT_FORM.
										mEditItem = mEditView.getTouchItem();
										DataText txt = mEditItem.getText();
										if(txt != null){
											StampItemData item = new StampItemData(mEditItem.getText());
											in.putExtra("SelectFont", item);
										}

										startActivityForResult(in,MYID_TEXT_FORM);
									}
								}

								return (-1 == rt)? false : true;
							}
						}
				);
			}

			//黒文字ボタン
			ToggleButton tbn = (ToggleButton)findViewById(R.id.toggleBlack);
			if(tbn != null){
				tbn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View tbb) {
								((ToggleButton)tbb).setChecked(true);
								DataText dt = getCurrentText();
								if(dt != null){
									if(!dt.isBlack()){
										DataText inp  = new DataText(dt);
										inp.setBlackMode(true);
										mEditView.updateText(inp, false);
										ToggleButton tbw = (ToggleButton) findViewById(R.id.toggleWhite);
										if(tbw != null){
											tbw.setChecked(false);
										}
									}
								}

							}

						}
				);
			}
			//白文字ボタン
			tbn = (ToggleButton)findViewById(R.id.toggleWhite);
			if(tbn != null){
				tbn.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View tbw) {
							((ToggleButton)tbw).setChecked(true);
							DataText dt = getCurrentText();

							if(dt != null){
								if(dt.isBlack()){
									DataText inp  = new DataText(dt);
									inp.setBlackMode(false);
									mEditView.updateText(inp, false);
									ToggleButton tbb = (ToggleButton) findViewById(R.id.toggleBlack);
									if(tbb != null){
										tbb.setChecked(false);
									}
								}
							}
						}

					}
				);

			}
			//左寄せ
			tbn = (ToggleButton)mTextFormPanel.findViewById(R.id.togglePosLT);
			// The three placement buttons set layout 0, 1 or 2, updating the text only on change.
			// setLocation always runs afterwards, because a ToggleButton click flips its own state
			// and would otherwise leave the pair out of step.
			tbn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataText dt = getCurrentText();
						if(dt != null){
							if(dt.getLayout() != 0){
								DataText inp  = new DataText(dt);
								inp.setLayout((byte) 0);
								mEditView.updateText(inp, false);
							}

							setLocation((byte) 0);
						}
					}
				}
			);
			//中央
			tbn = (ToggleButton)mTextFormPanel.findViewById(R.id.togglePosCC);
			tbn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataText dt = getCurrentText();
						if(dt != null){
							if(1 != dt.getLayout()){
								DataText inp  = new DataText(dt);
								inp.setLayout((byte) 1);
								mEditView.updateText(inp, false);
							}
							setLocation((byte) 1);
						}
					}
				}
			);
			//右
			tbn = (ToggleButton)mTextFormPanel.findViewById(R.id.togglePosRB);
			tbn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataText dt = getCurrentText();
						if(dt != null){
							if(2 != dt.getLayout()){
								DataText inp  = new DataText(dt);
								inp.setLayout((byte) 2);
								mEditView.updateText(inp, false);
							}

							setLocation((byte) 2);
						}
					}
				}
			);
			//スペース編集
			Button btn = (Button)mTextFormPanel.findViewById(R.id.button_space_min);
			// Spacing level changes by one step per tap; no bound is checked here.
			btn.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							DataText dt = getCurrentText();
							if(dt != null){
								DataText inp  = new DataText(dt);
								inp.setTargetSpaceLv(dt.getTargetSpaceLv() - 1);
								mEditView.updateText(inp, false);
							}
						}
					}
				);
			btn = (Button)mTextFormPanel.findViewById(R.id.button_space_pls);
			btn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataText dt = getCurrentText();
						if(dt != null){
							DataText inp  = new DataText(dt);
							inp.setTargetSpaceLv(dt.getTargetSpaceLv() + 1);
							mEditView.updateText(inp, false);
						}
					}
				}
			);
			btn = (Button)mTextFormPanel.findViewById(R.id.button_space_std);
			btn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DataText dt = getCurrentText();
						if(dt != null){
							DataText inp  = new DataText(dt);
							// Resets spacing through DataText's own default rather than a value
							// held here.
							inp.setDefaltSpaceLv();
							mEditView.updateText(inp, false);
						}
					}
				}
			);

			// The panel stays hidden until onFormatText shows it for a text item.
			mTextFormPanel.setVisibility(View.INVISIBLE);

		}
	}
	/**
	 * テキスト編集パネルのトグルボタンの背景を設定し、OFFにする.
	 * 
	 */
	private void initToggleBackground(int vid ,int resid){
		// Sets the background and clears the check state; setLocation then marks the active
		// placement.
		ToggleButton tb = (ToggleButton)mTextFormPanel.findViewById(vid);
		if(tb != null){
			tb.setBackgroundResource(resid);
			tb.setChecked(false);
		}
	}
	/**
	 * 配置ボタンの選択状態を設定.
	 *
	 * @param val 配置（0:左/上 1:中央 2:右/下）
	 */
	private void setLocation(byte val){
		// Any value other than 0 or 2 selects the center button.
		ToggleButton tbL = (ToggleButton)mTextFormPanel.findViewById(R.id.togglePosLT);
		ToggleButton tbC = (ToggleButton)mTextFormPanel.findViewById(R.id.togglePosCC);
		ToggleButton tbR = (ToggleButton)mTextFormPanel.findViewById(R.id.togglePosRB);
		if((tbL != null) && (tbC != null) && (tbR != null)){
			switch(val){
			case 0:
				tbL.setChecked(true);
				tbC.setChecked(false);
				tbR.setChecked(false);
				break;
			case 2:
				tbR.setChecked(true);
				tbL.setChecked(false);
				tbC.setChecked(false);
				break;
			default:
				tbC.setChecked(true);
				tbL.setChecked(false);
				tbR.setChecked(false);
				break;
			}
		}
	}
	/**
	 * テキスト編集パネルのテキスト配置設定（縦書き、横書き対応）.
	 * 
	 */
	private void initTextFormPanel(DataText dt) {
		// Loads the panel from a DataText. The placement buttons get top/middle/bottom backgrounds
		// for vertical text and left/middle/right for horizontal, and the font label shows "システム"
		// when no font name is set.
		if ((dt == null) || (mTextFormPanel == null)) {
			return;
		}

		ToggleButton tb = (ToggleButton)mTextFormPanel.findViewById(R.id.toggleBlack);
		tb.setChecked(dt.isBlack());
		tb = (ToggleButton)mTextFormPanel.findViewById(R.id.toggleWhite);
		tb.setChecked(!dt.isBlack());

		if (dt.isVertical()) {
			initToggleBackground(R.id.togglePosLT,R.drawable.togle_btn_ps_top);
			initToggleBackground(R.id.togglePosCC,R.drawable.togle_btn_ps_mdv);
			initToggleBackground(R.id.togglePosRB,R.drawable.togle_btn_ps_bot);
		} else {
			initToggleBackground(R.id.togglePosLT,R.drawable.togle_btn_ps_lef);
			initToggleBackground(R.id.togglePosCC,R.drawable.togle_btn_ps_mdh);
			initToggleBackground(R.id.togglePosRB,R.drawable.togle_btn_ps_rig);
		}

		setLocation(dt.getLayout());

		String sname = dt.getTypeName();
		TextView tv = (TextView) findViewById(R.id.textFontName);
		if (sname == null) {
			tv.setText("システム");
		} else {
			tv.setText(sname);
		}
		//フォントから設定
		if (dt.getTypeface() == null) {
			// When the SY_FONT_FLG bits are all set, the low 8 bits index SY_FONTS; for example
			// SY_FONT_FLG|2 picks SY_FONTS[2]. Otherwise the font is loaded from its TTF path.
			int ityp = dt.getFontType();
			Typeface tmp = null;
			if (SelectFontActivity.SY_FONT_FLG
					== (SelectFontActivity.SY_FONT_FLG & ityp)) {
				tmp = Typeface.create(
						SelectFontActivity.SY_FONTS[ityp & 0xff].mTy,
						SelectFontActivity.SY_FONTS[ityp & 0xff].mSt);

			} else {
				//TTF読み込み
				String path = dt.getFontNamePath();
				if(path != null){
					tmp = Typeface.createFromFile(path);
				}
			}
			if (tmp != null) {
				tv.setTypeface(tmp);
			}
		} else {
			tv.setTypeface(dt.getTypeface());
		}

	}

	/**
	 * Writes the XML entries in index order: regular items first, then the frame, then the hand
	 * drawing, and returns how many were written. For example, 2 items plus frame plus drawing
	 * yield indexes 0 to 3 and return 4.
	 */
	private int saveTemporary(){
		AssetManager am = this.getResources().getAssets();
		int n = 0;
		if(mEditView == null){
			return n;
		}
		MakeFreeEditView.ItemInfo[] itms = mEditView.getItems();
		if(itms != null){
			for(n = 0; n < itms.length ;n++){
				Lgd("MakeFreeAct", "item l:" + itms[n].left + "  r:" + itms[n].right + "  b:" + itms[n].bottom + "  t:" + itms[n].top);
				if(itms[n].getBitmap() != null){
					//イラストかフレーム
					//ファイルの場所を探す
					BitmapInfo tmp  = null;
					// The source path is found by comparing Bitmap references, which matches
					// because items hold the very objects cached in mImageArry.
					for(int i = 0; i < mImageArry.size(); i++){
						tmp = mImageArry.get(i);
						if(itms[n].getBitmap() == tmp.mBmp){
							break;
						}
					}
					if(tmp != null){
						// The asset manager is passed only for categories below 256, the same
						// split used when the image was loaded.
						if(tmp.iCategory < 256){
							StampFileManager.saveXMLItemBmp(getPackageName(),am,tmp.path,itms[n],n,(byte) 1);
						}else{
							StampFileManager.saveXMLItemBmp(getPackageName(),null,tmp.path,itms[n],n,(byte) 1);

						}
					}
				}else{
					//テキスト
					StampFileManager.saveXMLItemTxt(getPackageName(),itms[n],n);
				}
			}
		}
		//フレーム
		MakeFreeEditView.ItemInfo frm = mEditView.getFrameItem();
		if(frm != null){
			BitmapInfo tmp  = null;
			for(int i = 0; i < mImageArry.size(); i++){
				tmp = mImageArry.get(i);
				if(frm.getBitmap() == tmp.mBmp){
					break;
				}
			}
			if(tmp != null){
				if(tmp.iCategory < 256){
					StampFileManager.saveXMLItemBmp(getPackageName(),am,tmp.path,frm,n,(byte) 2);
				}else{
					StampFileManager.saveXMLItemBmp(getPackageName(),null,tmp.path,frm,n,(byte) 2);
				}
				n++;
			}
		}

		//手書き
		MakeFreeEditView.ItemInfo drw = mEditView.getHandItem();
		if(drw != null){
			//画像の保存
			String spath = StampFileManager.saveDrawTemporary(drw.getBitmap(), this);
			if(spath != null){
				StampFileManager.saveXMLItemBmp(getPackageName(),null,spath,drw,n,(byte) 3);
				n++;
			}
		}

		return n;
	}
	/**
	 * 印刷確認画面に遷移.
	 * 
	 */
	private void procNextActivity() {

		// The item count from saveTemporary goes into the content object so ConfirmSaveActivity
		// knows how many entries to read; its result comes back as MYID_CONFIRM.
		int n = saveTemporary();
		// 印刷確認画面に遷移
		Intent in = new Intent(getApplicationContext(), ConfirmSaveActivity.class);
		if (in != null) {
			StampItemData cntnt = new StampItemData((byte) 4, n);
			cntnt.setBmpSizeType(mSizType);
			cntnt.setEndStep(68);
			in.putExtra("ViewContents", cntnt);
			startActivityForResult(in, MYID_CONFIRM);
		}
	}

	/** メニューパネル用コールバック */
	private final MakeMenuPanel2.OnCallBack mCBMenuPanel = new MakeMenuPanel2.OnCallBack() {

		// The md values used in these callbacks are 0 for pictures, 1 for frame, 2 for text and 3
		// for hand drawing. Trash buttons exist for the first three only.
		@Override
		public void onUndo(int md) {
			if((mEditView == null) || (mMenuPanel2 == null)){
				return;
			}
			Lgd("MakeFreeAct","Undo!! >:" +md);
			// A positive result from undo(false) keeps the undo button enabled; elsewhere
			// undo(true) is called only to refresh that button.
			boolean btmp = (mEditView.undo(false) > 0)? true :false;
			mMenuPanel2.enableUndo(btmp);

			if (3 != md) {
				if (0 == md) {
					btmp = mEditView.findItemType(true);
				} else if(2 == md){
					btmp = mEditView.findItemType(false);
				} else if(mEditView.getFrameItem() != null){
					btmp = true;
				}else{
					btmp = false;
				}
				mMenuPanel2.enableTrash(btmp,md);
			}
		}

		@Override
		public void onBlackPen(float w) {

			// Each pen callback switches to mode 8, selects the tool and width, then shows the
			// hand-draw toggle checked and enables drawing touches.
			mEditView.setEditMode(8);
			mEditView.selectBlackPen();
			mEditView.setPenWidth(w);
			if(mDrawScroll != null){
				mDrawScroll.setChecked(true);
				mDrawScroll.setVisibility(View.VISIBLE);
			}
			if(mDrawView != null){
				mDrawView.enableTouch(true);
			}

		}

		@Override
		public void onWhitePen(float w) {

			mEditView.setEditMode(8);
			mEditView.selectWhitePen();
			mEditView.setPenWidth(w);
			if(mDrawScroll != null){
				mDrawScroll.setChecked(true);
				mDrawScroll.setVisibility(View.VISIBLE);
			}
			if(mDrawView != null){
				mDrawView.enableTouch(true);
			}
		}

		@Override
		public void onEraser(float w) {

			mEditView.setEditMode(8);
			mEditView.selectEraser();
			mEditView.setPenWidth(w);
			if(mDrawScroll != null){
				mDrawScroll.setChecked(true);
				mDrawScroll.setVisibility(View.VISIBLE);
			}

			if(mDrawView != null){
				mDrawView.enableTouch(true);
			}

		}

		@Override
		public void onTrashTegaki() {
			Lgd("MakeFreeAct", "Trash!!:");
			// The erase is logged with -2 and -1 so it shows in the undo state, and the undo
			// button is then refreshed.
			mEditView.eraseAllHandDraw();
			mEditView.AddEditLogHnd(-2,-1) ;
			if (mMenuPanel2 != null) {
				boolean btmp = mEditView.undo(true) > 0;
				mMenuPanel2.enableUndo(btmp);
			}
		}

		@Override
		public void onAddImage(int md) {
			// md 0 opens the illustration category picker. Any other md opens frame selection
			// filtered by the current media size.
			if(md == 0){

				Intent in = new Intent(getApplicationContext(), SelectCategoryActivity.class);
				if(in != null){
					in.putExtra("CategoryMode",(byte)2);
					startActivityForResult(in,MYID_PICT_INP);
				}
			}else{
				Intent in = new Intent(getApplicationContext(), SelectImageItemActivity.class);
				if(in != null){
					in.putExtra("ImageCategory",mSizType);
					in.putExtra("ImageType",(byte)80);
					startActivityForResult(in,MYID_FRAM_INP);
				}
			}
		}

		@Override
		public void onTrashImage(int md) {
			if((mEditView == null) || (mMenuPanel2 == null)){
				return;
			}
			// Deletes the selected item, then enables the trash button only if something of that
			// kind remains.
			mEditView.delItem();
			boolean btmp;
			if(md == 0){
				btmp = mEditView.findItemType(true);
			}else{
				btmp = (mEditView.getFrameItem() != null)? true : false;
			}
			mMenuPanel2.enableTrash(btmp,md);

		}

		@Override
		public void onInpText() {

			Intent in = new Intent(getApplicationContext(), InputTextActivity.class);	// 画面遷移
			if(in != null){
				startActivityForResult(in, MYID_TEXT_INP);
			}
		}

		@Override
		public void onFormatText() {
			// Only an item that carries text opens the format panel. Mode 3 and the close button
			// are set only when the close button exists, and both menu panels are disabled until
			// the close button is used.
			if(mEditView != null){
				MakeFreeEditView.ItemInfo itm =mEditView.getTouchItem();
				if(itm != null){
					DataText dt = itm.getText();
					if(dt != null){

						mTextFormPanel.setVisibility(View.VISIBLE);
						if(mCloseBtn != null){
							initTextFormPanel(itm.getText());
							mEditView.setEditMode(3);
							mCloseBtn.setVisibility(View.VISIBLE);
						}
						if(mMenuPanel1 != null){
							mMenuPanel1.enable(false);
						}
						if(mMenuPanel2 != null){
							mMenuPanel2.enable(false);
						}
						TextView title = ((TextView)findViewById(R.id.hd_title));
						if(title != null){
							title.setText(getString(R.string.txt_mn2_tx_form));
						}
					}
				}
			}
		}

		@Override
		public void onTrashText() {
			if((mEditView == null) || (mMenuPanel2 == null)){
				return;
			}
			mEditView.delItem();
			boolean btmp = mEditView.findItemType(false);
			mMenuPanel2.enableTrash(btmp,2);
		}

		@Override
		public void onChangeStatus(int mode) {
			if((mEditView == null) || (mMenuPanel2 == null)){
				return;
			}
			boolean btmp = false;
			// Maps the tab to an edit mode and guidance text: 0 gives mode 1 and 1 gives mode 4,
			// each with its own trash check; 2 gives mode 2. 4 saves and leaves without updating
			// guidance. Any other value, such as 3, only changes the guidance text.
			switch(mode){
			case 0:
				mEditView.setEditMode(1);
				idGuidTxt = R.string.txt_guid0002_1;
				btmp = mEditView.findItemType(true);
				break;
			case 1:
				mEditView.setEditMode(4);
				idGuidTxt = R.string.txt_guid0002_2;
				//ボタンの状態をチェック
				btmp = (mEditView.getFrameItem() != null)? true : false;
				break;
			case 2:
				mEditView.setEditMode(2);
				idGuidTxt = R.string.txt_guid0002_3;
				btmp = mEditView.findItemType(false);
				break;
			case 4:
				procNextActivity();
				return;
			default:
				idGuidTxt = R.string.txt_guid0002_4;
				break;
			}
			//手書きOnOff
			if (mDrawScroll != null && 3 == mode) {
				mDrawScroll.setChecked(true);
				mDrawScroll.setVisibility(View.VISIBLE);
			}else{
				mDrawScroll.setVisibility(View.INVISIBLE);
			}


			if(3 != mode){
				mMenuPanel2.enableTrash(btmp,mode);
			}
			changeGuidText();
		}
	};

	/** ダイアログコールバック */
	private final Gy18xManager.OnMyDialog mCBcancel = new Gy18xManager.OnMyDialog() {

		@Override
		public void procOK() {
				// Same exit path as Back with no changes.
				returnSelectImage();
				finish();

		}

		@Override
		public void procCANCEL() {
		}

		@Override
		public void procBack() {
		}
	};




	/** 編集画面タッチ時コールバック */
	private final MakeFreeEditView.OnMyEvent mViewArea = new MakeFreeEditView.OnMyEvent() {

		@Override
		public void TouchScroll() {

		}

		@Override
		public void DoubleTap(MakeFreeEditView.ItemInfo item ,int idx) {
			//テキストの編集

			if (mEditView != null && 3 != mEditView.getEditMode()) {
				if(item.getText() != null){
					mEditView.setEditMode(3);

					Intent in = new Intent(getApplicationContext(), InputTextActivity.class);
					if (in != null) {

						StampItemData dat = new StampItemData(item.getText());
						in.putExtra("TextItemInput", dat);
						startActivityForResult(in, MYID_TEXT_INP);
					}
				}
			}
		}

		@Override
		public void ModifyItem(int mode) {
			int md = -1;
			if((mMenuPanel1 == null) || (mMenuPanel2 == null)){
				return;
			}


			// A mode of 1 switches both panels to the picture tab and 2 to the text tab; other
			// nonzero values are ignored. Mode 0 only refreshes the undo button.
			if(mode != 0){
				if(1 == mode){
					md = 0;
				}else if(2 == mode){
					md = 2;
				}
				if(md >= 0){
					mMenuPanel1.changePanel(md, false);
					mMenuPanel2.changePanel(md);
					mMenuPanel2.enableTrash(true , md);
				}
			}else{
				//UNDOみ更新
				boolean btmp = mEditView.undo(true) > 0 ;
				mMenuPanel2.enableUndo(btmp);
			}
		}
	};

	/** 手書き用コールバック */
	private final HandDrawView.OnMyEvent mCBDrawArea = new HandDrawView.OnMyEvent() {

		@Override
		public void TouchDraw() {
			mMenuPanel2.hideBalloon();
		}


		@Override
		public void onAddPath(int n) {
			// Logs the new stroke with -2 and n-1, the same entry shape onTrashTegaki uses, then
			// refreshes the undo button.
			mEditView.AddEditLogHnd(-2,n-1);
			boolean btmp = mEditView.undo(true) > 0 ;
			mMenuPanel2.enableUndo(btmp);

		}

		@Override
		public void onMacroUndo() {
		}
	};

	//Bitmapのデータ構造
	private class BitmapInfo{
		/**
		 * Asset path when iCategory is below 256, otherwise a file path; saveTemporary relies on
		 * this split.
		 */
		public String path;
		/**
		 * The same Bitmap object is handed to the edit view, so it must stay unrecycled while any
		 * item shows it.
		 */
		public Bitmap mBmp;
		public int iCategory = 0;
	}

} // End of class
