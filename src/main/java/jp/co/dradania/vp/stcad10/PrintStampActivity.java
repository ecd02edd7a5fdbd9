/*
 * Prints a stamp bitmap, loaded from the temporary ink file, on the ServerInfo printer passed in
 * the intent extras. onCreate shows the media name from judgeMediaName, which also sets the media
 * code, then createPrintTask rotates the bitmap and starts a Gy18xPrintTask. The task reports
 * through mOnPrintEvent: media checking opens the progress dialog, print start changes its
 * message, and task end dismisses the open dialog and passes the result to procPrintResult, which
 * shows a result dialog or finishes. mDlgId records the showing dialog, and mPrintTask is cleared
 * on timeout or end, which dispatchKeyEvent uses to decide whether Back is intercepted.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.dradania.vp.gy18xlib.ServerInfo;

public class PrintStampActivity extends Activity {
	private final boolean mDebug = false;
	public static final String DATKEY_PRINTER = "Printer";	//ServerInfo

	/**
	 * Marks that no managed dialog is recorded in mDlgId.
	 */
	private static final int DIALOG_NO_ID = -1;
	private static final int DIALOG_ID_PINT = 25169923;

	private Bitmap mbmPrint = null;
	private Gy18xPrintTask mPrintTask = null;
	private ProgressDialog mPrintDlg = null;
	
	//Intent:in data
	private ServerInfo mSelPrinter = null;

	private int mDlgId = DIALOG_NO_ID;

	/**
	 * Reset to this value before each task starts and overwritten by procPrintResult.
	 */
	private int mPrintResult = 32768;

	/**
	 * Media code handed to the print task; 0 until judgeMediaName runs.
	 */
	private byte mPrtMedia = 0;

	//Gy18xPrintTaskからのコールバック
	private Gy18xPrintTask.Callback mOnPrintEvent = new Gy18xPrintTask.Callback() {
		@Override
		public void onTaskStarted() {
			Lgd("PrintStampActivity", "onTaskStarted");
		}
		@Override
		public void onStartWaitingMedia() {
			Lgd("PrintStampActivity", "WaitingMedia");
		}
		@Override
		public void onStartCheckingMedia() {
			// Task callbacks may arrive off the UI thread, so the dialog is opened via
			// runOnUiThread and its id recorded for later dismissal.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Lgd("PrintStampActivity", "dismissDlg1");
					showDialog(DIALOG_ID_PINT);
					mDlgId = DIALOG_ID_PINT;
				}
			});
		}
		@Override
		public void onUploadStarted(int totalkBytes) {
			Lgd("PrintStampActivity", "onUploadStarted");
		}
		@Override
		public void onUploadProgress(int uploadedB, int totalkB) {
			//do nothing
		}
		@Override
		public void onPrintStarted() {
			Lgd("PrintStampActivity", "onPrintStarted");
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					if(mPrintDlg != null)
						mPrintDlg.setMessage(getString(R.string.msg_wait_print));
				}
			});
			
		}
		@Override
		public void onTimeout() {
			Lgd("PrintStampActivity", "onTimeout !!!");
			mPrintTask = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Activity.dismissDialog throws for an id never shown, so dismissal is skipped
					// when no dialog is recorded or the recorded one is the timeout dialog.
					if((mDlgId != DIALOG_NO_ID) &&
							(mDlgId != R.string.msg_err_prt_timeout)){
						dismissDialog(mDlgId);
						mDlgId = DIALOG_NO_ID;
					}
				}
			});
		}
		@Override
		public void onTaskEnded(int result) {
			Lgd("PrintStampActivity", "onTaskEnded");
			// Closing the progress dialog first keeps it from sitting under the result dialog that
			// procPrintResult opens.
			if(mDlgId != DIALOG_NO_ID){
				dismissDialog(mDlgId);
				mDlgId = DIALOG_NO_ID;
			}
			procPrintResult(result);	
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_stamp);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mSelPrinter = (ServerInfo)extras.getSerializable(DATKEY_PRINTER);
			mbmPrint = StampFileManager.loadInkTemporary(this);

			// Without both a printer and a bitmap no task is created, so Back behaves normally and
			// nothing prints.
			if((mSelPrinter != null) && (mbmPrint != null)){
				TextView msg = (TextView) findViewById(R.id.textMediaName);
				if(msg != null)
					msg.setText(getString(R.string.prt_msg1, judgeMediaName()));
				createPrintTask();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// Wi-Fi connection error dialog
		if(25165824 == id){
			dlg = Gy18xManager.createPrintErrDlg(this, R.string.msg_err_prt_connect
						,null ,true);			
		}else if(DIALOG_ID_PINT == id){
			// Kept so onPrintStarted can change the message of this managed dialog, which
			// showDialog reuses for the same id.
			mPrintDlg = createPrintProgressDlg();
			dlg = mPrintDlg;
		}else{
			switch(id){
			case R.string.msg_err_prt_cancel:
			case R.string.msg_err_prt_success:
			case R.string.msg_err_prt_lever:
			case R.string.msg_err_prt_head:
			case R.string.msg_err_prt_holder:
			case R.string.msg_err_prt_timeout:
			case R.string.msg_err_prt_other:
				dlg = Gy18xManager.createPrintErrDlg(this, id, null ,true);
				break;
			}
		}
		return dlg;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mbmPrint != null){
			mbmPrint.recycle();
			mbmPrint = null;
		}
		StampFileManager.deleteInkTemporary(this);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent aEvent){
		boolean ret = true;
		if(mPrintTask == null){
			ret = super.dispatchKeyEvent(aEvent);
		}else{
			// While a task exists, both halves of Back are consumed and only the release stops the
			// task; other keys pass through.
			if(aEvent.getAction() == KeyEvent.ACTION_DOWN){
			    if (aEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			    	return ret;
			    }
			}else if(aEvent.getAction() == KeyEvent.ACTION_UP){
			    if (aEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			    	mPrintTask.stop();
			    	return ret;
			    }
			}
			ret = super.dispatchKeyEvent(aEvent);
		}
		return ret;
	}
	
	private String judgeMediaName(){
		Lgd("PrintStampActivity", "bmw:"+mbmPrint.getWidth()+"  bmh:"+mbmPrint.getHeight());
		// Size types map to a name and media code, e.g. type 3 or 7 gives prt_md_name3 and code 2;
		// unlisted types keep prt_md_name0 and code 1.
		int vMedia = SelectMediaSizeActivity.findMediaSizeType(mbmPrint.getWidth(), mbmPrint.getHeight());
		String name =getString( R.string.prt_md_name0);
		mPrtMedia = 1;
		switch(vMedia){
		case 1:
			name = getString(R.string.prt_md_name1);
			mPrtMedia = 4;
			break;
		case 2:
			name = getString(R.string.prt_md_name2);
			mPrtMedia = 6;
			break;
		case 3:
		case 7:
			name = getString(R.string.prt_md_name3);
			mPrtMedia = 2;
			break;
		case 4:
		case 8:
			name = getString(R.string.prt_md_name4);
			mPrtMedia = 3;
			break;
		case 5:
		case 9:
			name = getString(R.string.prt_md_name5);
			mPrtMedia = 5;
			break;
		case 6:
		case 10:
			name = getString(R.string.prt_md_name6);
			mPrtMedia = 7;
			break;
		}
		return name;
	}
	
	private void createPrintTask() {
		Lgi("PrintStamp",">>> createPrintTask");
		if(Gy18xManager.isWiFiOk(this, false) == false){
			showDialog(25165824);
		}
		else{
			Matrix m=new Matrix();
			// Landscape bitmaps turn 90 degrees, e.g. 300x200 becomes 200x300; portrait or square
			// ones turn 180.
			if(mbmPrint.getWidth() > mbmPrint.getHeight()){
				m.setRotate(90);
			}else{
				m.setRotate(180);
			}
			Bitmap bmo =  Bitmap.createBitmap(mbmPrint
					, 0, 0, mbmPrint.getWidth(), mbmPrint.getHeight(), m, false);
			// The original is recycled only after a rotated copy exists, so a failed createBitmap
			// leaves the unrotated bitmap in use.
			if(bmo != null){
				mbmPrint.recycle();
				mbmPrint = bmo;
			}
			
			// Clears the dialog id and result left from any earlier task before the new one
			// starts.
			mDlgId = DIALOG_NO_ID;
			mPrintResult = 32768;
			mPrintTask = new Gy18xPrintTask(mSelPrinter, mbmPrint , mPrtMedia);
			mPrintTask.setListener(mOnPrintEvent);
			mPrintTask.execute();
		}
	}
	private ProgressDialog createPrintProgressDlg(){
		ProgressDialog dlg = new ProgressDialog(this);
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String stmp = getString(R.string.hd_title_print);
		dlg.setTitle(stmp);
		stmp = getString(R.string.msg_wait_prepare);
		dlg.setMessage(stmp);
		// Not cancelable, so the dialog closes only through the task's end or timeout callbacks.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);

		return dlg;
	}
	private void procPrintResult(int result) {
		Lgd("PrintStampActivity", "procPrintResult:res=" + Integer.toHexString(result));
		// Cleared first so that, once the task is done, Back falls through to the default
		// handling.
		mPrintTask = null;
		mPrintResult = result;
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
				Lgi("PrintStampActivity", "Runnable:res=" + Integer.toHexString(mPrintResult));
				// Codes are matched exactly, so 1024 shows the lever dialog while a combined value
				// such as 1536 falls to the default dialog; result 2 finishes without any dialog.
				switch (mPrintResult) {
				case 1:
					mDlgId = R.string.msg_err_prt_success;
					showDialog(R.string.msg_err_prt_success);
					break;
				case 2:
					finish();
					break;
				case 1024:
					mDlgId = R.string.msg_err_prt_lever;
					showDialog(R.string.msg_err_prt_lever);
					break;
				case 512:
					mDlgId = R.string.msg_err_prt_head;
					showDialog(R.string.msg_err_prt_head);
					break;
				case 2048:
					mDlgId = R.string.msg_err_prt_holder;
					showDialog(R.string.msg_err_prt_holder);
					break;
				case 16384:
					mDlgId = R.string.msg_err_prt_timeout;
					showDialog(R.string.msg_err_prt_timeout);
					break;
				default:
					mDlgId = R.string.msg_err_prt_other;
					showDialog(R.string.msg_err_prt_other);
					break;
				}
            }
		});
	}
	
	public void Lgi(String tag,String msg){
	}
	public void Lgd(String tag,String msg){
	}
}
