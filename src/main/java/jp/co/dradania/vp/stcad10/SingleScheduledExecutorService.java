/*
 * Runs a listener callback once after a fixed delay, using a fresh single-thread scheduled
 * executor for each start. start schedules the run and records the start time for the log; stop
 * cancels the pending run and shuts the executor down. onTimeout fires on the executor's own
 * thread, not the caller's, and the listener is read when it fires, so it can be set after start.
 */
package jp.co.dradania.vp.stcad10;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SingleScheduledExecutorService {
//*****************************************************************************
//		単発のスケジュールクラス
//*****************************************************************************
	private ScheduledExecutorService mSEService = null;					//スケジュールサービス
	private ScheduledFuture<?> mSFuture = null;							//スケジュール処理
	private long mDelay;												//スタートから発動までの時間
	private TimeUnit mTimeUnit;											//時間単位
	/**
	 * Set just after scheduling, so the elapsed time logged in run is measured from the end of
	 * start.
	 */
	private long mlpassageTime = 0;										//スタートからの経過時間
	
	public SingleScheduledExecutorService(final long delay ,final TimeUnit timeUnit){
		this.mDelay = delay;											//遅延設定
		this.mTimeUnit = timeUnit;										//時間単位設定
	}
	
	//**************************************************
	//		処理開始
	//**************************************************
	public void start(){
		//設定
		mSEService = Executors.newSingleThreadScheduledExecutor();		//インスタンス生成
		// Runs once after mDelay in mTimeUnit. For example, (3, TimeUnit.SECONDS) fires about
		// three seconds after start.
		mSFuture = mSEService.schedule(new Runnable() {					//予約処理
			public void run() {
				makeTextLog("run:" + (System.currentTimeMillis() - mlpassageTime));
				if (mOnSingleScheduledExecutorServiceListener!=null){	//有効であれば実行
					mOnSingleScheduledExecutorServiceListener.onTimeout();
				}
			}
		}, this.mDelay, this.mTimeUnit);								//実行スケジュール設定
		//開始
		mlpassageTime = System.currentTimeMillis();
		makeTextLog("start:" + mDelay);
	}
	//**************************************************
	//		処理停止
	//**************************************************
	public void stop(){
		if (mSEService != null) {
			if (mSFuture != null) {
				// cancel(true) also interrupts onTimeout if it is already running.
				mSFuture.cancel(true);
			}
			mSEService.shutdown();
			// Clearing both references makes a second stop do nothing until the next start.
			mSFuture = null;
			mSEService = null;
			makeTextLog("stop");
		}
	}
	
	//**************************************************
	//		ログ出力
	//**************************************************
	public void makeTextLog(String strMsg){
	}
	
	//**************************************************
	//		インフェース
	//**************************************************
	private OnSingleScheduledExecutorServiceListener mOnSingleScheduledExecutorServiceListener;
	
	public void setOnSingleScheduledExecutorServiceListener(OnSingleScheduledExecutorServiceListener onSingleScheduledExecutorServiceListener){
		this.mOnSingleScheduledExecutorServiceListener = onSingleScheduledExecutorServiceListener;
	}
	
	public static interface OnSingleScheduledExecutorServiceListener{
		public void onTimeout();
	}
	
	
}
