/*
 * Runs one print job on a GY-180 printer as an Android AsyncTask and reports each stage to a
 * Listener. doInBackground opens a GY180 connection and checks the device ID and status. It then
 * waits for media, rechecks status, sends the data info and image bytes, starts printing and polls
 * until printing stops, returning an ErrorCode. Stage notifications are posted through the
 * listener's Handler, while progress and the final result go straight to the listener on the UI
 * thread. setListener must be called before execute, because onPostExecute, onCancelled and
 * onProgressUpdate call mListener without a null check.
 */
package jp.co.dradania.vp.gy18xlib;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

/**
 * プリント用タスク
 *
 * */
public class PrintTask0 extends AsyncTask<Void, Integer, PrintTask0.ErrorCode> {
	/**
	 * Each failure in doInBackground returns one of these values right away, so the value names
	 * the first check that failed.
	 */
	public enum ErrorCode {
		SUCCESS,				///	エラー無し　(正常完了)
		INVALID_IMAGE_SIZE,		///	無効な画像サイズ
		INVALID_MECH_ID,		///	無効な機種情報（GY－180ではない）
		PRINTER_NOT_READY,		///	プリンター準備不完全
		COVER_OPEN,				///	蓋が開いている
		HEAD_HEAT,				///	サーマルヘッド加熱
		PAPER_JAM,				///	紙詰まり
		NO_MEDIA,				///	メディア未検出
		NO_PRINT_RESPONSE,		///	プリント要求に応答が無い
		CANCELLED,				///	ユーザーによるキャンセル	
		NETWORK,				///	ネットワークエラー
		UNKNOWN					///	不明なエラー
	};
	/**
	 * Returns the constant's name, except SUCCESS gives "Success" and UNKNOWN gives "Unknown"; a
	 * null code matches nothing and also gives "Unknown".
	 */
	public static String ErrorMessage(ErrorCode code) {
		return code == ErrorCode.SUCCESS ? "Success" :
			code == ErrorCode.INVALID_IMAGE_SIZE ? "INVALID_IMAGE_SIZE" :
			code == ErrorCode.INVALID_MECH_ID ? "INVALID_MECH_ID" :
			code == ErrorCode.PRINTER_NOT_READY ? "PRINTER_NOT_READY" :
			code == ErrorCode.COVER_OPEN ? "COVER_OPEN" :
			code == ErrorCode.HEAD_HEAT ? "HEAD_HEAT" :
			code == ErrorCode.PAPER_JAM ? "PAPER_JAM" :
			code == ErrorCode.NO_MEDIA ? "NO_MEDIA" :
			code == ErrorCode.NO_PRINT_RESPONSE ? "NO_PRINT_RESPONSE" : 
			code == ErrorCode.CANCELLED ? "CANCELLED" :
			code == ErrorCode.NETWORK ? "NETWORK" : "Unknown";
	}
	/**
	 * In a successful run the calls come in declaration order, with printTaskOnTransferProgress
	 * repeated during the transfer.
	 */
	public interface Listener {
		void printTaskWillStart(PrintTask0 task);
		void printTaskWaitingForMedia(PrintTask0 task);
		void printTaskMediaReady(PrintTask0 task);
		void printTaskOnTransferStarted(PrintTask0 task, int total);
		void printTaskOnTransferProgress(PrintTask0 task, int n, int total);
		void printTaskWaitingForComplete(PrintTask0 task);
		void printTaskFinished(PrintTask0 task, ErrorCode errcode);
		Handler getHandler();
	};
	private ServerInfo mServerInfo;		///	プリンター情報
	private Bitmap mBitmap;				///	ビットマップイメージ
	private Listener mListener;			///	イベント通知リスナ
	/**
	 * Comes from the listener in setListener; while null, the posted stage notifications are
	 * skipped.
	 */
	private Handler mUIHandler;			///	イベント通知用ハンドラ
	
	@SuppressWarnings("unused")
	private PrintTask0() { }
	public PrintTask0(ServerInfo si, Bitmap bmp) {
		mServerInfo = si;
		mBitmap = bmp;
	}
	/**
	 * 進行状況通知リスナ設定
	 *
	 * @param listener		イベントリスナ
	 */
	public void setListener(Listener listener) {
		// A null listener is swapped for one whose methods do nothing and whose getHandler returns
		// null, so the later direct calls to mListener still have a target.
		mListener = listener != null ? listener : new Listener() {
			@Override
			public Handler getHandler() {
				return null;
			}
			@Override
			public void printTaskFinished(PrintTask0 task, ErrorCode errcode) { }
			@Override
			public void printTaskMediaReady(PrintTask0 task) { }
			@Override
			public void printTaskOnTransferProgress(PrintTask0 task, int n, int total) { }
			@Override
			public void printTaskOnTransferStarted(PrintTask0 task, int total) { }
			@Override
			public void printTaskWaitingForComplete(PrintTask0 task) { }
			@Override
			public void printTaskWaitingForMedia(PrintTask0 task) { }
			@Override
			public void printTaskWillStart(PrintTask0 task) { }
		};
		// The handler is read only here, so calling setListener again is the only way to change
		// it.
		mUIHandler = mListener.getHandler();
	}
	@Override
	protected void onPreExecute() {
		if (mUIHandler != null) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.printTaskWillStart(PrintTask0.this);
				}
			});
		}
	}
	@Override
	protected ErrorCode doInBackground(Void ... arg0) {
		// Assigned only on success or after an exception; every early return bypasses it.
		ErrorCode result;
		// ServerInfoが無い場合は失敗
		if (mServerInfo == null) return ErrorCode.UNKNOWN;
		// ビットマップが無いか、サイズが仕様範囲外だったら失敗
		if (mBitmap == null || !isValidImageSize()) return ErrorCode.INVALID_IMAGE_SIZE;
		//
		byte [] raw = Util.getRawFromBitmap(mBitmap);
		// Kept null until the constructor succeeds, so finally closes only a connection that was
		// opened.
		GY180 printer = null;
		try {
			printer = new GY180(mServerInfo);
			// デバイス情報の機種IDがGY-180(384)でない場合は失敗
			DeviceInfo di = printer.getDeviceInfo();
			if (di.device_id != 384) return ErrorCode.INVALID_MECH_ID;
			if (isCancelled()) return ErrorCode.CANCELLED;
			// デバイスステータスに無効があるときは失敗
			PrinterStatus ps = printer.getPrinterStatus();
			// Flags are tested in a fixed order, so with both cover-open and head-heat set the
			// result is COVER_OPEN.
			if (ps.has_error) {
				if (ps.err_cover_open) return ErrorCode.COVER_OPEN;
				if (ps.err_heat) return ErrorCode.HEAD_HEAT;
				if (ps.err_printer) return ErrorCode.PRINTER_NOT_READY;
				return ErrorCode.UNKNOWN;
			}
			if (isCancelled()) return ErrorCode.CANCELLED;
			// メディアの準備
			if (mUIHandler != null) {
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.printTaskWaitingForMedia(PrintTask0.this);
					}
				});
			}
			// A false return ends the job as UNKNOWN before any polling starts.
			if (!printer.setMediaRequest()) return ErrorCode.UNKNOWN;
			if (isCancelled()) return ErrorCode.CANCELLED;
			boolean mediaReady = false;
			// The loop ends only when media reports a size above zero, or an error with errcode 0
			// gives NO_MEDIA. Other error codes keep it polling, and cancellation ends it with
			// CANCELLED.
			while (!mediaReady) {
				Thread.sleep(1000);
				if (isCancelled()) return ErrorCode.CANCELLED;
				MediaRequestResp mr = printer.getMediaRequest();
				if (!mr.has_error && mr.size > 0) {
					mediaReady = true;
				} else if (mr.has_error) {
					if (mr.errcode == 0) return ErrorCode.NO_MEDIA;
				}
			}
			// メディア準備完了
			if (isCancelled()) return ErrorCode.CANCELLED;
			// デバイスのステータスをもう一度取得
			ps = printer.getPrinterStatus();
			// This check also tests err_media, which sits after heat and before the general
			// printer flag.
			if (ps.has_error) {
				if (ps.err_cover_open) return ErrorCode.COVER_OPEN;
				if (ps.err_heat) return ErrorCode.HEAD_HEAT;
				if (ps.err_media) return ErrorCode.NO_MEDIA;
				if (ps.err_printer) return ErrorCode.PRINTER_NOT_READY;
				return ErrorCode.UNKNOWN;
			}
			if (isCancelled()) return ErrorCode.CANCELLED;
			// プリントデータ情報をGY-180に設定
			PrintDataInfo info = new PrintDataInfo();
			// The width, height and byte count describe the raw buffer that setPrintDataImg sends
			// next.
			info.width_px = mBitmap.getWidth();
			info.height_px = mBitmap.getHeight();
			info.length = raw.length;
			if (!printer.setPrintDataInfo(info)) return ErrorCode.UNKNOWN;
			if (isCancelled()) return ErrorCode.CANCELLED;
			// プリントデータ（イメージ）転送
			boolean ret = printer.setPrintDataImg(raw,
					new GY180.PrintDataImgListener() {
				@Override
				public void onTransferDone() {
					// Reports the full length twice, for example (10000, 10000) for a 10000-byte
					// image, which marks the end of the transfer.
					publishProgress(raw.length, raw.length);		
				}
				@Override
				public boolean onProgress(int n) {
					publishProgress(n, raw.length);		
					// Passes the task's cancellation state back to setPrintDataImg at every
					// progress step.
					return isCancelled();
				}
				@Override
				public void onTransferStart(int total) {
					if (mUIHandler != null) {
						mUIHandler.post(new Runnable() {
							@Override
							public void run() {
								// Passes raw.length to the listener and ignores the total
								// argument.
								mListener.printTaskOnTransferStarted(PrintTask0.this, raw.length);
							}
						});
					}
				}
			});
			// Cancellation is tested before ret, so a transfer that was cancelled and failed still
			// reports CANCELLED.
			if (isCancelled()) return ErrorCode.CANCELLED;
			if (!ret) return ErrorCode.UNKNOWN;
			if (!printer.setPrintStart()) return ErrorCode.UNKNOWN; 
			if (mUIHandler != null) {
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.printTaskWaitingForComplete(PrintTask0.this);
					}
				});
			}
			// プリント完了待ち
			PrintResultResp prr;
			// Polls once per second and stops when a response is not printing or when
			// getPrintStart returns null.
			do {
				Thread.sleep(1000);
				prr = printer.getPrintStart();
			} while (prr != null && prr.printing);
			// 完了ステータスのチェック
			if (prr.has_error) {
				if (prr.err_cover_open) return ErrorCode.COVER_OPEN;
				if (prr.err_jam) return ErrorCode.PAPER_JAM;
				if (prr.err_media) return ErrorCode.NO_MEDIA;
				if (prr.err_printer) return ErrorCode.PRINTER_NOT_READY;
				return ErrorCode.UNKNOWN;
			}
			result = ErrorCode.SUCCESS;
		}
		catch (Exception e) {
			// Any exception, including an InterruptedException from Thread.sleep, is reported as
			// NETWORK.
			e.printStackTrace();
			result = ErrorCode.NETWORK;
		}
		finally {
			// Runs on every exit path, including the early returns.
			if (printer != null) {
				try {
					printer.close();
				} catch (IOException e) {
					// Ignore
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(ErrorCode result) {
		// resultがnullの場合はキャンセル扱い
		if (result == null) {
			result = ErrorCode.CANCELLED;
		}
		// Runs on the UI thread with the value doInBackground returned.
		mListener.printTaskFinished(PrintTask0.this, result);
	}

	@Override
	protected void onCancelled(ErrorCode result) {
		// AsyncTask calls this instead of onPostExecute once cancel has been requested, so the
		// listener sees CANCELLED whatever doInBackground returned.
		mListener.printTaskFinished(PrintTask0.this, ErrorCode.CANCELLED);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values holds the bytes sent and the total from publishProgress; for example, 2500 of
		// 10000 bytes arrives as (2500, 10000).
		mListener.printTaskOnTransferProgress(PrintTask0.this, values[0], values[1]);
	}
	// イメージのサイズが正規範囲内かどうか調べる
	private boolean isValidImageSize() {
		if (mBitmap != null) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			// Width and height are matched as exact pairs, so 480x240 is rejected while 240x480 is
			// accepted.
			if (w == 120 && h == 120) return true;	/// 無段
			if (w == 120 && h == 240) return true;	///	1段
			if (w == 120 && h == 480) return true;	///	2段
			if (w == 240 && h == 240) return true;	///	2象限
			if (w == 240 && h == 480) return true;	///	4象限
			if (w == 360 && h == 360) return true;	///	3象限
			if (w == 360 && h == 720) return true;	///	6象限
		}
		// After no pair matches, this returns false for a bitmap and true only for a null one;
		// doInBackground handles null before calling this.
		return mBitmap == null;
	}
}
