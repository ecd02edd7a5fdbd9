/*
 * Lets the user pick a printer found on the local Wi-Fi network and then opens a settings screen
 * for it. onCreate runs Gy18xManager.isWiFiOk and, if it passes, starts a PrinterSearchTask behind
 * a wait dialog. The scan callback either shows an error dialog or fills the list view. Tapping a
 * row stores the chosen ServerInfo in mSelPrinter and starts a Gy18xManager read, whose callback
 * stores the result in mRdData and launches DeviceSettingActivity with both as extras. mDlgId
 * records which wait dialog the read callbacks must dismiss, and mDestroyed makes callbacks that
 * arrive after onDestroy return without touching dialogs.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.dradania.vp.gy18xlib.PrinterSearchTask;
import jp.co.dradania.vp.gy18xlib.ServerInfo;

public class DeviceSettingListActivity extends Activity {
	/**
	 * Always false, so Lgi, Lge and Lgd never write to the log.
	 */
	private final boolean D = false; 
	// 印刷プリンタ設定画面へ遷移時のリクエストコード
	private static final int DEVICE_SET_ACT = 22216720;
	/**
	 * These dialog ids share onCreateDialog with error dialogs keyed by string resource ids, so
	 * they must differ from R.string.msg_search_error and R.string.msg_dev_read_error, or an
	 * earlier branch would take them.
	 */
	private static final int DIALOG_ID_FINDWAIT = 25169920;
	private static final int DIALOG_ID_READ_DEV = 25174017;
	/**
	 * Marks that there is no wait dialog for the read callbacks to dismiss.
	 */
	private static final int DIALOG_NO_ID = -1;

	private PrinterSearchTask mSearchTask = null;
	private ServerInfo mSelPrinter = null;
	private int mDlgId = DIALOG_NO_ID;				// 表示中のダイアログID

	private Gy18xManager mDevEditor = null;						// GY18x設定コントローラ 
	private DeviceListItem mRdData = null;						// GY18x設定データ
	private boolean mDestroyed = false;							// 画面破棄済みフラグ

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listview);
		setTitle(R.string.text_select_device);

		// WiFi設定確認ダイアログ
		mDlgId = Gy18xManager.DIALOG_ID_WIFI_CONFIRM;
		// When the check fails, no search is started here and mDlgId keeps the Wi-Fi confirm id.
		if(Gy18xManager.isWiFiOk(this,true)){
			findDevices();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Lgd("DeviceSettingListActivity", "# onActivityResult");
		
		// Request code 2 comes from procOK opening the system Wi-Fi settings, and any return from
		// there finishes. After that, every non-OK result finishes, and so does an OK result from
		// the settings screen.
		if (2 == reqCode) {
			//WiFi設定画面から帰ってきた処理
			finish();
		} else if (Activity.RESULT_OK != resultCode) {
			// 設定画面からのキャンセルでは前の画面に戻す
			finish();
		} else if (DEVICE_SET_ACT == reqCode) {
			// アクティビティの処理終了
			finish();
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
		// ダイアログ作成
    	Dialog dlg = null;

    	if (Gy18xManager.DIALOG_ID_WIFI_CONFIRM == id) {
			dlg = Gy18xManager.createConfirmDlg(this, null, R.string.msg_confirm_WiFi_APconnect, android.R.string.ok, android.R.string.cancel, true, mCBWiFiDlg);
		} else if (DIALOG_ID_FINDWAIT == id) {
			dlg = Gy18xManager.createSearchPrinterDlg(this, getString(R.string.text_search_device), R.string.msg_waiting_search);	
		} else if (DIALOG_ID_READ_DEV == id) {
			dlg = Gy18xManager.createSearchPrinterDlg(this, getString(R.string.dev_set_read), R.string.msg_waiting_search);
		} else {
			// Error dialogs use the message's string resource id as the dialog id. Any other id
			// returns null.
			switch (id) {
				case R.string.msg_search_error:
				case R.string.msg_dev_read_error:
					dlg = Gy18xManager.createPrintErrDlg(this, id, null, true);
					break;
				default:
					break;
			}
		}
        return dlg;
    }

	@Override
	protected void onDestroy() {
		// Set before the reader is released, so a callback that still arrives returns early
		// instead of touching dialogs.
		mDestroyed = true;
		if(mDevEditor != null) {
			mDevEditor.destory();
			mDevEditor = null;
		}
		super.onDestroy();
	}

	/********************************************************
	 * スキャンしたデバイスを元にリストの作成
	 */
	private void showDevListView (final ServerInfo[] svlist){		
		DeviceListItemAdapter adapter = new DeviceListItemAdapter(this, R.layout.device_list_item);    

		// An empty array leaves the list view with no adapter; onScanFinished shows an error
		// dialog before it would get here.
		if(svlist.length >= 1){
			for(int i = 0; i < svlist.length; i++) {
				adapter.add(svlist[i]);
			}
			adapter.notifyDataSetChanged();  

			final ListView listview = (ListView) findViewById(R.id.listView);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					// Taps at an index outside svlist are ignored.
					if(index < svlist.length) {
						mSelPrinter = svlist[index];	// 選択したデバイスを保存
						readDeviceSetting();
					}
				}
			});
		}
	}

	/********************************************************
	 * デバイス検索の実行
	 */
	private void findDevices() {
		showDialog(DIALOG_ID_FINDWAIT);
		mDlgId = DIALOG_ID_FINDWAIT;

		// 検索の実行
		mSearchTask = new PrinterSearchTask((WifiManager) getSystemService(Context.WIFI_SERVICE));
		mSearchTask.setListener(mOnSearchEvent);
		mSearchTask.execute();
	}

	/********************************************************
	 * デバイス内部情報を読み出し
	 */
	private void readDeviceSetting() {
		// Wi-Fi is checked again before every read. On failure no wait dialog is shown and no read
		// starts.
		if(! Gy18xManager.isWiFiOk(this, true)) {
			return;
		}

		// A reader left from an earlier tap is released first, so only one read runs at a time.
		if(mDevEditor != null) {
			mDevEditor.destory();
			mDevEditor = null;
		}
		// Set before showDialog so that onFinish and onCancelled dismiss this dialog.
		mDlgId = DIALOG_ID_READ_DEV;
		showDialog(DIALOG_ID_READ_DEV);
		mDevEditor = new Gy18xManager(mSelPrinter);
		mDevEditor.setCallBackForRead(mOnReadEvent);
		mDevEditor.execute();				// 読み出し開始
	}

	/********************************************************
	 * プリンタ設定画面の起動
	 */
	private void startDeviceSettingActivity() {
		// Nothing is launched until a read has succeeded and filled mRdData.
		if(null == mRdData) {
			return;
		}

		// Activity起動
		Intent in = new Intent(getApplicationContext(), DeviceSettingActivity.class);
		if(null != in) {
			// 引数として印刷プリンタを渡す
			in.putExtra("Key_SelPrinter", mSelPrinter);
			in.putExtra("Key_DeviceSettingInfo", mRdData);
			// The result returns to onActivityResult under DEVICE_SET_ACT.
			startActivityForResult(in, DEVICE_SET_ACT);
		}
	}

	/********************************************************
	 * WiFi設定画面を呼び出すかどうかのコンファームコールバックのインスタンス
	 */
	private final Gy18xManager.OnMyDialog mCBWiFiDlg = new Gy18xManager.OnMyDialog() {
		@Override
		public void procOK() {
			Intent in = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// Request code 2 is the one onActivityResult checks to finish on return from Wi-Fi
			// settings.
			startActivityForResult(in, 2);
		}

		@Override
		public void procCANCEL() {
			finish();
		}

		@Override
		public void procBack() {
			finish();
		}
	};

	/********************************************************
	 * GY-18x設定データ読み出し時のコールバック
	 */
	private final Gy18xManager.OnManageEvent mOnReadEvent = new Gy18xManager.OnManageEvent() {
		@Override
		public void onFinish(int result) {
			Lgi("DeviceSetting","onFinish:"+result);
			if(mDestroyed) {
				return;
			}
			// A result of 0 means success. Any other value shows the read error dialog instead of
			// the settings screen.
			if(0 == result) {
				// 成功ならば設定用プリンタ設定画面を起動
				mRdData = mDevEditor.getAllItem();
				startDeviceSettingActivity();
			} else {
				// 失敗なら警告ダイアログの表示
				showDialog(R.string.msg_dev_read_error);
			}

			// The wait dialog is dismissed only after the next screen or error dialog has been
			// requested.
			if(DIALOG_NO_ID != mDlgId) {
				dismissDialog(mDlgId);
			}
		}
		
		@Override
		public void onCancelled() {
			Lgd("DeviceSetting","$$$$ onCancelled");
			if(mDestroyed) {
				return;
			}
			if(DIALOG_NO_ID != mDlgId) {
				dismissDialog(mDlgId);
			}
			// Here the error dialog is posted to the UI thread, while onFinish calls showDialog
			// directly.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Lge("DeviceSetting","show err dlg");
					showDialog(R.string.msg_dev_read_error);
				}
			});
		}
	};

	/********************************************************
	 * デバイス検索の結果を受け取るインスタンス
	 */
	private PrinterSearchTask.Callback mOnSearchEvent = new PrinterSearchTask.Callback() {
		@Override
		public void onScanStart() {
			// ここでは処理なし
		}

		@Override
		public void onScanFinished(ServerInfo[] lst) {
			if(mDestroyed) {
				return;
			}
			// Dismisses by the fixed search id rather than mDlgId.
			dismissDialog(DIALOG_ID_FINDWAIT);
			if(lst.length < 1) {
				// デバイスが見つからない場合は警告ダイアログの表示
				showDialog(R.string.msg_search_error);
			} else {
				showDevListView(lst);
			}
		}
	};

	public void Lgi(final String st, final String sm)
	{
		if(D) Log.i(st,sm);
	}

	public void Lge(final String st, final String sm)
	{
		if(D) Log.e(st,sm);
	}

	public void Lgd(final String st, final String sm)
	{
		if(D) Log.d(st,sm);
	}
    
}
