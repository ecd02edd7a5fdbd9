/*
 * Shows eleven trimming-size buttons and turns a tap into a media type constant, which goes either
 * back to the caller or on to MakeFreeActivity. recieveMode picks the mode from an intent extra.
 * In query mode the choice is returned as a result and Back keeps its default handling. Otherwise
 * the choice starts MakeFreeActivity, whose RESULT_OK also closes this screen, and Back switches
 * to SelectEditorActivity. Touches pass through selectProc, which uses setActiveButtons so only
 * one button can be pressed at a time. The static tables and helpers are indexed by the MEDIA_SIZ_
 * constants and are also used by SelectedRectView.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

public class SelectMediaSizeActivity extends GuidanceActivity {
	//インテントのキー
	public static final String DATKEY_QUERY_MODE = "QueryOfSize";		//サイズのみ参照モード
	/**
	 * Result extra that holds the chosen MEDIA_SIZ_ constant; it is set only in query mode.
	 */
	public static final String DATKEY_SELECTED_TYPE = "TypeOfMedium";	//選択したサイズのタイプ
	//自身で定義したキー
	private static final int	MYID_MAKEFREE	=	0x66666661;

	/**
	 * The media type constants run from 0 to 10 and index every table below, SelectedRectView's
	 * label list and the array from calcMediaRect, so their order must match those lists.
	 */
	public static final int MEDIA_SIZ_15X15	= 0;
	public static final int MEDIA_SIZ_30X30	= 1;
	public static final int MEDIA_SIZ_45X45	= 2;
	public static final int MEDIA_SIZ_30X15	= 3;

	public static final int MEDIA_SIZ_60X15	= 4;
	public static final int MEDIA_SIZ_60X30	= 5;
	public static final int MEDIA_SIZ_90X45	= 6;
	public static final int MEDIA_SIZ_15X30	= 7;

	public static final int MEDIA_SIZ_15X60	= 8;
	public static final int MEDIA_SIZ_30X60	= 9;
	public static final int MEDIA_SIZ_45X90	= 10;
	
	/**
	 * Number of media types; it equals the length of each table, and findMediaSizeType scans from
	 * MEDIA_MAX_TYPE - 1 down to 0.
	 */
	public static final int MEDIA_MAX_TYPE	= 11;

	/**
	 * Parallel to MEDIA_HEI_E, with one entry per media type in constant order.
	 */
	public static final int [] MEDIA_WID_E = {0x01E0, 0x01E0, 0x0168, 0x01E0, 0x03C0, 0x01E0, 0x02D0, 
												 0xF0, 0xF0, 0xF0, 0x0168};
	public static final int [] MEDIA_HEI_E = {0x01E0, 0x01E0, 0x0168, 0xF0, 0xF0, 0xF0, 0x0168, 
												 0x01E0, 0x03C0, 0x01E0, 0x02D0};
	/**
	 * MEDIA_WIDTH and MEDIA_HEIGHT form the width and height pairs that findMediaSizeType matches;
	 * every pair is distinct, so a match yields exactly one type.
	 */
	public static final int [] MEDIA_WIDTH = {120, 240, 360, 240, 480, 480, 720, 
												 120, 120, 240, 360};
	public static final int [] MEDIA_HEIGHT = {120, 240, 360, 120, 120, 240, 360, 
												 240, 480, 480, 720};
	
	/**
	 * Set only by recieveMode, which runs from initHeaderView.
	 */
	private boolean mquery = false;
	
	@Override
	protected void initHeaderView(){
		// recieveMode runs first so that mquery is known when iGuidProgress is chosen; editor mode
		// uses 65, while query mode keeps the 0 set in the constructor.
		recieveMode();
		if(mquery == false){
			iGuidProgress = 65;
		}
		super.initHeaderView();
	}
	
	@Override
	protected void initButtons(){
	}

	public SelectMediaSizeActivity(){
		super();
		idLayout = R.layout.select_media;
		idTitle = R.string.txt_make0001;
		
		//ガイダンステキスト
		idGuidTxt = R.string.txt_guid0001;

		// Query mode keeps this zero; initHeaderView raises it to 65 in editor mode.
		iGuidProgress = 0;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setButtonEvents finds the layout's views by id, so it is called only after
		// super.onCreate.
		setButtonEvents();
		// mquery is set only by recieveMode through initHeaderView, so this check relies on that
		// call having already happened.
		if(mquery){
			noGuidText();
			ImageView iv = (ImageView)findViewById(R.id.hd_guidance_bar);
			if(iv != null) iv.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from MakeFreeActivity ends this screen as well; any other result leaves it
		// open, and onResume re-enables its buttons.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables all eleven buttons, undoing the disabling that selectProc did on ACTION_DOWN
		// and ACTION_UP before the next screen opened.
		setActiveButtons(null, true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// true marks the event as consumed for the early returns below.
		boolean rt = true;
		// In query mode every key, Back included, goes to the default handling.
		if(mquery){
			rt = super.dispatchKeyEvent(event);
		}else{
			// The Back press is swallowed on ACTION_DOWN so that only the release acts; on
			// ACTION_UP the screen switches to SelectEditorActivity instead of taking the default
			// path.
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					//なにもしない
					return rt;
				}
			}else if(event.getAction() == KeyEvent.ACTION_UP){
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					returnSelectEditor();
					return rt;
				}
			}
			rt = super.dispatchKeyEvent(event);
		}
		return rt;
	}
	
	//呼び出し動作の認識
	private void recieveMode(){
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mquery = extras.getBoolean(DATKEY_QUERY_MODE);
		}
	}
	
	private void returnSelectEditor(){
		// Opens SelectEditorActivity without a transition animation and then finishes this screen.
		Intent in = new Intent(getApplicationContext(), SelectEditorActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(in);
		finish();
	}
	
	private void serveOnMedia( int mediaType ){
		// Query mode returns the type to the caller under DATKEY_SELECTED_TYPE and closes; editor
		// mode opens MakeFreeActivity with it.
		if(mquery){
			Intent intent = new Intent();
			intent.putExtra(DATKEY_SELECTED_TYPE, mediaType);
			setResult(RESULT_OK, intent);
			finish();
		}else{
			callMakeFreeActivity(mediaType);
		}
	}
	
	/**
	 * Handles one touch action for a size button: onID and offID are its pressed and normal
	 * backgrounds, and msiz is its media type. ACTION_DOWN disables every other button and returns
	 * true so the view keeps getting the gesture. ACTION_CANCEL re-enables all buttons and
	 * restores the background. Any other action except ACTION_UP returns false.
	 */
	private boolean selectProc(int act, View v, int onID, int offID, int msiz){
		boolean rt = false;
		if (MotionEvent.ACTION_DOWN == act) {
			setActiveButtons(v, false);
			v.setBackgroundResource(onID);
			rt = true;
		} else if (MotionEvent.ACTION_CANCEL == act) {
			setActiveButtons(null, true);
			v.setBackgroundResource(offID);
		}
		// On release this button is disabled too, so every button is now off. A disabled view no
		// longer reaches its touch listener, so a second tap cannot serve the type again until
		// onResume re-enables the buttons.
		if (MotionEvent.ACTION_UP == act) {
			v.setEnabled(false);	
			serveOnMedia(msiz);
			rt = true;
			v.setBackgroundResource(offID);
		}
		return rt;
	}

	private void setActiveButtons(View exv, boolean bAct){
		// Sets the enabled state of all eleven size buttons except exv; passing null for exv
		// changes every one.
		RelativeLayout btn;
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_15x15);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_30x30);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_45x45);
		if(btn != exv) btn.setEnabled(bAct);
		
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_30x15);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_60x15);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_60x30);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_90x45);
		if(btn != exv) btn.setEnabled(bAct);
		
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_15x30);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_15x60);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_30x60);
		if(btn != exv) btn.setEnabled(bAct);
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_45x90);
		if(btn != exv) btn.setEnabled(bAct);

	}
	
	private void setButtonEvents(){
		// The media table and the selection effect image are hidden; only the size buttons are
		// used on this screen.
		TableLayout mdtbl = (TableLayout)findViewById(R.id.tbl_lay_media);
		mdtbl.setVisibility(View.GONE);

		ImageView iv = (ImageView)findViewById(R.id.imageSelEffect);
		iv.setVisibility(View.GONE);
		
		RelativeLayout btn;
		// Each listener passes its pressed and normal background pair and its MEDIA_SIZ_ constant
		// to selectProc. In each group the first button uses one pair, the last another, and any
		// middle ones a third.
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_15x15);
		btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_ue_d, R.drawable.a_btn_sizeselect_ue, MEDIA_SIZ_15X15);
			}
		});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_30x30);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_naka_d, R.drawable.a_btn_sizeselect_naka, MEDIA_SIZ_30X30);
			}});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_45x45);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_shita_d, R.drawable.a_btn_sizeselect_shita, MEDIA_SIZ_45X45);
			}});

		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_30x15);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_ue_d, R.drawable.a_btn_sizeselect_ue, MEDIA_SIZ_30X15);
			}});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_60x15);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_naka_d, R.drawable.a_btn_sizeselect_naka, MEDIA_SIZ_60X15);
			}});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_60x30);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_naka_d, R.drawable.a_btn_sizeselect_naka, MEDIA_SIZ_60X30);
			}});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_90x45);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_shita_d, R.drawable.a_btn_sizeselect_shita, MEDIA_SIZ_90X45);
			}});
		
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_15x30);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_ue_d, R.drawable.a_btn_sizeselect_ue, MEDIA_SIZ_15X30);
			}});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_15x60);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_naka_d, R.drawable.a_btn_sizeselect_naka, MEDIA_SIZ_15X60);
			}});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_30x60);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_naka_d, R.drawable.a_btn_sizeselect_naka, MEDIA_SIZ_30X60);
			}});
		btn = (RelativeLayout) findViewById(R.id.rel_lay_sz_45x90);
		btn.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event.getAction(), v, R.drawable.a_btn_sizeselect_shita_d, R.drawable.a_btn_sizeselect_shita, MEDIA_SIZ_45X90);
			}});

	}

	private void callMakeFreeActivity(int typ){
		// The type travels under the key "MediaType"; the outcome comes back through
		// onActivityResult.
		Intent in = new Intent(getApplicationContext(), MakeFreeActivity.class);
		//エディタに引数を渡す
		in.putExtra("MediaType", typ);
		startActivityForResult(in, MYID_MAKEFREE);
	}
	
	//該当なしの場合は -1
	public static int findMediaSizeType(int w, int h){
		int typ;
		// Scans from the last type down. With no match the loop exits with typ at -1, which is
		// returned. Example: w=240, h=480 matches index 9 (MEDIA_SIZ_30X60), while w=240, h=360
		// matches nothing and gives -1.
		for(typ = MEDIA_MAX_TYPE - 1; typ >= 0; typ--){
			if(MEDIA_WIDTH[typ] == w) if(MEDIA_HEIGHT[typ] == h) return typ;
		}
		return typ;
	}
	
	/**
	 * Builds rectangles at the origin, scaled from len, in shape groups that share RectF
	 * instances. 15x15, 30x30 and 45x45 share one square; 30x15, 60x30 and 90x45 share one 2:1
	 * rectangle; 15x30, 30x60 and 45x90 share one 1:2 rectangle. Moving a shared rectangle
	 * therefore moves every type in its group.
	 */
	public static RectF [] calcMediaRect(float len){
		float fmw;
		RectF [] rec = new RectF[MEDIA_MAX_TYPE];
		//基準長 x 0.65 で正方形
		fmw = len * 0.65f;
		// Example: len=400 gives a 260 by 260 square.
		RectF rct = new RectF(0, 0, fmw, fmw);
		rec[MEDIA_SIZ_45X45] = rec[MEDIA_SIZ_30X30] = rec[MEDIA_SIZ_15X15] = rct;
		//基準長 x 0.875 で30x15の比率
		fmw = len * 0.875f;
		// With len=400 this is 350 by 175, and the 60x15 entry below is 350 by 87.5.
		rct = new RectF(0, 0, fmw, fmw * 0.5f);
		rec[MEDIA_SIZ_90X45] = rec[MEDIA_SIZ_60X30] = rec[MEDIA_SIZ_30X15] = rct;
		//同じ幅で60x15の比率
		rec[MEDIA_SIZ_60X15] = new RectF(0, 0, fmw, fmw * 0.25f);
		//基準長 x 0.775 で15x30の比率
		fmw = len * 0.775f;
		// With len=400 this is 155 by 310, and the 15x60 entry below is 77.5 by 310.
		rct = new RectF(0, 0, fmw * 0.5f, fmw);
		rec[MEDIA_SIZ_45X90] = rec[MEDIA_SIZ_30X60] = rec[MEDIA_SIZ_15X30] = rct;
		//同じ高さで15x60の比率
		rec[MEDIA_SIZ_15X60] = new RectF(0, 0, fmw * 0.25f, fmw);
		return rec;
	}
	
}
