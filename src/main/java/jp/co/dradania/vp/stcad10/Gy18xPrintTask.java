/*
 * Runs one print job to a networked printer on a background thread and turns its outcome into one
 * Result code. The job connects, checks the device and its status, requests media and polls until
 * a size is reported, then uploads the bitmap as raw bytes. It then starts printing and polls
 * until printing stops. Callback methods report each phase, so setListener must be called before
 * execute because onPreExecute uses the listener directly. Two single-shot timers share the task's
 * lock with disconnect: a status/print watchdog that cancels the task when it expires, and a
 * cancel timer, started by stop, that closes the connection after CANCEL_TIMEOUT seconds.
 */
package jp.co.dradania.vp.stcad10;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.vp.gy18xlib.DeviceInfo;
import jp.co.dradania.vp.gy18xlib.GY180;
import jp.co.dradania.vp.gy18xlib.MediaRequestResp;
import jp.co.dradania.vp.gy18xlib.PrintDataInfo;
import jp.co.dradania.vp.gy18xlib.PrintResultResp;
import jp.co.dradania.vp.gy18xlib.PrinterStatus;
import jp.co.dradania.vp.gy18xlib.ProtocolException;
import jp.co.dradania.vp.gy18xlib.ServerInfo;
import jp.co.dradania.vp.gy18xlib.Util;

public class Gy18xPrintTask extends AsyncTask<Void, Integer, Integer> {

	/**
	 * onTaskStarted and onTaskEnded run on the UI thread through the AsyncTask hooks, but the
	 * phase callbacks are called from doInBackground on the worker thread, and onTimeout is called
	 * from the watchdog's timeout handler.
	 */
	public interface Callback {
		public void onTaskStarted();
		public void onStartWaitingMedia();
		public void onStartCheckingMedia();
		public void onUploadStarted(int size);
		public void onUploadProgress(int size, int uploadedSize);
		public void onPrintStarted();
		public void onTimeout();
		public void onTaskEnded(int result);

	}

	/**
	 * Each code is a distinct power of two, and onPostExecute logs it in hex; doInBackground
	 * returns exactly one code, never a combination.
	 */
	public class Result
	{
		public static final int SUCCESS			= 1;
		public static final int CANCEL			= 2;
		public static final int ERROR_NULL_HOST = 8;
		public static final int ERROR_CONNECT = 16;
		public static final int ERROR_JAMMED = 256;
		public static final int ERROR_HEAD = 512;
		public static final int ERROR_COVER_OPEN = 1024;
		public static final int ERROR_INSERT_MEDIA = 2048;
		public static final int ERROR_PRINT = 4096;
		public static final int ERROR_NAK_PRINTING = 8192;
		public static final int ERROR_TIMEOUT = 16384;
		public static final int ERROR_OTHER = 32768;
		public static final int ERROR_EXCEPTION = 65536;
	}
	//---------------------------------
	private Callback mListener;
	private ServerInfo mServerInfo;
	private Bitmap mBitmap;
	/**
	 * Media size code the job requires; it is compared with the size the printer reports once
	 * media is set.
	 */
	private byte mMedia;

	private GY180  mComm=null;
	/**
	 * Set by the print watchdog before it cancels the task, so that onCancelled reports
	 * ERROR_TIMEOUT instead of CANCEL.
	 */
	private boolean mbTimeOut=false;
	/**
	 * Cancel timer armed by stop; it is replaced or cleared only under the task's lock.
	 */
	private SingleScheduledExecutorService mCancelSSES=null;
	/**
	 * Status/print watchdog; printTimer and CancelTimer both stop it before arming anything new.
	 */
	private SingleScheduledExecutorService mSSEService=null;

	// リスナー未指定時に使う何もしないリスナー
	private Callback mNullListener = new Callback() {
		@Override
		public void onTaskStarted() {}

		@Override
		public void onStartWaitingMedia() {}

		@Override
		public void onStartCheckingMedia() {}

		@Override
		public void onUploadStarted(int size) {}

		@Override
		public void onUploadProgress(int size, int uploadedSize) {}

		@Override
		public void onPrintStarted() {}

		@Override
		public void onTimeout() {}

		@Override
		public void onTaskEnded(int result) {}
	};

	/**
	 * Seconds allowed from connecting through the media wait; PRINT_TIMEOUT replaces it for the
	 * upload and the print, and CANCEL_TIMEOUT is the wait after stop before a forced disconnect.
	 */
	private static final int STATUS_TIMEOUT = 35;
	private static final int PRINT_TIMEOUT = 90;
	private static final int CANCEL_TIMEOUT = 10;


	/**
	 * When true, the device id check is skipped.
	 */
	private final boolean mDebug=false;

	//---------------------------------
	// コンストラクタ
	public Gy18xPrintTask( ServerInfo svr, Bitmap bmp, byte inftmsg) {
		mServerInfo = svr;
		mBitmap = bmp;
		// The constructor argument inftmsg becomes the required media size.
		mMedia = inftmsg;
	}

	//---------------------------------
	// バックグランドタスク
	@Override
	protected Integer doInBackground(Void... aParams) {
		// Stays SUCCESS only if every phase passes and the final poll reports no error and no
		// printing.
		Integer nResult=Result.SUCCESS;

		mbTimeOut=false;

		// Preconditions are checked in this order, and the first failure returns without
		// connecting.
		if(mListener == null) {
			nResult = Result.ERROR_OTHER;
		} else if(mServerInfo == null) {
			nResult = Result.ERROR_NULL_HOST;
		} else if(mBitmap == null) {
			nResult =  Result.ERROR_OTHER;
		} else {
			// The bitmap is converted before the watchdog is armed, so conversion time does not
			// count against STATUS_TIMEOUT.
			byte[] rawImageData = Util.getRawFromBitmap(mBitmap);

			try {
				printTimer(STATUS_TIMEOUT);
				//---- connect SERVER
				mComm = new GY180(mServerInfo);
				DeviceInfo dev =mComm.getDeviceInfo();
				// Any device id other than 384 is reported as ERROR_NULL_HOST.
				if(!mDebug && dev.device_id != 384)   {  // 対応機種以外
					nResult =  Result.ERROR_NULL_HOST;
				} else {
					// When the task has been cancelled, IsCanceling also sends a cancel request
					// and disconnects, so each check point both detects a cancel and tears the
					// connection down.
					if(IsCanceling()) {	return Result.CANCEL; }

					makeTextLog("--- get PrintState");
					PrinterStatus ps=mComm.getPrinterStatus();
					if(ps.has_error) {
						nResult = procErrorStatus(ps);
					} else {
						if(IsCanceling()) {	return Result.CANCEL;}

						//---- decide phase (implicite)
						makeTextLog("--- seet phase");
						mListener.onStartWaitingMedia();
						// A rejected request returns ERROR_INSERT_MEDIA; the finally block still
						// stops the timer and disconnects, as it does for every return inside try.
						if(!mComm.setMediaRequest()) {
							return Result.ERROR_INSERT_MEDIA;
						}
						if(IsCanceling()) {	return Result.CANCEL; }
						// メディアのセット待ち
						byte   ReqSize=-1;
						boolean bBreak=false;
						// The printer is polled once a second. No error with size 0 keeps waiting,
						// size > 0 finishes the wait, and size -1 leaves the loop with ReqSize
						// still -1 or 0. An error with errcode 0 returns ERROR_TIMEOUT, while
						// other error codes keep polling until a cancel or the watchdog.
						while (!bBreak){
							Thread.sleep(1000);
							MediaRequestResp mr=mComm.getMediaRequest();
							if(!mr.has_error && mr.size==0) {
								//---------------------------------

								if(-1 == ReqSize) {
									ReqSize=0;
									mListener.onStartCheckingMedia();
								}
							} else if(!mr.has_error && mr.size>0) {
								//---------------------------------
								bBreak=true;
								ReqSize=mr.size;
							} else if(!mr.has_error && mr.size==-1) {
								break;
							} else if(mr.has_error && mr.errcode==0) {
								nResult = Result.ERROR_TIMEOUT;
								return nResult;
							}
							if(IsCanceling()) {	return Result.CANCEL; }
						}
						// For example, mMedia 2 with a reported size 2 proceeds, while a reported
						// 3, or a -1 exit that left ReqSize at -1, ejects the media and fails with
						// ERROR_INSERT_MEDIA.
						if( mMedia != ReqSize) //指定した用紙サイズがセットされたかチェック
						{
							mComm.setMediaEject();
							bBreak=false;
							// Waits, checking once a second, until getMediaEject returns nonzero;
							// this loop does not call IsCanceling.
							while (!bBreak){
								Thread.sleep(1000);
								int iret=mComm.getMediaEject();
								if(iret!=0) {
									bBreak=true;
								}
							}
							nResult = Result.ERROR_INSERT_MEDIA;
							return nResult;
						}

						// Status is checked again after the media wait and before any data is
						// sent.
						ps=mComm.getPrinterStatus();
						if(ps.has_error) {
							nResult = procErrorStatus(ps);
						}
						else
						{
							if(IsCanceling()) { return Result.CANCEL; }
							// Switches to the 90-second watchdog; printTimer stops the previous
							// one first, so at most one watchdog runs.
							printTimer(PRINT_TIMEOUT);

							// The header carries the bitmap dimensions and the raw buffer length,
							// and it is sent before the image bytes.
							PrintDataInfo info_s = new PrintDataInfo();
							info_s.width_px= mBitmap.getWidth();
							info_s.height_px= mBitmap.getHeight();
							info_s.length = rawImageData.length;
							mListener.onUploadStarted(rawImageData.length);
							if(!mComm.setPrintDataInfo(info_s)){
								nResult = Result.ERROR_OTHER;
								return nResult;
							}
							if(IsCanceling()) {	return Result.CANCEL; }

							// Transfer start and progress are not forwarded to the Callback; only
							// completion is logged.
							boolean ret = mComm.setPrintDataImg(rawImageData, new GY180.PrintDataImgListener() {

								@Override
								public void onTransferStart(int allSize) {
								}

								@Override
								public boolean onProgress(int size) {
									return false;
								}

								@Override
								public void onTransferDone() {
									makeTextLog("onTransferDone");
								}
							}); // データ転送
							if (!ret)
							{
								nResult = Result.ERROR_OTHER;
								return nResult;
							}
							if (IsCanceling()) {
								return Result.CANCEL;
							}

							mListener.onPrintStarted();

							//---- issue PRINT_START command
							if(!mComm.setPrintStart()){
								nResult = Result.ERROR_OTHER;
								return nResult;
							}

							//---- done phase

							makeTextLog("9. 完了待ち");
							PrintResultResp prr;
							// Polls completion once a second and checks for a cancel before each
							// query; the loop ends when printing is false or the reply is null.
							boolean keepGoing = true;
							do
							{
								Thread.sleep(1000);
								if (IsCanceling()) {
									return Result.CANCEL;
								}
								prr=mComm.getPrintStart();
								if(prr==null){
									break;
								}
								if(prr.printing) {
									keepGoing= true;
								} else {
									keepGoing=false;
								}

							} while (keepGoing);
							if(prr==null){
								makeTextLog("prr == null");
							}
							makeTextLog("end print");

							// Success needs a non-null reply with no error and printing false;
							// anything else is mapped by procErrorResult.
							if(prr == null || prr.has_error || prr.printing){
								nResult = procErrorResult(prr);
								return nResult;
							}

						}
					}
				}
			} catch (Exception e) {
				// Any exception in the sequence, including an InterruptedException from sleep,
				// becomes ERROR_EXCEPTION.
				e.printStackTrace();
				nResult = Result.ERROR_EXCEPTION;
			} finally {
				// This runs on every exit from try; repeated disconnects do nothing once mComm is
				// null.
				printTimer(0);
				disconnect();
			}
		}
		return nResult;
	}

	/**
	 * プリントエラー判定
	 */
	private int procErrorResult(PrintResultResp prr){
		// Checks in a fixed priority: null, cover, jam, media, printer, still printing, then
		// other. For example, cover open together with a jam yields ERROR_COVER_OPEN. It also
		// stops the timer and disconnects itself.
		int nResult;

		printTimer(0);
		disconnect();
		if(prr == null) {
			nResult = Result.ERROR_OTHER;
		}else if(prr.err_cover_open) {
			nResult = Result.ERROR_COVER_OPEN;
		} else if (prr.err_jam) {
			nResult = Result.ERROR_JAMMED;
		} else if (prr.err_media) {
			nResult = Result.ERROR_INSERT_MEDIA;
		} else if (prr.err_printer) {
			nResult = Result.ERROR_PRINT;
		} else if (prr.printing) {
			nResult = Result.ERROR_NAK_PRINTING;
		}else{
			nResult = Result.ERROR_OTHER;
		}
		return nResult;
	}

	/**
	 * プリンターステータスエラー判定
	 */
	private int procErrorStatus(PrinterStatus ps){
		// Checks in order cover, head (err_heat), then media; a printer error and an unrecognised
		// error both map to ERROR_OTHER, and ERROR_JAMMED never comes from here.
		int nResult;
		if (ps == null) {
			nResult = Result.ERROR_OTHER;
		} else if(ps.err_cover_open) {
			nResult = Result.ERROR_COVER_OPEN;
		} else if(ps.err_heat) {
			nResult = Result.ERROR_HEAD;
		} else if(ps.err_media) {
			nResult = Result.ERROR_INSERT_MEDIA;
		} else if(ps.err_printer) {
			nResult = Result.ERROR_OTHER;
		} else {
			nResult = Result.ERROR_OTHER;
		}
		return nResult;
	}

	//----------------
	// タスク開始
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Dereferences mListener with no null check.
		mListener.onTaskStarted();
	}

	//----------------
	// キャンセル
	@Override
	protected void onCancelled() {
		super.onCancelled();
		makeTextLog("!!!***  onCancelled: ********> ");
		// AsyncTask calls this instead of onPostExecute once the task is cancelled; mbTimeOut
		// separates a watchdog expiry from a user stop.
		if(mbTimeOut) {
			mListener.onTaskEnded(Result.ERROR_TIMEOUT);
		} else {
			mListener.onTaskEnded(Result.CANCEL);
		}
	}

	//----------------
	// プログレス更新
	@Override
	protected void onProgressUpdate(Integer... values) {
		// 使用しない
	}
	//----------------
	// 終了
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		makeTextLog("oooooo  onPostExecute: "+Integer.toHexString(result)+"  kkkkkkkk");
		// Repeats the cleanup from doInBackground; both calls do nothing if it was already done.
		printTimer(0);
		disconnect();
		mListener.onTaskEnded(result);
	}

	//----------------
	// リスナー更新
	public void setListener(Callback lnr) {
		// A null listener is replaced by the no-op listener, so later callback calls need no null
		// checks.
		if(lnr == null) {
			mListener = mNullListener;
		} else {
			mListener = lnr;
		}
	}
	//----------------
	// (Thread)停止要求＞onCancelledが呼ばれる
	public void stop() {
		makeTextLog(">>>> stop: ");
		// cancel(false) does not interrupt the worker, which notices at its next IsCanceling.
		// cancel returns true only when it succeeds, and CancelTimer(true) also stops the
		// watchdog.
		if(this.cancel(false)){
			makeTextLog("cancel(false): ");
			CancelTimer(true);
		}
	}

	//----------------
	// (Thread)キャンセル要求対応
	private boolean IsCanceling() {
  		// Exceptions from the cancel request are printed and swallowed, so the caller still sees
  		// true; after disconnect mComm is null, so later checks send nothing.
  		if(this.isCancelled()) {
			try {
				if (null != mComm) {
					makeTextLog("sendCancel");
  					mComm.cancelMediaRequest();
  					makeTextLog("!!!send");
  					disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			}
		}
		return this.isCancelled();
	}
	//----------------
	// プリンター切断
	private void disconnect() {
		// The lock is shared with CancelTimer and printTimer, so a timer's disconnect cannot
		// interleave with the worker's. mComm is nulled only after close returns, so a failed
		// close leaves it set for a later attempt.
		synchronized (this) {//ブロック化により、CancelTimerとdisconnectの並行稼働を抑制する
			makeTextLog("disconnect  >>" + mComm );
			if (null != mComm) {
				try {
					mComm.close();
					mComm = null;
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//----------------------------
	// 中止コマンドのTimer
	private void CancelTimer(boolean bStart) {
		synchronized (this) {//ブロック化により、CancelTimerとdisconnectの並行稼働を抑制する
			// Both existing timers are stopped first; with bStart false this only clears them.
			if(mSSEService != null) {
				mSSEService.stop();
				mSSEService = null;
			}
			if(mCancelSSES!=null) {
				mCancelSSES.stop();
				mCancelSSES = null;
			}
			makeTextLog("CancelTimer !!!"+bStart);

			if(bStart) {
				mCancelSSES = new SingleScheduledExecutorService(CANCEL_TIMEOUT, TimeUnit.SECONDS);
				mCancelSSES.setOnSingleScheduledExecutorServiceListener(new SingleScheduledExecutorService.OnSingleScheduledExecutorServiceListener() {

					@Override
					public void onTimeout() {
						makeTextLog("stop(cancel) TimeOut !!!");
						// Forces the connection closed CANCEL_TIMEOUT seconds after stop if the
						// worker has not already done so.
						disconnect();
					}
				});
				//start
				mCancelSSES.start();
			}
		}
	}
	//----------------------------
	// プリンタータイムアウトタイマー
	private void printTimer(int nTime) {

		// An nTime of 0 only stops the current watchdog; a positive value replaces it with a new
		// one.
		synchronized (this) {//ブロック化により、CancelTimerとdisconnectの並行稼働を抑制する
			if (mSSEService != null) {
				mSSEService.stop();
				mSSEService = null;
			}
			if (nTime > 0) {
				makeTextLog("create print Timer !!!");
				mSSEService = new SingleScheduledExecutorService(nTime, TimeUnit.SECONDS);
				mSSEService.setOnSingleScheduledExecutorServiceListener(new SingleScheduledExecutorService.OnSingleScheduledExecutorServiceListener() {

					@Override
					public void onTimeout() {
						makeTextLog("print TimeOut !!!");
						// Set before stop() so that onCancelled sees it; stop then swaps this
						// watchdog for the cancel timer before the connection is closed and
						// onTimeout is reported.
						mbTimeOut = true;
						stop();
						disconnect();
						mListener.onTimeout();
					}
				});
				//start
				mSSEService.start();
			}
		}
	}
    /**
     * The body is empty, so every log message is discarded.
     */
    private void makeTextLog(String strMsg) {
    }
}
