/*
 * Start screen that checks external storage, shows a bundled splash page and, on first launch,
 * builds the app's contents before unlocking its three menu buttons. First-launch setup runs on a
 * background thread: it unzips fonts from assets and rebuilds the SQLite contents database from
 * the asset folder tree, then stores the version code on the UI thread. While mbinit is true, the
 * menu buttons stay disabled and the back key is swallowed. Each resume checks for another task of
 * this package and finishes if one exists; otherwise it reloads the banner, resets the image-list
 * tab flags and deletes edit files. The menu buttons share selectProc, which keeps press state in
 * the view tag and starts the chosen screen on release.
 */
package jp.co.dradania.vp.stcad10;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * スタート画面のアクティビティ
 */
public class StampMainActivity extends Activity {

    private static final boolean D = false;
    public static void Lgi(String st, String sm) {}

	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog; they only need to
	 * differ from each other.
	 */
	private static final int DIALOG_ID_FREESPACEEERR = 25226769;
	private static final int DIALOG_ID_STRAGEERR     = 25226753;

	/**
	 * Bundled page shown in the splash view, and also loaded into the banner view when the banner
	 * fails so that the banner stays hidden.
	 */
	private final String OPENING_HTML     = "file:///android_asset/ex2.html";
	/**
	 * The only URL the banner view navigates to itself; any other link is handed to an ACTION_VIEW
	 * intent.
	 */
	private final String BANNER_URL       = "http://www.stampapp.example/images/view/sph/";
	private final String HOWTO_URL        = "http://www.stampapp.example/howto/";

	/**
	 * Preference key holding the version code, written only after first-run setup completes; while
	 * it is absent, setup runs again on the next launch.
	 */
	public final static String SHARKEY_VERCD= "PomrieVNo"; // 初回起動判定キー

	/**
	 * Tab-state keys that initTabSetting resets to false on every resume.
	 */
	public final static String SKEY_IMG_TABR_BASIC    = "BasicImgTabR";
	public final static String SKEY_IMG_TABR_FREEFRAME= "FreeFrameImgTabR";
	public final static String SKEY_IMG_TABR_DLOAD    = "DLoadImgTabR";
	public final static String SKEY_IMG_TABR_SAVE     = "SaveImgTabR";
	public final static String SKEY_CAT_TABR_FREEITEM = "FreeItemCatTabR";

	/**
	 * Index 0 holds the normal settings icon and index 1 the pressed one; both are recycled in
	 * onDestroy.
	 */
	private Bitmap[] mSetIcon = new Bitmap[2];
	
	// 初期化フラグ
	private boolean mbinit = true;
	/**
	 * Set when onResume finds a duplicate instance; it makes onDestroy switch from deleting edit
	 * files to bringing the other task forward.
	 */
	private boolean mb_MultiNG = false;

	/**
	 * Filled by IsRunningMulti with this package's tasks whose base activity is a different class;
	 * onDestroy uses the first entry.
	 */
	private List<ActivityManager.RunningTaskInfo> mOthers = new ArrayList<ActivityManager.RunningTaskInfo>();

	/**
	 * Visibility that onPageFinished applies to the banner. It is set to VISIBLE after the banner
	 * URL is requested and reset to INVISIBLE on an error, so a failed load leaves the banner
	 * hidden and the splash shown.
	 */
	private int BannerViewParam = View.INVISIBLE;
	private WebView msplashvw = null;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stamp_main);

		// Only one dialog is shown: the mount check wins over the free-space check. Startup
		// continues either way.
		if (false == StampFileManager.isExternalStorageMountOk()) {
			showDialog(DIALOG_ID_STRAGEERR);
		}
		else if (false == StampFileManager.isAvailableSave()) {
			showDialog(DIALOG_ID_FREESPACEEERR);
		}

		// スプラッシュ
		msplashvw = (WebView) findViewById(R.id.web_splash);
		msplashvw.setVerticalScrollbarOverlay(true);
		// JavaScript is enabled for the bundled splash page.
		msplashvw.getSettings().setJavaScriptEnabled(true);
		msplashvw.loadUrl(OPENING_HTML);

		//// ヘッダーの設定
		initHeaderView();

		// PackageInfo取得
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The default of -2 stands for a missing key; any negative value is treated as a first
		// launch.
		int ivc = sp.getInt(SHARKEY_VERCD, -2);
		PackageInfo pkg = null;
		try {
			// If package info cannot be read, pkg stays null. Then no button listeners are
			// attached, and mbinit stays true, so the back key remains blocked.
			pkg = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (null != pkg) {
			// Listeners are attached while the buttons are disabled; they are enabled either right
			// away or after background setup finishes.
			setButtonEvent();
			if(ivc < 0){ // 初回起動時
				// Runs asynchronously; the include2 overlay stays visible and the buttons stay
				// disabled until the worker posts back.
				settingApplication(sp, pkg);
			}else{
				((RelativeLayout) findViewById(R.id.include2)).setVisibility(android.view.View.GONE);
				enabledButtons();
				mbinit = false;
			}
		}
	}

	// ダイアログの生成
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id returns null.
		Dialog dlg = null;
		if(DIALOG_ID_STRAGEERR == id){
			dlg = Gy18xManager.createIconErrDlg(StampMainActivity.this,R.string.msg_err_mount_externalstorage, null, false);
		}
		else if(DIALOG_ID_FREESPACEEERR == id){
			dlg = Gy18xManager.createIconErrDlg(StampMainActivity.this,R.string.msg_err_no_free_space, null, false);
		}
		return dlg;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// selectProc disables the button it launched from, so each resume re-enables all three.
		// This is skipped during setup so the buttons stay locked.
		if(!mbinit){
			enabledButtons();
		}

		// Also appends the other tasks of this package to mOthers for use in onDestroy.
		if(IsRunningMulti(this,mOthers,getComponentName().getClassName())){
			//２重起動の場合は離脱
		    Lgi("StampMainActivity", "-- Is Running Multi --");
			// finish() leads to onDestroy, which then brings the first task in mOthers to the
			// front instead of deleting edit files.
			mb_MultiNG = true;
			finish();
		}
		else{
			initBanner();

			// ページングの初期化
			initTabSetting(getApplicationContext());

			// 編集文字列のクリア
			StampFileManager.deletaEditFiles(getPackageName());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    Lgi("StampMain", "xxxx onDestroy xxx");
	    // Normal exit: edit files are deleted here as well as on resume.
	    if(false == mb_MultiNG){
			// 編集文字列を削除
			StampFileManager.deletaEditFiles(getPackageName());
	    }
	    else if (0 < mOthers.size()) {
	        // moveTaskToFront(int, int) is looked up and called by reflection with the task id and
	        // 0 flags; any failure is only printed, and the list is cleared afterwards.
	        ActivityManager aman = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        try {
				Method FuncToFront =
				aman.getClass().getMethod("moveTaskToFront", new Class[] { int.class ,int.class });
				if(null != FuncToFront)
					FuncToFront.invoke(aman, mOthers.get(0).id ,0);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
	        mOthers.clear();
	    }
	    // Releases both settings-icon bitmaps so they are not used after the activity is gone.
	    for(int i=0;i<mSetIcon.length;i++){
	    	if(null != mSetIcon[i]){
		    	mSetIcon[i].recycle();
		    	mSetIcon[i] = null;
	    	}
	    }
	}

	/**
	 * 初期化中は戻るキーのイベントを消費して無効にする。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// bOK becomes false only for back-key down or up events during initialization; returning
		// true consumes those events.
		boolean bOK = true;
		if(mbinit){ // 初期化中のみ処理する。
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					bOK = false;
			}
			else if(event.getAction() == KeyEvent.ACTION_UP){
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					bOK = false;
				}
			}
		}

		// 戻るキー以外は通常処理
		if(bOK){
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/**
	 * ２重起動チェック
	 */
	static public boolean IsRunningMulti(Context con,List<ActivityManager.RunningTaskInfo> others,String myCompName){
		// c counts tasks whose top or base activity belongs to this package. For example, this
		// task plus one older task gives c = 2, so the method returns true.
		int c = 0;
		String myPkgName = con.getPackageName();
		ActivityManager aman  = (ActivityManager) con.getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every task the caller is allowed to see.
		List<ActivityManager.RunningTaskInfo> tasks = aman.getRunningTasks(Integer.MAX_VALUE);
		for (ActivityManager.RunningTaskInfo tsk : tasks) {
			String topPkgName = tsk.topActivity.getPackageName();
			String basPkgName = tsk.baseActivity.getPackageName();

			if (topPkgName.equals(myPkgName) || basPkgName.equals(myPkgName)) {
				c++;
				if (null != others) {
					// Tasks based on myCompName are skipped. The list is only appended to, so the
					// caller's list grows with each call until it is cleared.
					if (!tsk.baseActivity.getClassName().equals(myCompName)) {
						others.add(tsk);
					}
				}
			}
		}
		return (1 < c);
	}

	/**
	 * 初回起動のための設定
	 */
	static public void initEnviroment(Context con) {
		// 初回起動
		if (0 <= StampFileManager.checkOutInternal(con, SelectFontActivity.FONT_FILES)) {
			// When checkOutInternal returns a non-negative value, fntz.zip is copied from assets
			// to internal storage, unzipped, and the internal copy is then deleted.
			StampFileManager.unzipTo(
					StampFileManager.copyToInternal(con,
							"fntz.zip",con.getResources().getAssets()
							,null), con, null, null, false);
			con.deleteFile("fntz.zip");
		}

		// sqliteデータベースの構築
		String path = StampContentsDB.getDBFilePath(con);
	    Lgi("StampMain", "DB path>" + path);

		// DBファイルの存在をチェック
		if (StampContentsDB.existsDB(con)) {
			// The existing database file is removed so registBasicData builds it from scratch
			// every time setup runs.
			StampFileManager.deleteFile(path);
		}
		registBasicData(con);
	}

	/**
	 * 画像一覧の表示タブの状態を初期化
	 */
	static public void initTabSetting(Context ctx) {
		// commit writes synchronously, so later reads see all five flags as false.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(SKEY_IMG_TABR_BASIC, false);
		editor.putBoolean(SKEY_IMG_TABR_DLOAD, false);
		editor.putBoolean(SKEY_IMG_TABR_FREEFRAME, false);
		editor.putBoolean(SKEY_IMG_TABR_SAVE, false);
		editor.putBoolean(SKEY_CAT_TABR_FREEITEM, false);
		editor.commit();
	}

	//// 画面の初期化と設定//////////////////////////////
	/**
	 * ヘッダーエリアを使用しないのでVisiblityをGONEにする ロゴだけ表示 設定アイコン用意
	 */
	private void initHeaderView() {
		TextView title = (TextView) findViewById(R.id.hd_title);
		if(null !=title){
			title.setVisibility(View.GONE);
		}
		ImageView guidance = (ImageView) findViewById(R.id.hd_guidance_bar);
		if(null !=guidance){
			guidance.setVisibility(View.GONE);
		}
		ImageView lbtn = (ImageView) findViewById(R.id.hd_left_img);
		if(null !=lbtn){
			lbtn.setVisibility(View.GONE);
		}
		ImageView logo = (ImageView) findViewById(R.id.imageAppLogo);
		if(null !=logo){
			logo.setVisibility(View.VISIBLE);
		}

		ImageView set = (ImageView) findViewById(R.id.hd_right_img);
		if(null !=set){
    			// Both icon states are decoded once and swapped by the touch listener below.
    			mSetIcon[0] = BitmapFactory.decodeResource(
    					getResources(), R.drawable.a_navi_btn_setting);
    			mSetIcon[1] = BitmapFactory.decodeResource(
    					getResources(), R.drawable.a_navi_btn_setting_d);
    			set.setImageBitmap(mSetIcon[0]);

    			set.setOnTouchListener(new View.OnTouchListener() {

    				@Override
    				public boolean onTouch(View v, MotionEvent event) {
    					// The mask strips the pointer-index bits so multi-touch events compare
    					// equal to the plain actions.
    					int act = event.getAction() & MotionEvent.ACTION_MASK;
    					ImageView iv = (ImageView) v;
    					if (act == MotionEvent.ACTION_DOWN) {
    						iv.setImageBitmap(mSetIcon[1]);
    						// A true tag marks a press that is still valid; cancel or dragging
    						// outside the icon sets it to false.
    						iv.setTag(true);
    						return true;
    					} else if (MotionEvent.ACTION_UP == act) {
    						iv.setImageBitmap(mSetIcon[0]);
    						// The settings screen opens only if the finger was released while the
    						// press was still valid.
    						if ((Boolean) iv.getTag()) {
    							Intent in = new Intent(getApplicationContext(),
    									SettingPrefActivity.class);
    							startActivity(in);
    						}
    						return true;
    					} else if (MotionEvent.ACTION_CANCEL == act) {
    						iv.setImageBitmap(mSetIcon[0]);
    						iv.setTag(false);
    					} else if (MotionEvent.ACTION_MOVE == act) {
    						// The hit rect is moved to the origin so it is in the same view-local
    						// coordinates as event.getX and getY.
    						Rect rct = new Rect();
    						iv.getHitRect(rct);
    						rct.offsetTo(0, 0);
    						if (!rct.contains((int) event.getX(), (int) event.getY())) {
    							iv.setImageBitmap(mSetIcon[0]);
    							iv.setTag(false);
    						} else {
    							return true;
    						}
    					}
    					// Cancel and out-of-bounds moves fall through to here and report the event
    					// as unhandled.
    					return false;
    				}
    			});
		}
	}

	/**
	 * ネットワークが接続可能か否かに応じて webviewにバナーを表示
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initBanner(){
		// The splash is shown again on each resume until a banner load finishes successfully.
		msplashvw.setVisibility(View.VISIBLE);
		WebView webban = (WebView) findViewById(R.id.web_banner);
		if(null != webban){
			// Stops any load still running from an earlier resume before the client is replaced.
			webban.stopLoading();
			webban.getSettings().setJavaScriptEnabled(true);
			webban.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					if(null != msplashvw)
						msplashvw.setVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				}
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				    Lgi("StampMain", "xxxx ReceiveErr");
				    // Setting the flag to INVISIBLE before loading the bundled page means that
				    // page's onPageFinished keeps the banner hidden and the splash showing.
				    BannerViewParam = View.INVISIBLE;
					view.loadUrl(OPENING_HTML);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					Lgi("StampMain", "--- onPageFinished:" + BannerViewParam);
					// After a successful load the flag is still VISIBLE from initBanner, so the
					// splash is hidden and the banner shown.
					if (BannerViewParam == View.VISIBLE) {
						msplashvw.setVisibility(View.INVISIBLE);
					}
					view.setVisibility(BannerViewParam);
				}

				@Override
				//③リンクが踏まれたときに呼び出される
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Exact string match, so any other URL, even one under the same host, opens
					// externally, and true stops the WebView from navigating.
					if (!BANNER_URL.equals(url)){
						//バナーURL以外のとき、外部ブラウザを開く⇒自分のInテントを指定
						final Uri uri = Uri.parse(url);
						final Intent in = new Intent();
						in.setAction(Intent.ACTION_VIEW);
						in.setData(uri);
						startActivity(in);
						return true;
					}
					else{
						// The default handling lets the WebView load the banner URL itself.
						return super.shouldOverrideUrlLoading(view, url);
					}
				}				
			});
			//① キャッシュをクリア
			webban.clearCache(true);
			//② 非表示のまま、URLを読み込む
			webban.setVisibility(View.INVISIBLE);
			// The banner is requested while hidden; onPageFinished decides whether it becomes
			// visible.
			webban.loadUrl(BANNER_URL);
			// Set after the request is issued; the page callbacks read it later, once loading
			// finishes or fails.
			BannerViewParam = View.VISIBLE;
		}
	}

	/**
	 * ボタンのタッチ処理 離したときに次の画面を起動する
	 */
	private boolean selectProc(MotionEvent evt, View v,
			int onID, int offID, int st) {
		// Returns true for a down event and for a release that started a screen; st is forwarded
		// to startNextActivity.
		if(null != evt && null != v){
			int act = evt.getAction() & MotionEvent.ACTION_MASK;
			if (act == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(onID);
				v.setTag(true);
				return true;
			} else if (MotionEvent.ACTION_CANCEL == act) {
				v.setBackgroundResource(offID);
				v.setTag(false);
			} else if (MotionEvent.ACTION_MOVE == act) {
				Rect rct = new Rect();
				v.getHitRect(rct);
				rct.offsetTo(0, 0);
				if (!rct.contains((int) evt.getX(), (int) evt.getY())) {
					v.setBackgroundResource(offID);
					v.setTag(false);
				}
			}
			// Release is checked separately from the branches above and always restores the normal
			// background.
			if (MotionEvent.ACTION_UP == act) {
				boolean bret = false;
				Boolean on = (Boolean) v.getTag();
				if (on) {
					// The button is disabled before launching so further taps cannot start the
					// screen twice; onResume enables it again.
					v.setEnabled(false);
					startNextActivity(st);
					bret = true;
				}
				v.setBackgroundResource(offID);
				return bret;
			}
		}
		return false;
	}

	private void startNextActivity(int st) {
		Intent in = null;

		// 0 opens the editor selector, 1 opens the market screen, and 2 opens the how-to page
		// through ACTION_VIEW. Any other value starts nothing.
		switch (st) {
		case 0:
			in = new Intent(getApplicationContext(),
					SelectEditorActivity.class);
			break;
		case 1:
			in = new Intent(getApplicationContext(),
					MarketActivity.class);
			break;
		case 2:
			final Uri uri = Uri.parse(HOWTO_URL);
			in = new Intent();
			in.setAction(Intent.ACTION_VIEW);
			in.setData(uri);
			break;
		default:
			break;
		}
		if (null != in) {
			startActivity(in);
		}
	}

	/**
	 * カスタムボタンイベント設定
	 */
	private void setButtonEvent() {
		// All three buttons start disabled; enabledButtons turns them on once setup is done.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rel_main_makestamp);
		rl.setEnabled(false);
		rl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event, v, R.drawable.a_000001_btn_bkg_d, R.drawable.a_000001_btn_bkg, 0);
			}
		});
		RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.rel_main_market);
		rl1.setEnabled(false);
		rl1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return selectProc(event, v, R.drawable.a_000001_btn_bkg_d, R.drawable.a_000001_btn_bkg, 1);
			}
		});
		RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.rel_main_howto);
		rl2.setEnabled(false);
		rl2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The how-to button uses a second pair of background drawables; the first two
				// buttons share the same pair.
				return selectProc(event, v, R.drawable.a_000001_btn_bkg2_d, R.drawable.a_000001_btn_bkg2, 2);
			}
		});
	}

	/**
	 * メニューボタンを有効にする
	 */
	private void enabledButtons() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rel_main_makestamp);
		rl.setEnabled(true);
		RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.rel_main_market);
		rl1.setEnabled(true);
		RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.rel_main_howto);
		rl2.setEnabled(true);
	}

	//// 基本メニュー用データ登録 ///////////////////////////////////////////////////
	private static final String[] BaseCateNames = { "こどもイラスト",
										"おとなイラスト",
										"メッセージ",
										"装飾",
										"文字",
										"イベント",
										"フレーム" };

	/**
	 * Parallel to BaseCateNames: the category at index i reads its assets from BaseFolders[i], so
	 * the last category, フレーム, maps to "99".
	 */
	private static final String[] BaseFolders = { "11", "12", "13", "14","15", "16", "99" };

	/**
	 * These 11 entries are the columns of each row in the two registration tables below.
	 */
	public static final String[] SizeFolders ={ "001515", "013030", "024545", "033015", "046015", "056030","069045", "071530", "081560", "093060", "104590" };

	/**
	 * Indexed by idt: 0 holds items, 1 holds frames and 2 holds text.
	 */
	public static final String[] DatFolders = { "02item", "99frame","00text" };

	/**
	 * Builds the asset path from category, size and data type, lists its files sorted by name and
	 * inserts one row per file. For example, icat=0, isz=1, idt=0 gives "11/013030/02item". The
	 * same statement is rebound and executed for each file.
	 */
	private static void insNewBasicRecords(int icat, int isz, int idt, SQLiteStatement stmt,Context con){
		if(stmt != null){
			final String sfold = BaseFolders[icat]+File.separator+SizeFolders[isz]+File.separator+DatFolders[idt];
			final AssetManager am = con.getAssets();
			String[] lst = null;
			try {
				// If listing throws IOException, lst stays null and nothing is inserted for that
				// folder.
				lst = am.list(sfold);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(null != lst){
				Arrays.sort(lst);
				for(int i=0;i<lst.length;i++){
					stmt.bindString(1, (sfold+File.separator+lst[i]));
					stmt.bindLong(2, (long)icat);
					stmt.bindString(3, BaseCateNames[icat]);
					stmt.bindLong(4, (long)idt);
					stmt.bindLong(5, (long)isz);
					stmt.execute();
				}
			}
		}
	}

	// アイテムの登録有無 (行:カテゴリ 列:サイズフォルダ)
	private static final byte bskiptbl0[] = {
/*0*/  1 ,1 ,0 ,1 ,1 ,0 ,0 ,0 ,0 ,0 ,0
/*1*/ ,1 ,1 ,1 ,1 ,1 ,1 ,0 ,1 ,1 ,1 ,0
/*2*/ ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1
/*3*/ ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,0 ,0 ,0 ,1
/*4*/ ,1 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0
/*5*/ ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,0 ,1 ,1
/*6*/ ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1
	};

	// 文字の登録有無 (行:カテゴリ 列:サイズフォルダ)
	private static final byte bskiptbl1[] = {
/*0*/  0 ,1 ,1 ,1 ,1 ,1 ,0 ,1 ,1 ,1 ,0
/*1*/ ,0 ,0 ,1 ,0 ,0 ,1 ,1 ,0 ,0 ,1 ,1
/*2*/ ,0 ,0 ,1 ,0 ,1 ,1 ,1 ,0 ,0 ,1 ,1
/*3*/ ,0 ,1 ,1 ,1 ,1 ,1 ,1 ,0 ,0 ,0 ,1
/*4*/ ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0 ,0
/*5*/ ,0 ,1 ,0 ,0 ,0 ,1 ,1 ,1 ,1 ,0 ,1
/*6*/ ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1 ,1
	};

	/**
	 * 基本データー登録
	 * @param con
	 */
	private static void registBasicData(Context con) {
		// sqlite データベースを開く
		boolean bopt = true;
		StampContentsDB db = new StampContentsDB(con, bopt);
		try{
			// transactionOK is reached only if every insert ran; endInsertHandle runs in either
			// case.
			SQLiteStatement stmt = db.startInsertHandle();
			int c;
			int s;
			// データベース項目の登録
			for (c = 0; c < BaseCateNames.length - 1; c++) {
				stmt.bindString(1, BaseCateNames[c]);
				stmt.bindLong(2, (long) c);
				stmt.bindString(3, BaseCateNames[c]);
				stmt.bindLong(4, 256L);
				stmt.bindLong(5, 256L);
				stmt.execute();
				for (s = 0; s < SizeFolders.length; s++) {
					if(0 != bskiptbl0[SizeFolders.length*c+s])
					insNewBasicRecords(c, s, 0, stmt, con);
				}
			}

			// After the loop, c equals the last index (6, フレーム). Its header row uses 257 in column
			// 4, and frame files are registered for every size without consulting a table.
			stmt.bindString(1, BaseCateNames[c]);
			stmt.bindLong(2, (long) c);
			stmt.bindString(3, BaseCateNames[c]);
			stmt.bindLong(4, 257L);
			stmt.bindLong(5, 256L);
			stmt.execute();
			for (s = 0; s < SizeFolders.length; s++) {
				insNewBasicRecords(c, s, 1, stmt,con);
			}
			// Text files are registered for all seven categories, including フレーム, wherever
			// bskiptbl1 has a nonzero entry.
			for (c = 0; c < BaseCateNames.length; c++) {
				for (s = 0; s < SizeFolders.length; s++) {
					if(0 != bskiptbl1[SizeFolders.length*c+s])
					insNewBasicRecords(c, s, 2, stmt, con);
				}
			}
			db.transactionOK();
		}
		finally{
			db.endInsertHandle();
		}
		db.close();
	}


	/**
	 * アプリケーションの初期処理
	 *
	 * @param sp
	 * @param pkg
	 */
	private void settingApplication(final SharedPreferences sp,final PackageInfo pkg) {
		// Content setup runs off the UI thread, so font unzipping and database building do not
		// block the screen.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// コンテンツの初期化
				initEnviroment(StampMainActivity.this);

				// 完了後の画面更新はメインスレッドで行う
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Lgi("StampMain", "start version");
						// The version code is stored only after initEnviroment returns, so an
						// interrupted setup runs again on the next launch.
						SharedPreferences.Editor editor = sp.edit();
						// バージョンコードを登録
						editor.putInt(SHARKEY_VERCD, pkg.versionCode);
						editor.commit();

						((RelativeLayout) findViewById(R.id.include2)).setVisibility(android.view.View.GONE);
					    enabledButtons();
						// Clearing the flag lets the back key through again and lets onResume
						// re-enable the buttons.
						mbinit = false;
					}
				});
			}
		}).start();
	}

}
