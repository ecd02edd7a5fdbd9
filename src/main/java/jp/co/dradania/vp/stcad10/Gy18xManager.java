/*
 * Runs as an AsyncTask that, on a background thread, connects to the printer described by a
 * ServerInfo. It checks that the MAC address the printer reports matches the expected one, then
 * reads the printer's Wi-Fi configuration into a DeviceListItem or writes one from it. The mode
 * depends on which listener was registered before execute: a read listener selects reading,
 * otherwise the task writes. A one-shot timer around each exchange can cancel the task, notify the
 * listener and close the connection; the timer field and the connection are shared with it under
 * synchronized(this). Static helpers build progress, error and confirm dialogs and test whether
 * Wi-Fi is connected.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.vp.gy18xlib.GY180;
import jp.co.dradania.vp.gy18xlib.ProtocolException;
import jp.co.dradania.vp.gy18xlib.ServerInfo;
import jp.co.dradania.vp.gy18xlib.WifiConfig;

/** ----- GY-18x管理クラス ----- **/
/**
 *
 *  (1)プリンタ情報を設定する -> Gy18xManager:Gy18xManager
 *
 *  (2)doInBackgroundでプリンターの設定項目を取得・設定する。
 *      ・onPostExecute:処理結果を各リスナのonFinishに通知する。
 *
 *  (3)取得したプリンター設定項目を返す -> Gy18xManager:getAllItem
 *
 */

public class Gy18xManager extends AsyncTask<Void, Void, Integer>
{
    /**
     * Result codes handed to OnManageEvent.onFinish: OK_RES on success; ERR_COM for a missing
     * printer, missing data, MAC mismatch or communication failure; ERR_TMOUT when the task is
     * found cancelled after the exchange.
     */
    public static final int OK_RES             =  0;
    public static final int REQUEST_WI_FI_ENABLE =  2;
    /**
     * Id passed to Activity.showDialog by isWiFiOk; the activity's onCreateDialog supplies the
     * dialog shown for it.
     */
    public static final int DIALOG_ID_WIFI_CONFIRM = 0x01800000;

    public static final int ERR_TMOUT          = -13;
    public static final int ERR_COM            = -14;

    /**
     * Timeout in seconds for each read or write exchange; stop() uses the same value written as a
     * literal 6.
     */
    private static final int COMM_TIMEOUT       =  6;      //（秒）通信Timeout値

    /**
     * Target printer; when null, doInBackground returns ERR_COM without connecting.
     */
    private final ServerInfo mServerInfo;
    /**
     * Set inside the read and write methods and cleared by disconnect, which may run on the worker
     * thread or from the timer.
     */
    private GY180 mCom = null;        //通信制御クラス
    /**
     * Filled by a successful read, or set by setCallBackForWrite as the data to send; writing
     * returns ERR_COM while it is null.
     */
    private DeviceListItem mDeviceAllItem = null;   //前回取得済プリンタデータ
    /**
     * A non-null read listener selects read mode and takes precedence over mOnCBWrite in
     * onPostExecute and on timeout.
     */
    private OnManageEvent mOnCBRead = null;     //イベント通知リスナー
    private OnManageEvent mOnCBWrite = null;
    /**
     * The running timeout timer, replaced by startTimer and cleared by stopTimer under the
     * instance lock.
     */
    private SingleScheduledExecutorService  mSSEService = null; //単発Timerサービスオブジェクト


    //------ デバッグ　フラグ ------//
    private boolean mDebug = false;           // true：デバッグ有 false：デバッグ無


    //------ ↓公開：イニシャライズ(初期設定) ------//
    public Gy18xManager(ServerInfo si)
    {
        mServerInfo = si;
    }
    //------ ↑公開：イニシャライズ(初期設定) ------//


    //------ ↓非同期処理コールバード ------//
    @Override
    protected Integer doInBackground(Void... params)
    {
        // Returned unchanged when no printer was given.
        int iret = ERR_COM;

        // プリンター未選択は、エラーとする！
        if (mServerInfo != null) {
            // With no read listener the task writes, even if no write listener was set either.
            if (mOnCBRead != null) {
                iret =  readDeviceItems();
            }
            else {
                iret = wirteDeviceItems();
            }
        }
        return iret;
    }

    /**
     * Left empty; listeners hear of cancellation through the timer's onTimeout rather than here.
     */
    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Integer result) {
        // AsyncTask calls this on the UI thread only for runs that were not cancelled, so an
        // ERR_TMOUT returned by a cancelled run goes to onCancelled instead and never reaches
        // onFinish.
        super.onPostExecute(result);

        //------ 処理結果を通知 ------//
        // イベント通知リスナーを使用して、呼び元へ処理結果を返す。
        makeTextLog("onPostExecute");
        // Only one listener is told: the write listener is used only when no read listener is set.
        if (mOnCBRead != null) {
            mOnCBRead.onFinish(result);
        }
        else {
            if (mOnCBWrite != null) {
                mOnCBWrite.onFinish(result);
            }
        }
    }
    //------ ↑非同期処理コールバード ------//


    //------ ↓非公開：プリンタ切断処理 ------//
    private void disconnect() {
        // Locked because the timer's onTimeout and the worker's finally block can both call this;
        // nulling mCom after close turns the second call into a no-op, but if close throws, mCom
        // keeps its value.
        synchronized (this) {
            if (mCom != null) {           // (A)プリンタ切断
                try {
                    mCom.close();
                    mCom = null;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //------ ↑非公開：プリンタ切断処理 ------//

    //------ MACアドレスに変換 ------//
    private String byte2strMacAddr(byte[] mac)
    {
        // A null array returns this initial value unchanged.
        String strMacAddress = "";

        if (mac != null)
        {
            String mac1 = "";
            String mac2 = "";
            String mac3 = "";
            String mac4 = "";
            String mac5 = "";
            String mac6 = "";
            // Each of the first six bytes is masked to 0..255, written in lowercase hex and padded
            // to two digits: byte -1 gives 255, so "ff"; byte 10 gives "a", so "0a". The array
            // must hold at least six bytes.
            int mac1a = mac[0] & 255;
            if (Integer.toHexString(mac1a).length() < 2) {
                mac1 = "0" + Integer.toHexString(mac1a);
            }
            else {
                mac1 = Integer.toHexString(mac1a);
            }
            int mac2a = mac[1] & 255;
            if(Integer.toHexString(mac2a).length() < 2) {
                mac2 = "0" + Integer.toHexString(mac2a);
            }
            else {
                mac2 = Integer.toHexString(mac2a);
            }
            int mac3a = mac[2] & 255;
            if(Integer.toHexString(mac3a).length() < 2) {
                mac3 = "0" + Integer.toHexString(mac3a);
            }
            else {
                mac3 = Integer.toHexString(mac3a);
            }
            int mac4a = mac[3] & 255;
            if(Integer.toHexString(mac4a).length() < 2) {
                mac4 = "0" + Integer.toHexString(mac4a);
            }
            else {
                mac4 = Integer.toHexString(mac4a);
            }
            int mac5a = mac[4] & 255;
            if(Integer.toHexString(mac5a).length() < 2) {
                mac5 = "0" + Integer.toHexString(mac5a);
            }
            else {
                mac5 = Integer.toHexString(mac5a);
            }
            int mac6a = mac[5] & 255;
            if(Integer.toHexString(mac6a).length() < 2) {
                mac6 = "0" + Integer.toHexString(mac6a);
            }
            else {
                mac6 = Integer.toHexString(mac6a);
            }
            // The result looks like "0a:ff:00:12:34:56", so the expected MAC in ServerInfo must
            // use this lowercase colon form for the equals checks to pass.
            strMacAddress = mac1 + ":" + mac2 + ":" + mac3 + ":" + mac4 + ":" + mac5 + ":" + mac6;
        }
        return strMacAddress;
    }

    //------ ↓非公開：プリンタ設定項目取得 ------//
    private int readDeviceItems()
    {
        String smac;
        int iret = ERR_COM;
        WifiConfig cfg = null;

        // Started before connecting so the timer covers the whole exchange; if it fires first, it
        // cancels the task and closes mCom.
        startTimer(COMM_TIMEOUT);           // 通信タイムアウト：Timer起動！

        try
        {
            // プリンタ通信クラス生成
            mCom = new GY180(mServerInfo);

            // プリンターのMACアドレスを取得
            smac = byte2strMacAddr(mCom.getMACAddress());
            makeTextLog("rev mac1=" + smac);
            makeTextLog("printer=" + mServerInfo.getMACAddress());

            // On a mismatch the method returns ERR_COM without reading the config; the finally
            // block still stops the timer and disconnects.
            if (true == mServerInfo.getMACAddress().equals(smac)) {
                // Wifi Config を取得
                cfg = mCom.getWifiConfig_Secure();
            }
            else {
                return iret;                // MACアドレス不一致はエラー
            }
        }
        catch(Exception e)
        {
            // Any exception, including a null expected MAC in ServerInfo, ends as ERR_COM with
            // mDeviceAllItem left as it was.
            e.printStackTrace();
            return iret;
        }
        finally
        {
            // Runs on every exit from the try, including the early returns, so the timer and
            // connection are released before the result is built.
            stopTimer();            //------ タイマー　停止！！------//
            disconnect();
        }

        // A missing config returns ERR_COM and keeps any item from an earlier read.
        if (cfg == null) {
            return iret;
        }

        // config コマンドの結果を画面に反映
        mDeviceAllItem = new DeviceListItem();

        // プリンタ名称
        mDeviceAllItem.setName(cfg.hostname);

        // AP設定
        mDeviceAllItem.setAP_Channel(cfg.ap_channel);             // チャンネル
        mDeviceAllItem.setAP_SSID(cfg.ap_ssid);                   // SSID
        mDeviceAllItem.setAP_EncodeType(cfg.ap_sec_id);           // 暗号化
        // Ids up to 2 take the WEP key field and higher ids the passphrase, e.g. ap_sec_id 3 reads
        // ap_passphrase; writing uses the same split, so a password read here goes back into the
        // same field.
        if (cfg.ap_sec_id <= 2) {   // 暗号化がWEPの場合
            mDeviceAllItem.setAP_Password(cfg.ap_wepkey);         // パスワード
        }
        else {  // 暗号化がWEPでない場合
            mDeviceAllItem.setAP_Password(cfg.ap_passphrase);     // パスワード
        }
        mDeviceAllItem.setAP_Detail(cfg.ap_detail);               // 詳細設定
        mDeviceAllItem.setAP_IPAddr(cfg.ap_ip);                   // IPアドレス
        mDeviceAllItem.setAP_SbNtMsk(cfg.ap_netmask);              // サブネットマスク
        mDeviceAllItem.setAP_DHCPAddr(cfg.ap_dhcpaddress);           // ＤＨＣＰアドレス

        // CL設定
        mDeviceAllItem.setIPMode(cfg.sta_dhcp);                 // IPアドレスモード
        mDeviceAllItem.setIPAddress(cfg.sta_ip);                // IPアドレス
        mDeviceAllItem.setSubnetMsk(cfg.sta_netmask);           // サブネットマスク
        mDeviceAllItem.setCL_SSID(cfg.sta_ssid);                // SSID
        mDeviceAllItem.setCL_EncodeType(cfg.sta_sec_id);        // 暗号化
        if (cfg.sta_sec_id <= 2) {  // 暗号化がWEPの場合
            mDeviceAllItem.setCL_Password(cfg.sta_wepkey);        // パスワード
        }
        else { // 暗号化がWEPでない場合
            mDeviceAllItem.setCL_Password(cfg.sta_passphrase);    // パスワード
        }

        // The MAC read from the printer, already known to equal the expected one.
        mDeviceAllItem.setMacAddress(smac);                       // Mac ADDR

        // デバッグ用
        makeTextLog("name:    " + mDeviceAllItem.getName());
        makeTextLog("APO:     " + mDeviceAllItem.getAPO());
        makeTextLog("A SSID:  " + mDeviceAllItem.getAP_SSID());
        makeTextLog("A encID: " + mDeviceAllItem.getAP_EncodeType());
        makeTextLog("A Pass:  ****");
        makeTextLog("C DHCP:  " + mDeviceAllItem.getIPMode());
        makeTextLog("C encID: " + mDeviceAllItem.getCL_EncodeType());
        makeTextLog("C Pass:  ****");

        // If the timer or stop() cancelled the task, the filled item is kept but ERR_TMOUT is
        // returned.
        if (isCancelled()) {
            iret = ERR_TMOUT;
        }
        else {
            iret = OK_RES;
        }
        return iret;
    }
    //------ ↑非公開：プリンタ設定項目取得 ------//


    //------ ↓プリンタ設定項目 設定 ------//
    private int wirteDeviceItems()
    {
        makeTextLog("wirteDeviceItems:");
        int iret = ERR_COM;

        // Needs data from setCallBackForWrite or from an earlier read on this instance.
        if (mDeviceAllItem == null) {
            return iret;
        }
        else {
            iret = OK_RES;
        }

        // Wifi Setup Data 設定
        WifiConfig cfg = new WifiConfig();

        cfg.hostname = mDeviceAllItem.getName();

        // AP設定
        cfg.ap_ssid = mDeviceAllItem.getAP_SSID();

        // The int values are narrowed to byte, so anything outside -128..127 wraps, e.g. 300
        // becomes 44.
        cfg.ap_channel = (byte) mDeviceAllItem.getAP_Channel();
        cfg.ap_sec_id = (byte) mDeviceAllItem.getAP_EncodeType();
        // Both key fields start with fixed default strings; only the one chosen by sec_id is
        // replaced below, so the other is sent with its default.
        cfg.ap_wepkey = "0000000000";
        cfg.ap_passphrase = "00000000";
        cfg.ap_detail = (byte) mDeviceAllItem.getAP_Detail();
        cfg.ap_ip = mDeviceAllItem.getAP_IPAddr();
        cfg.ap_netmask = mDeviceAllItem.getAP_SbNtMsk();
        cfg.ap_dhcpaddress = mDeviceAllItem.getAP_DHCPAddr();

        if (cfg.ap_sec_id <= 2) {   // 暗号化がWEPの場合
            cfg.ap_wepkey = mDeviceAllItem.getAP_Password();
        } else {  // 暗号化がWEPでない場合
            cfg.ap_passphrase = mDeviceAllItem.getAP_Password();
        }

        // CL設定
        cfg.sta_ssid = mDeviceAllItem.getCL_SSID();

        cfg.sta_sec_id = (byte) mDeviceAllItem.getCL_EncodeType();
        cfg.sta_wepkey = "0000000000";
        cfg.sta_passphrase = "00000000";

        if (cfg.sta_sec_id <= 2) {   // 暗号化がWEPの場合
            cfg.sta_wepkey = mDeviceAllItem.getCL_Password();
        } else {  // 暗号化がWEPでない場合
            cfg.sta_passphrase = mDeviceAllItem.getCL_Password();
        }

        makeTextLog("wirte:CL: sec_id=" + cfg.sta_sec_id);
        makeTextLog("wirte:CL: wepkey=****");
        makeTextLog("wirte:CL: passph=****");

        // The client IP mode is also narrowed to byte, like the other id fields.
        cfg.sta_dhcp = (byte) mDeviceAllItem.getIPMode();
        cfg.sta_ip = mDeviceAllItem.getIPAddress();
        cfg.sta_netmask = mDeviceAllItem.getSubnetMsk();

        // Started only after cfg is built, so only the network exchange is timed.
        startTimer(COMM_TIMEOUT);           // 通信タイムアウト：Timer起動！

        try {
            // プリンタ通信クラス生成
            mCom = new GY180(mServerInfo);
            // プリンターのMACアドレスを取得
            String smac = byte2strMacAddr(mCom.getMACAddress());

            // On a mismatch nothing is sent and the result becomes ERR_COM.
            if (true == mServerInfo.getMACAddress().equals(smac)) {
                // Wifi Config を設定
                mCom.setWifiConfig_Secure(cfg);
            }
            else {
                iret = ERR_COM;             // MACアドレス不一致はエラー
            }
        }
        catch (ProtocolException e) {
            iret = ERR_COM;
            e.printStackTrace();
        }
        catch (IOException e) {
            iret = ERR_COM;
            e.printStackTrace();
        }
        finally
        {
            stopTimer();            //------ タイマー　停止！------//
            disconnect();
        }

        // A cancellation overrides either success or failure with ERR_TMOUT.
        if (isCancelled()) {
            iret = ERR_TMOUT;
        }

        return iret;
    }

    //------ ↑プリンタ設定項目 設定 ------//

    //------ ↓終了処理
    public void destory()
    {
    }
    //------ ↑終了処理

    //------ ↓プリンタ設定項目取得・設定実処理 中断 ------//
    public void stop() {

        // cancel(false) returns false when the task has already finished or been cancelled, so
        // nothing happens then; with false, the running doInBackground is not interrupted.
        makeTextLog(">>>> stop: ");
        // 既に終了・中断されている場合、何もしない。
        if (cancel(false)) {        // 戻り値: true (cancelに成功した)場合
            makeTextLog( "cancel(false): ");
            // The exchange's timer is replaced by a fresh six-second one, whose onTimeout notifies
            // the listener and closes the connection; startTimer does not stop an earlier timer
            // itself, so stopTimer must come first.
            stopTimer();             // Timer 停止。
            startTimer(6);          // 強制的に６秒間のタイムアウトを設定！
        }
    }
    //------ ↑プリンタ設定項目取得・設定実処理 中断 ------//

    //------ ↓プリンタ設定項目 取得 ------//
    public DeviceListItem getAllItem() {
        // Null until a read succeeds or setCallBackForWrite supplies data.
        return (mDeviceAllItem);
    }
    //------ ↑プリンタ設定項目 取得 ------//


    //------ ↓呼び元 → GY-18xManagerへ ------//
    //------ 各リスナーを登録 ------//
    public void setCallBackForRead(OnManageEvent listener) {
        // Must be called before execute, because doInBackground checks this field to choose
        // reading.
        mOnCBRead = listener;
    }

    /**
     * Write mode requires that no read listener was set; updata becomes the item written and the
     * one getAllItem returns.
     */
    public void setCallBackForWrite(DeviceListItem updata, OnManageEvent listener) {
        makeTextLog("setCallBackForWrite");
        mOnCBWrite = listener;
        mDeviceAllItem = updata;
    }
    //------ ↑呼び元 → GY-18xManagerへ ------//

    //------ ↓Timer 起動 ------//
    private void startTimer(int nTime) {

        // Each call creates a new timer, which is stored over any previous one without stopping
        // it.
        SingleScheduledExecutorService sse = new SingleScheduledExecutorService(nTime, TimeUnit.SECONDS);
        sse.setOnSingleScheduledExecutorServiceListener (
                new SingleScheduledExecutorService.OnSingleScheduledExecutorServiceListener() {
                    @Override
                    public void onTimeout() {
                        // Cancels without interrupting the worker, notifies one listener with the
                        // read listener first, and then closes the connection it shares with the
                        // worker thread.
                        cancel(false);
                        if (mOnCBRead != null) {
                            mOnCBRead.onCancelled();
                        }
                        else if (mOnCBWrite != null) {
                            mOnCBWrite.onCancelled();
                        }
                        makeTextLog("##  Timeout disconnect");
                        disconnect();
                    }
                });
        // Storing the field and starting the timer under the lock lets stopTimer on another thread
        // see and stop this timer.
        synchronized (this) {
            mSSEService = sse;
            sse.start();
        }
    }
    //------ ↑Timer 起動 ------//

    //------ ↓Timer 停止 ------//
    private void stopTimer() {
        // Does nothing when no timer is set, so it can run both in the worker's finally block and
        // from stop().
        synchronized (this) {
            if (mSSEService != null) {
                mSSEService.stop();
                mSSEService = null;
            }
        }
    }
    //------ ↑Timer 停止 ------//

    //------ ↓Dialog 処理インターフェース ------//
    public interface OnMyDialog {
        /**
         * procOK runs on the positive button, procCANCEL on the confirm dialog's negative button,
         * and procBack when a dialog is cancelled with the back key.
         */
        public void procOK();
        public void procCANCEL();
        public void procBack();
    }
    //------ ↑Dialog 処理インターフェース ------//

    //------ ↓プリンター リストリスナーインターフェース ------//
    public interface OnManageEvent {
        /**
         * onFinish receives OK_RES, ERR_COM or ERR_TMOUT from onPostExecute; onCancelled is called
         * from the timer's onTimeout.
         */
        public void onFinish(int iret);
        public void onCancelled();
    }
    //------ ↑プリンター リストリスナーインターフェース ------//

    //------ Wait 通常 ダイアログ ☆☆☆ ------//
    public static Dialog createSearchPrinterDlg(Context ctx, String stitle, int idmsg) {

        // A spinner that ignores both the back key and outside touches, so the caller must dismiss
        // it; a null title leaves the dialog untitled.
        ProgressDialog dlg = new ProgressDialog(ctx);

        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (stitle != null) {
            dlg.setTitle(stitle);
        }
        dlg.setMessage(ctx.getString(idmsg));
        dlg.setCancelable(false);
        // ダイアログ外側をタッチしてもダイアログが閉じないようにする。
        dlg.setCanceledOnTouchOutside(false);
        return (dlg);
    }
    //------ Wait 通常 ダイアログ ☆☆☆ ------//


    public static Dialog createIconErrDlg(
            final Activity ctx, int imsg, final OnMyDialog cb, final boolean bfinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(ctx.getString(R.string.dlg_title_prg_err));
        builder.setMessage(ctx.getString(imsg));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // OK runs the callback before dismissing, then finishes the activity when bfinish is true.
        builder.setPositiveButton(ctx.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb != null) {
                            cb.procOK();
                        }
                        dialog.dismiss();
                        if (bfinish) {
                            ctx.finish();
                        }
                    }
                });
        Dialog dlg = builder.create();
        // The back key cancels the dialog, which calls procBack and, like OK, may finish the
        // activity; outside touches are ignored.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);// ダイアログ外側をタッチしてもダイアログが閉じないようにする。
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cb != null) {
                    cb.procBack();
                }
                dialog.dismiss();
                if (bfinish) {
                    ctx.finish();
                }
            }
        });
        return dlg;
    }

    //------ プリント エラー ダイアログ ☆☆☆ ------//
    public static Dialog createPrintErrDlg(
            final Activity ctx, int imsg, final OnMyDialog cb, final boolean bfinish) {
        // Same behaviour as createIconErrDlg, but without a title or icon.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(ctx.getString(imsg));
        builder.setPositiveButton(ctx.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb != null) {
                            cb.procOK();
                        }
                        dialog.dismiss();
                        if (bfinish) {
                            ctx.finish();
                        }
                    }
                });
        Dialog dlg = builder.create();
        dlg.setCancelable(true);
        // ダイアログ外側をタッチしてもダイアログが閉じないようにする。
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cb != null) {
                    cb.procBack();
                }
                dialog.dismiss();
                if (bfinish) {
                    ctx.finish();
                }
            }
        });
        return dlg;
    }
    //------ プリント エラー ダイアログ ☆☆☆ ------//

    //------ 確認 ダイアログ ☆☆☆ ------//
    public static Dialog createConfirmDlg(
            final Activity ctx, String title, int imsg, int ibtOK, int ibtNG,
            boolean cancel, final OnMyDialog cb) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(ctx.getString(imsg));
        // The buttons only call the callback; AlertDialog dismisses itself after a button click,
        // and the activity is never finished here.
        builder.setPositiveButton(ctx.getString(ibtOK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb != null) {
                            cb.procOK();
                        }
                    }
                });
        builder.setNegativeButton(ctx.getString(ibtNG),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cb != null) {
                            cb.procCANCEL();
                        }
                    }
                });
        Dialog dlg = builder.create();
        // The back key works only when cancel is true, so procBack can be reached only in that
        // case.
        dlg.setCancelable(cancel);
        // ダイアログ外側をタッチしてもダイアログが閉じないようにする。
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cb != null) {
                    cb.procBack();
                }
            }
        });
        return dlg;
    }
    //------ 確認 ダイアログ ☆☆☆ ------//

    //------ WiFi 状態 確認 ☆☆☆☆ -------------------------
    public static boolean isWiFiOk(Activity ctx, boolean bOpenDlg) {

        WifiManager           wifiManager;
        ConnectivityManager   connMan;
        NetworkInfo           ni;

        boolean bRet = false;
        // The check passes only if Wi-Fi is enabled, the RSSI is negative, the signal level is
        // above 0 and the active network is a connected Wi-Fi; do/while(false) lets each failed
        // step break to the common tail.
        wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null ) {
            do {
                if (WifiManager.WIFI_STATE_ENABLED != wifiManager.getWifiState()) {
                    break;
                }
                // WiFi接続情報を取得
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    int w0 = info.getRssi();
                    // An RSSI of 0 or above is taken as no real reading, e.g. a disconnected
                    // adapter.
                    if (w0 >= 0) {
                        break;
                    }
                    // 電波レベルが０の場合は未接続とみなす
                    int level = WifiManager.calculateSignalLevel(w0, 5);
                    if (level <= 0) {
                        break;
                    }
                    // WiFi接続されているか
                    connMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // If the connectivity service is missing, bRet stays false.
                    if (connMan != null ) {
                        ni = connMan.getActiveNetworkInfo();
                        if (ni == null) {
                            break;
                        }
                        // WiFi接続が、disconnected は、falseが返る。
                        if ((ni.getType() == ConnectivityManager.TYPE_WIFI) &&
                                ni.isConnected()) {
                            bRet = true;
                        }
                    }
                }
            } while (false);
            // The dialog opens only when the check fails and bOpenDlg is set; a missing
            // WifiManager returns false without any dialog.
            if (!bRet) {
                if (bOpenDlg) {
                    ctx.showDialog(Gy18xManager.DIALOG_ID_WIFI_CONFIRM);
                }
            }
        }
        return (bRet);
    }
    //------ WiFi 状態 確認 ☆☆☆☆ ------------------------


    //------ デバッグ　LOG 出力 ☆☆☆ ------//
    private void makeTextLog(String strMsg) {
        // Logs under the tag "Gy18xManager" only while mDebug is true.
        if (mDebug) {
            Log.d("Gy18xManager", strMsg);
        }
    }
    //------ デバッグ　LOG 出力 ☆☆☆ ------//

}
