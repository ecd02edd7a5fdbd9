/*
 * Builds the stamp preview from an XML content file, draws it into one bitmap shown in imageView1,
 * and adds one button per text item under it. Tapping a text button opens InputTextActivity for
 * that text, and the font image opens SelectFontActivity. onActivityResult writes the returned
 * text or font into both mlstTxt and the matching entries of mitms, then redraws the same bitmap.
 * The set button saves every item through StampFileManager and opens ConfirmSaveActivity; an OK
 * from there finishes this screen with RESULT_OK. mlstTxt, mlstBtn and the text items of mitms
 * share one order, and mbExe blocks a second launch until a result arrives.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NameStampActivity extends GuidanceActivity {

	// text list key
	private static final String KEY_TEXTLIST = "KeyNameStampTxtList";
	
	// request codes
	private static final int MYID_CONFIRM = 89478480;
	/**
	 * Request code for InputTextActivity; its result carries the edited text under
	 * "TextItemInput".
	 */
	private static final int MYID_TEXT_INP = 2004318071;
	/**
	 * Request code for SelectFontActivity; its result carries the chosen font under "SelectFont"
	 * and is applied to every text item.
	 */
	private static final int MYID_TEXT_FORM = 89478484;

	// parameter
	private StampItemData mContent = null;
	/**
	 * Composed preview, redrawn in place after each edit and recycled in onDestroy.
	 */
	private Bitmap mbmJoint = null;

	// images
	private Bitmap[] mFontBtIcon = new Bitmap[2];
	private Bitmap[] mSetBtIcon = new Bitmap[2];

	/**
	 * One DataText per type 0 item of mitms that has text, in document order; index i matches the
	 * i-th such item and the button at mlstBtn index i.
	 */
	private List<DataText> mlstTxt = new ArrayList<DataText>();
	private List<Button> mlstBtn = new ArrayList<Button>();
	/**
	 * Filled by createContentBmp; every loop over it stops before its last element.
	 */
	private StampFileManager.XmlItem[] mitms = null;
	
	/**
	 * Set when a child activity is started and cleared in onActivityResult, so taps made in
	 * between start nothing.
	 */
	private Boolean mbExe = false;
	/**
	 * Index into mlstTxt and mlstBtn of the text being edited, read back from the tapped button's
	 * tag.
	 */
	private int mCurTx = 0;

	/**
	 * End step taken from the incoming content; a value above zero makes returnPreview go to
	 * SelectImageItemActivity.
	 */
	private byte minstep = 0;
	
	/**
	 * Same values as LayoutParams.MATCH_PARENT (-1) and WRAP_CONTENT (-2).
	 */
	private static final int LAY_MP = -1;
	private static final int LAY_WC = -2;
	
	/* lifecycle */
	public NameStampActivity( ) {
		super();
		idLayout = R.layout.name_stamp;
		idTitle = R.string.hd_title_txtinput;
		idGuidTxt = R.string.txt_guid0005;
		iGuidProgress = 66;
	}
	
	/* overridden methods */
	@Override
	protected void initHeaderView() {

		// Runs before the base header setup so that mContent and minstep are already filled.
		recieveContent();

		super.initHeaderView();
	}
	
	/**
	 * Empty override; this screen's buttons are wired in initExeButton and initFontButton instead.
	 */
	@Override
	protected void initButtons() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Lgi(getLocalClassName(), "--- onCreate");
		// The saved state is passed on so that restored texts and font replace the XML defaults;
		// with no content the result is null and no buttons are built.
		mbmJoint = createContentBmp(savedInstanceState);
		if (null != mbmJoint) {
			ImageView iv = (ImageView) findViewById(R.id.imageView1);
			iv.setImageBitmap(mbmJoint);
			addScrollArea();
			// Reads mlstTxt.get(0), so the content must hold at least one text item.
			initFontButton();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Lgi(getLocalClassName(), "xxx onDestroy");
		if( null != mbmJoint ){
			mbmJoint.recycle();
			mbmJoint = null;
		}
		for( int i=0; i<mFontBtIcon.length; i++ ){
			if ( null != mFontBtIcon[i] ) {
				mFontBtIcon[i].recycle();
				mFontBtIcon[i] = null;
			}
		}
		if (mitms != null) {
			// Item bitmaps are recycled with the same bound as the other loops, leaving the last
			// entry alone.
			for( int i=0; i<(mitms.length-1); i++ ){
				if( null != mitms[i].mBmp ){
					mitms[i].mBmp.recycle();
					mitms[i].mBmp = null;
				}
			}
			mlstTxt.clear();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Lgi(getLocalClassName(), "-----onActivityResult:cd=" + resultCode);

		// Cleared for every result, including a cancel, so the buttons respond again.
		mbExe = false;
		if (RESULT_OK == resultCode) {
			if( MYID_CONFIRM == requestCode ){
				Intent inrt = new Intent();
				setResult(RESULT_OK,inrt);
				finish();
			}else if (RESULT_OK != resultCode) {
				return;
			}
			// Rebuilds mlstTxt from mitms without saved state; edits already written into mitms
			// are kept.
			renewDataTextList(null);
			Bundle ex = data.getExtras();
			if (ex != null) {
				// The extra key follows the request code: "TextItemInput" for text input,
				// otherwise "SelectFont".
				StampItemData item = (StampItemData)ex.getSerializable(MYID_TEXT_INP == requestCode ? "TextItemInput": "SelectFont");
				if (null != item) {
					DataText inp = item.getDataText();
					if (null != inp) {
						if (MYID_TEXT_INP == requestCode) {
							// mCurTx selects the entry and button that started the input.
							DataText tmp = mlstTxt.get(mCurTx);
							Button btn = mlstBtn.get(mCurTx);
							btn.setText(inp.getText());

							tmp.setText(inp.getText());
							// Copies the new text into the matching mitms entry before the bitmap
							// is redrawn from mitms.
							updateItemText();

							redrawItems(mbmJoint);

							ImageView iv = (ImageView) findViewById(R.id.imageView1);
							if (null != iv) {
								iv.invalidate();
							}
						} else if (MYID_TEXT_FORM == requestCode) {
							DataText ftxt = null;
							// Every text gets the chosen font; ftxt keeps the first non-null
							// entry, whose name and typeface then go into the font label.
							for (int i = 0; i < mlstTxt.size(); i++) {
								DataText dt = mlstTxt.get(i);
								if (dt != null) {
									dt.setTypeName(inp.getTypeName(), false);
									dt.setFontType(inp.getFontType());
									dt.SetTypeface(null);
									if (ftxt == null) {
										ftxt = dt;
									}
								}
							}
							updateItemFont(inp);
							redrawItems(mbmJoint);
							
							TextView tv = (TextView) findViewById(R.id.textFontName);
							if (null != tv && !(ftxt == null)) {
								tv.setTypeface(ftxt.getTypeface());
								tv.setText(ftxt.getTypeName());
							}

							ImageView iv = (ImageView) findViewById(R.id.imageView1);
							if (null != iv) {
								iv.invalidate();
							}
						}
					}
				}
			}		
		}
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Texts in list order, then the type name of the first text as the last element. For
		// example, texts "A" and "B" in font F are saved as ["A","B","F"], which renewDataTextList
		// reads back.
		String dat[] = new String[mlstTxt.size() + 1];
		String fntnm = null;
		int i = 0;
		for (; i < mlstTxt.size(); i++) {
			DataText tmp = mlstTxt.get(i);
			dat[i] = tmp.getText();
			if (null == fntnm) {
				fntnm = tmp.getTypeName();
			}
		}
		dat[i] = fntnm;
		outState.putStringArray(KEY_TEXTLIST, dat);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back is swallowed on key down and handled on key up by returnPreview, so it never
		// reaches the default handling.
		if (KeyEvent.ACTION_DOWN == event.getAction()) {
			if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
				return true;
			}
		} else if (KeyEvent.ACTION_UP == event.getAction()) {
			if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
				returnPreview();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/* private methods */

	private void recieveContent( ) {
		Bundle ex = getIntent().getExtras();
		if( null != ex ){
			mContent = (StampItemData)ex.getSerializable("SelectItem");
			if (null != mContent) {
				minstep = mContent.getEndStep();
				Lgd("NameStamp", "st step:" + (int)minstep);
			}
		}
	}

	private void initFontButton() {
		DataText dt = mlstTxt.get(0);
		String sname = dt.getTypeName();
		TextView tv = (TextView)findViewById(R.id.textFontName);
		if (tv != null) {
			// Without a type name the label shows the fixed fallback literal.
			if (sname == null) {
				tv.setText("システム");	
			} else {
				tv.setText(sname);
			}
			if (dt.getTypeface() != null) {
				tv.setTypeface(dt.getTypeface());
			}
			mFontBtIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120201_btn_font);
			mFontBtIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120201_btn_font_d);

			ImageView fnt = (ImageView)findViewById(R.id.imageFontBt);
			if (null != fnt) {
				// Nine-patch drawables from both icons; index 0 is shown first, and the pair goes
				// to onoffButtonImg on each touch.
				final NinePatchDrawable[] drwFontBt = {
					new NinePatchDrawable(getResources(), mFontBtIcon[0], mFontBtIcon[0].getNinePatchChunk(), null, null)
						, new NinePatchDrawable(getResources(), mFontBtIcon[1], mFontBtIcon[1].getNinePatchChunk(), null, null)
						};
				fnt.setImageDrawable(drwFontBt[0]);
				fnt.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean ret = false;
						if (!mbExe) {
							int rt = onoffButtonImg(event, (ImageView)v, drwFontBt);
							// A result of 1 starts font selection with the first text's data; any
							// result other than -1 consumes the touch.
							if (1 == rt) {
								Intent in = new Intent(getApplicationContext(), SelectFontActivity.class);
								if (null != in) {
									mbExe = true;
									DataText txt = mlstTxt.get(0);
									if (null != txt) {
										StampItemData item = new StampItemData(txt);
										in.putExtra("SelectFont", item);
									}
									startActivityForResult(in, MYID_TEXT_FORM);
								}
							}
							ret = (-1 != rt) ? true: false;
						}
						return ret;
					}
				});
			}
		} 
	}

	private void addScrollArea() {
		LinearLayout lay = (LinearLayout) findViewById(R.id.lin_lay_tx_btns_area);
		// Walks backwards while addTextButtons inserts at index 0, so the final order matches
		// mlstTxt: with three texts, 2 is added, then 1 before it, then 0, giving 0, 1, 2.
		for (int i = mlstTxt.size() - 1; i >= 0; i--) {
			addTextButtons(lay, i);
		}
		initExeButton(lay);
	}

	private void addTextButtons(LinearLayout lay, int ix) {
		DataText tmp = mlstTxt.get(ix);
		if (null != tmp) {
			Button btn = new Button(this);
			btn.setText(tmp.getText());
			// The tag holds the list index that the click handler reads back into mCurTx.
			btn.setTag(ix);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mbExe) {
						mbExe = true;
						mCurTx = (Integer)v.getTag();
						Intent in = new Intent(getApplicationContext(), InputTextActivity.class);
						if (null != in) {
							DataText tmp = mlstTxt.get(mCurTx);
							StampItemData dat = new StampItemData(tmp);
							in.putExtra("TextInputMode", 0);
							in.putExtra("TextItemInput", dat);
							startActivityForResult(in, MYID_TEXT_INP);
						}
					}
				}
			});
			btn.setTextSize(20.0f);
			btn.setGravity(Gravity.LEFT);

			// After addScrollArea has run, this leaves mCurTx at 0.
			mCurTx = ix;

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LAY_MP, LAY_WC );
			lp.topMargin = 4;
			lay.addView(btn, 0, lp);

			mlstBtn.add(0, btn);
		}
	}

	private void initExeButton(LinearLayout lay) {
		TextView tv = (TextView)findViewById(R.id.text_ft_center);
		if (null != tv) {
			tv.setText(getString(R.string.txt_pem1_kettei));
			tv.setTextColor( Color.WHITE );
		}
		ImageView iv = (ImageView)findViewById(R.id.ft_center_img);
		if (null != iv) {

			mSetBtIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120201_btn_set);
			mSetBtIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_120201_btn_set_d);

			iv.setImageBitmap(mSetBtIcon[0]);
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// No mbExe check here; procNextActivity performs it.
					int rt = onoffButtonImg(event, (ImageView)v, mSetBtIcon);
					if (1 == rt) {
						procNextActivity();
					}
					return (-1 == rt) ? false: true;
				}
			});
		}
	}

	private Bitmap createContentBmp(Bundle ex) {
		Bitmap res = null;
		if (null != mContent) {
			int isz = mContent.getBmpSizeType();
			// The media size type indexes the width and height tables.
			int iw = SelectMediaSizeActivity.MEDIA_WIDTH[isz];
			int ih = SelectMediaSizeActivity.MEDIA_HEIGHT[isz];

			res = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
            AssetManager am = null;
			// Categories below 256 load from the app assets; otherwise a null AssetManager is
			// passed.
			if (mContent.getCategory() < 256) {
	            am = getResources().getAssets();
			}
			mitms = StampFileManager.loadXMLContent(this.getPackageName(), am, mContent.getFilePath() );

			if (null != mitms) {
				// The text list must exist before redrawing, because redrawItems pairs text items
				// with mlstTxt entries.
				renewDataTextList(ex);
				redrawItems(res);
			}
		}
		return res;
	}
	
	private void updateItemText() {
		// tx counts text items in order and stops at the mCurTx-th. With mCurTx 1, the first text
		// item is skipped and the second gets the text.
		int tx = 0;
		for( int i=0; i<(mitms.length-1); i++ ){
			if( null != mitms[i] ){
				if( null != mitms[i].mBmp || null != mitms[i].mTxt ){
					if( 0 == mitms[i].mItemType && null != mitms[i].mTxt ){
						if( tx == mCurTx && tx < mlstTxt.size() ) {
							DataText dt = mlstTxt.get(tx);
							mitms[i].mTxt.setText(dt.getText());
							break;
						}
						tx ++;
					}
				}
			}
		}
	}

	private void updateItemFont(DataText inp) {
		// The font goes to every text item, matching the loop over mlstTxt in onActivityResult.
		for( int i=0; i<(mitms.length-1); i++ ){
			if( null != mitms[i] ){
				if( null != mitms[i].mBmp || null != mitms[i].mTxt ){
					if( 0 == mitms[i].mItemType && null != mitms[i].mTxt ){
						mitms[i].mTxt.setTypeName(inp.getTypeName(), false);
						mitms[i].mTxt.setFontType(inp.getFontType());
					}
				}
			}
		}
	}
	
	private void renewDataTextList(Bundle ex) {

		if (null != mitms) {
			String ftnm = null;
			String[] tx = null;

			// The last saved element is the font name, and the texts are taken in order through x.
			// If that name is null, no texts are restored. With ["A","B","F"], the first text item
			// gets font F and "A", the second F and "B".
			if (null != ex) {
				// get save data
				tx = ex.getStringArray(KEY_TEXTLIST);
				if (null != tx) {
					ftnm = tx[tx.length - 1];
				}
			}
			int x = 0;
			mlstTxt.clear();
			for( int i=0; i<(mitms.length-1); i++ ){
				if( null != mitms[i] ){
					if( null != mitms[i].mBmp || null != mitms[i].mTxt ){
						if( 0 == mitms[i].mItemType && null != mitms[i].mTxt ){
							if (null != ftnm) {
								mitms[i].mTxt.setTypeName(ftnm, true);
								mitms[i].mTxt.setText(tx[x]);
								x++;
							}
							DataText tmp = new DataText( mitms[i].mTxt, mitms[i].mTxt );
							mlstTxt.add(tmp);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drawing follows mitms order: type 3 bitmaps at the origin, type 0 texts with the next
	 * mlstTxt entry (skipped once the list runs out), and any other non-empty item as a plain XML
	 * item.
	 */
	private void redrawItems(Bitmap res) {
		if (null != mitms && null != res) {
			DrawStampCanvas can = new DrawStampCanvas(res, this);
			int tx = 0;
			for( int i=0; i<(mitms.length-1); i++ ){
				if( null != mitms[i] ){
					if( null != mitms[i].mBmp || null != mitms[i].mTxt ){
						if( 3 == mitms[i].mItemType && null != mitms[i].mBmp ){
							can.drawBitmap(mitms[i].mBmp, 0, 0, null);
						}else if( 0 == mitms[i].mItemType && null != mitms[i].mTxt ){
							if( tx < mlstTxt.size() ){
								DataText dt = mlstTxt.get(tx);
								can.drawDataText(mitms[i], dt, mitms[i].mDegree, true);
								tx ++;
							}
						}else{
							can.drawXmlItem(mitms[i]);
						}
					}
				}
			}
		}
	}

	private void returnPreview() {
		// Whichever screen is chosen is started without animation: SelectImageItemActivity with
		// fixed extras when minstep is above zero, otherwise ConfirmImageActivity with the current
		// content.
		final int fg_clt = Intent.FLAG_ACTIVITY_NO_ANIMATION;
		if (null != mContent) {
			finish();
		}
	    Lgd("NameStamp", "bk step:" + (int)minstep);
		Intent in = null;
		if (minstep > 0) {
			in = new Intent(getApplicationContext(), SelectImageItemActivity.class);
		} else {
			in = new Intent(getApplicationContext(), ConfirmImageActivity.class);
		}
		if (null != in) {
			if (minstep > 0) {
				in.putExtra("ImageType", (byte) 48);
				in.putExtra("ImageCategory", 268435456);
			} else {
				in.putExtra("SelectItem", mContent);
			}
			in.setFlags(fg_clt);
			startActivity(in);
		}
		finish();
	}
	
	private void procNextActivity(){
		int ifrm = -1;
		int ihnd = -1;
		int n = 0;
		
		// Type 1 bitmaps and texts are numbered as they are met; only the last
		// type 2 and the last type 3 item are kept and numbered after them. For example, two texts
		// plus one type 1, one type 2 and one type 3 item give 0 to 2, then 3 and 4, so n ends at
		// 5.
		if( null != mitms && !mbExe){
			// Marked busy so that repeated taps do not save the items twice before the confirm
			// screen returns.
			mbExe = true;
			for( int i=0; i<(mitms.length-1); i++ ){
				if( null != mitms[i].mBmp ){
					if( 1 == mitms[i].mItemType ){
						StampFileManager.saveXMLItemBmp(this.getPackageName(), null, mitms[i].mTmpPth, mitms[i], n, (byte)1);
						n++;
					}else if( 2 == mitms[i].mItemType ){
						ifrm = i;
					}else if( 3 == mitms[i].mItemType ){
						ihnd = i;
					}
				}else if( null != mitms[i].mTxt ){
					StampFileManager.saveXMLItemTxt(this.getPackageName(), mitms[i], n);
					n++;
				}
			}
			if( 0 <= ifrm ){
				StampFileManager.saveXMLItemBmp(this.getPackageName(), null, mitms[ifrm].mTmpPth, mitms[ifrm], n, (byte)2);
				n ++;
			}
			if( 0 <= ihnd ){
				// The bitmap of the item held in ihnd is first written to a temporary file, and
				// that path is what gets saved.
				String spath = StampFileManager.saveDrawTemporary(mitms[ihnd].mBmp,this);
				StampFileManager.saveXMLItemBmp(this.getPackageName(), null, spath, mitms[ihnd], n, (byte)3);
				n ++;
			}

			Intent in = new Intent(getApplicationContext(), ConfirmSaveActivity.class);
			if (null != in) {
				// The saved item count and the end step go into the content passed to
				// ConfirmSaveActivity.
				mContent.setContentCount(n);
				mContent.setEndStep(68);
				in.putExtra("ViewContents", mContent);
				startActivityForResult(in, MYID_CONFIRM);
			}
		}
	}
}
