/*
 * Shows a gallery web page in a WebView with custom back, forward, stop/reload and home image
 * buttons, and turns taps on links to https URLs ending in "lpz" into DownloadManager downloads.
 * Each download records its id, shows a cancelable spinner and starts a 240-second timer whose
 * timeout reaches mHandler on the main thread. A broadcast receiver matches the completion by id,
 * copies the file into the app's external downloads folder, and asks the user to register it. On
 * OK the file is copied to a save path, then a worker thread unzips it and writes the set and its
 * image files into StampContentsDB. mDownloadId, the two file paths and the dialog fields are
 * shared by all of these steps, and onPause (when finishing) and onDestroy tear them down.
 */
package jp.co.dradania.vp.stcad10;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Suppresses lint warnings for enabling JavaScript in settingWebView and for the non-static
 * anonymous Handler in setMessageHandler.
 */
@SuppressLint({ "SetJavaScriptEnabled","HandlerLeak" })
public class MarketActivity extends GuidanceActivity
{
    // Start page, loaded when the WebView is set up and again by the home button.
    private static final String DEFAULT_URL = "https://gallery.example/gallery_app/";

    // Each icon array holds two decoded bitmaps: index 0 is the image shown first, and index 1 is
    // the other resource of the pair. Both go to onoffButtonImg through nine-patch arrays, and
    // onDestroy recycles them.
    private Bitmap[] mBackIcon = new Bitmap[2];
    private Bitmap[] mGoIcon = new Bitmap[2];
    private Bitmap[] mReloadIcon = new Bitmap[2];
    private Bitmap[] mBreakIcon = new Bitmap[2];
    private Bitmap[] mHomeIcon = new Bitmap[2];

    // Nine-patch drawables for the stop and reload states. mCrrRld_Brk points at one of these two
    // arrays, and the touch handler compares the reference to decide whether a tap stops or
    // reloads.
    private NinePatchDrawable[] BrkIcn = new NinePatchDrawable[2];
    private NinePatchDrawable[] RldIcn = new NinePatchDrawable[2];
    private NinePatchDrawable[] mCrrRld_Brk;

    // Message id posted to mHandler when the download timer fires.
    private static final int MSG_DOWNLOAD_TIMEOUT       = 0x00040000;

    // Timeout in seconds passed to startTimer, which is four minutes.
    private static final int DOWNLOAD_TIMEOUT           = 240;

    // Registered in onCreate and unregistered and nulled by stopDownloadReceiver. Nulling it lets
    // both onPause and onDestroy call that method without unregistering twice.
    DownloadReceiver mReceiver;
    // Path in the app's external downloads folder where the finished download is copied before the
    // user confirms; it is deleted when the confirm dialog is dismissed.
    String mDownloadFilePath;

    // Id returned by DownloadManager.enqueue, and -1 before any download. isDownloading treats a
    // query that returns no row as not downloading.
    long mDownloadId = -1L;
    
    // Destination built by StampFileManager.makeDownloadPath. The file is copied here on OK, then
    // unzipped and deleted by saveDownloadZip.
    String mSaveFilePath = null;

    // Ids passed to showDialog and handled in onCreateDialog: a cancelable download spinner and a
    // non-cancelable registration spinner.
    private static final int DIALOG_ID_DOWNLOADING      = 0x0180D000;
    private static final int DIALOG_ID_REGISTING        = 0x0180D001;

    // References kept from onCreateDialog so stopProgressDialog can dismiss them; showDialog
    // builds each dialog once and reuses it afterward.
    private ProgressDialog mProgressDLDialog = null;
    private ProgressDialog mProgressRGDialog = null;

    // Save-confirmation dialog, non-null from creation until it is dismissed. isNextDownloadOk
    // refuses a new download while it is showing.
    private AlertDialog mAlertDialog = null;

    // Timeout timer created for each download, and null when none is running.
    private SingleScheduledExecutorService mSSEService = null;

    // Created on the main thread by setMessageHandler during onCreate; it handles
    // MSG_DOWNLOAD_TIMEOUT.
    protected Handler mHandler = null;

    // Codes formatted into msg_download_failure for local failures. Failures reported by
    // DownloadManager use its reason code instead.
    public class Error
    {
        public static final int ERROR_FILE_NOT_FOUND      = 1;
        public static final int ERROR_IO_EXCEPTION        = 2;
        public static final int ERROR_TIMEOUT             = 3;
    }

    // Sets fields inherited from GuidanceActivity to this screen's layout and title string before
    // onCreate runs.
    public MarketActivity()
    {
        super();
        idLayout  = R.layout.market;
        idTitle   = R.string.txt_main0002;
    }

    // Left empty; the buttons are built by setButtons, which onCreate calls.
    @Override
    protected void initButtons()
    {
        //not use
    }

    // setMessageHandler runs before any download can start, so a timer always has a handler to
    // post to. settingWebView starts the first page load before the buttons exist.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hides the guidance bar image that the inherited layout includes.
        ImageView imgDLGui = (ImageView) findViewById(R.id.hd_guidance_bar);
        imgDLGui.setVisibility(View.GONE);
        settingWebView();
        setMessageHandler();
        startDownloadReceiver();
        setButtons();
    }

    // Unregisters the receiver (this does nothing if onPause already did it), dismisses any
    // spinner, then frees every decoded icon bitmap.
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        stopDownloadReceiver();

        stopProgressDialog();

        // Each slot is recycled and then nulled, so an empty slot or a second pass is skipped.
        for(int i = 0; i< mBackIcon.length; ++i)
        {
            if(mBackIcon[i] != null)
            {
                mBackIcon[i].recycle();
                mBackIcon[i] = null;
            }
        }
        for(int i = 0; i< mGoIcon.length; ++i)
        {
            if(mGoIcon[i] != null)
            {
                mGoIcon[i].recycle();
                mGoIcon[i] = null;
            }
        }

        for(int i = 0; i< mReloadIcon.length; ++i)
        {
            if(mReloadIcon[i] != null)
            {
                mReloadIcon[i].recycle();
                mReloadIcon[i] = null;
            }
        }
        for(int i = 0; i< mHomeIcon.length; ++i)
        {
            if(mHomeIcon[i] != null)
            {
                mHomeIcon[i].recycle();
                mHomeIcon[i] = null;
            }
        }
        for(int i = 0; i< mBreakIcon.length; ++i)
        {
            if(mBreakIcon[i] != null)
            {
                mBreakIcon[i].recycle();
                mBreakIcon[i] = null;
            }
        }
    }

    // Called by showDialog the first time an id is shown. Both progress ids are built with
    // createProgressDialog and their references stored; every other id goes to GuidanceActivity.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;

        if(DIALOG_ID_DOWNLOADING == id)
        {
            ProgressDialog dialog = createProgressDialog(true);
            dlg = dialog;
            mProgressDLDialog = dialog;
        }
        else if(DIALOG_ID_REGISTING == id)
        {
            ProgressDialog dialog = createProgressDialog(false);
            dlg = dialog;
            mProgressRGDialog = dialog;
        }
        else
        {
            dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    // Cleanup runs only when the activity is finishing. It stops the timer, dismisses spinners,
    // removes a running download and unregisters the receiver. It then clears the WebView's
    // history and cache and detaches its client, so page callbacks stop touching this activity.
    @Override
    protected void onPause()
    {
        super.onPause();

        if(isFinishing())
        {
            stopTimer();
            stopProgressDialog();
            stopDownload();
            stopDownloadReceiver();
            WebView webView = (WebView)findViewById(R.id.webView1);
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearMatches();
            webView.setWebViewClient(null);
            unregisterForContextMenu(webView);
        }
    }

    // The back key-down is consumed, and the back key-up finishes the activity instead of moving
    // through the WebView's history. The up event and all other keys still reach super.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                return true;
            }
        }
        else if(event.getAction() == KeyEvent.ACTION_UP)
        {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    // Sets up the back, forward and home buttons.
    private void setButtons()
    {
        // Decodes both images for each button into the icon arrays; the same arrays are recycled
        // in onDestroy.
        mBackIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_back);
        mBackIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_back_d);
        
        mGoIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_go);
        mGoIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_go_d);

        mHomeIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_home);
        mHomeIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_home_d);

        ImageView iv = (ImageView) findViewById(R.id.imageDLBack);
        if(iv != null){
            // Builds nine-patch drawables from the decoded bitmaps and their chunks. The listener
            // captures this array and passes it to onoffButtonImg to swap images.
            final NinePatchDrawable[] BkIcn = {
                new NinePatchDrawable(getResources(), mBackIcon[0], mBackIcon[0].getNinePatchChunk(),null,null),
                new NinePatchDrawable(getResources(), mBackIcon[1], mBackIcon[1].getNinePatchChunk(),null,null)
            };
            iv.setImageDrawable(BkIcn[0]);
            iv.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean ret = true;
                    // A result of 1 triggers the button's action, and -1 makes the listener return
                    // false so the event is not consumed. Any other value is consumed with no
                    // action.
                    int  result = onoffButtonImg(event, (ImageView)v, BkIcn);
                    if(1 == result){
                        WebView webview = (WebView)findViewById(R.id.webView1);
                        if (webview.canGoBack()){
                            webview.goBack();
                        }
                    }
                    if(-1 == result){
                        ret = false;
                    }
                    return ret;
                }
            });

            // Sets the initial visibility only; onPageFinished sets it again after every page
            // load.
            WebView web = (WebView)findViewById(R.id.webView1);
            if(web != null){
                iv.setVisibility(web.canGoBack() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        iv = (ImageView) findViewById(R.id.imageDLGo);
        if(iv != null){
            final NinePatchDrawable[] GoIcn = {
                new NinePatchDrawable(getResources(), mGoIcon[0], mGoIcon[0].getNinePatchChunk(),null,null),
                new NinePatchDrawable(getResources(), mGoIcon[1], mGoIcon[1].getNinePatchChunk(),null,null)
            };
            iv.setImageDrawable(GoIcn[0]);
            iv.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean ret = true;
                    int  result = onoffButtonImg(event, (ImageView)v, GoIcn);
                    if(1 == result){
                        WebView webview = (WebView)findViewById(R.id.webView1);
                        if (webview.canGoForward()){
                            webview.goForward();
                        }
                    }
                    if(-1 == result){
                        ret = false;
                    }
                    return ret;
                }
            });

            // Set once here; onPageFinished later sets this button from canGoForward.
            WebView web = (WebView)findViewById(R.id.webView1);
            if(web != null){
                iv.setVisibility(web.canGoBack() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // Builds the combined stop/reload button between the go and home buttons.
        setReloadBreakBottun();

        iv = (ImageView) findViewById(R.id.imageDLHome);
        if(iv != null){
            final NinePatchDrawable[] HomeIcn = {
                new NinePatchDrawable(getResources(), mHomeIcon[0], mHomeIcon[0].getNinePatchChunk(),null,null),
                new NinePatchDrawable(getResources(), mHomeIcon[1], mHomeIcon[1].getNinePatchChunk(),null,null)
            };
            iv.setImageDrawable(HomeIcn[0]);
            iv.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean ret = true;
                    int  result = onoffButtonImg(event, (ImageView)v, HomeIcn);
                    // Home loads DEFAULT_URL regardless of the current history.
                    if(1 == result){
                        WebView webView = (WebView)findViewById(R.id.webView1);
                        if(webView != null){
                            webView.loadUrl(DEFAULT_URL);
                        }
                    }
                    if(-1 == result){
                        ret = false;
                    }
                    return ret;
                }
            });
        }
    }

    // Called from the registration worker thread; dismissing is posted to the UI thread because
    // dialogs must be touched there.
    private void stopProgress(){
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Lgd("Market","!! call stopProgDlg !!");
                stopProgressDialog();
            }});
    }
    
    // Returns the category of a downloaded set with the same name, or a new category number flagged with 0x10000000.
    private int searchSameCat(String sname)
    {
        // Returns 0x1FFFFFFF when there is no cursor or no rows. Otherwise n is the first row's
        // column 1 minus 1. With a null name it returns n. With a name it returns the column 1 of
        // the first row whose column 0 equals the name, or n + 0x10000000 if none does. For
        // example, if the first row has category 5 and no name matches, the result is 0x10000004;
        // if a row for the name has category 3, the result is 3.
        int icat = 0x1FFFFFFF;
        StampContentsDB scd = new StampContentsDB(this,false);
        
        Cursor c = scd.queryDownloadList(false);
        if(c == null)
        {
            scd.close();
        }
        else
        {
            boolean brtn = c.moveToFirst();
            if(brtn == false)
            {
                c.close();
                scd.close();
            }
            else
            {
                // n comes only from the first row the cursor returns, so its value depends on the
                // row order of queryDownloadList.
                int n = c.getInt(1) - 1;
                if(sname != null)
                {
                    icat = n + 0x10000000;
                    while(brtn)
                    {
                        String scatnm = c.getString(0);
                        if(sname.equals(scatnm))
                        {
                            icat = c.getInt(1);
                            break;
                        }
                        brtn = c.moveToNext();
                    }
                    c.close();
                    scd.close();
                }
                else
                {
                    icat = n;
                    c.close();
                    scd.close();
                }
            }
        }
        
        return icat;
    }

    // Runs on the worker thread started from showSaveDialog. It unzips the saved file into a set
    // folder, derives the set name from its category, and picks a category number. It then inserts
    // one row for the set and one row per image file through a single statement. The zip is
    // deleted only after every insert has run.
    private void saveDownloadZip()
    {
        if(mSaveFilePath != null)
        {
            Lgd("Market","test unzip save:" + mSaveFilePath);
            String sdl = StampFileManager.unzipTo(mSaveFilePath , null ,getPackageName(), "081yG", true);
            String cat = StampFileManager.getDLCategory(sdl);
            Lgd("Market","test unzip sdl:" + sdl);
            int num = cat.length();
            // If the first character has bit 0x80 set, it is dropped before the digits are
            // scanned.
            boolean bom = ((cat.charAt(0) & 0x80) != 0);
            if(bom)
            {
                cat = cat.substring(1, num);
                --num;
            }
            // Skip the leading digits of the category name
            int ix;
            for(ix = 0; ix < num; ++ix)
            {
                String stmp = cat.substring(ix, ix + 1);
                if("0123456789".indexOf(stmp) >= 0) continue;
                else break;
            }
            // The name is the rest of the category after its leading digits, for example
            // "12Animals" gives "Animals".
            String sname = cat.substring(ix, num);

            // newCat is the next free number (the first category minus 1), and icat is either the
            // existing category for this name or a value flagged above 0x0FFFFFFF.
            int newCat = searchSameCat(null);
            int icat = searchSameCat(sname);
            
            Lgd("Market", "test unzip cat val:" + Integer.toHexString(icat));
            StampContentsDB scd = new StampContentsDB(this,true);
            
            // Both the no-match case and the empty-database case (0x1FFFFFFF) are masked down. For
            // example, newCat 4 with no match gives 0x10000004, which becomes 4; an empty database
            // gives 0x0FFFFFFF.
            if(icat > 0x0FFFFFFF)
            {
                icat = newCat & 0x0FFFFFFF;
            }
            else
            {
                // A re-downloaded set first loses its old rows. If its old number is above newCat
                // + 1 it is renumbered, for example old 7 with newCat 4 becomes 4, while old 3
                // keeps 3.
                scd.deleteCategory(icat);
                if(icat > newCat + 1)
                {
                    icat = newCat & 0x0FFFFFFF;
                }
            }
            try
            {
                // Parameters are path, category, name, then two numbers. The set's own row uses
                // 256 for both; each file row uses the data-folder index and the size-folder
                // index.
                SQLiteStatement stmt = scd.startInsertHandle();
                stmt.bindString(1, sdl);
                stmt.bindLong(2, icat);
                stmt.bindString(3, sname);
                stmt.bindLong(4, 256L);
                stmt.bindLong(5, 256L);
                stmt.execute();
                String sfold;
                File fld;
                String[] lst;
                // The three loops differ only in the data-folder index (0, 1, 2) written to
                // parameter 4. Missing folders are skipped.
                for(int s = 0; s < StampMainActivity.SizeFolders.length; ++s){
                    sfold = getDataFolderPath(sdl,s,0);
                    fld = new File(sfold);
                    if(fld.exists())
                    {
                        lst = fld.list();
                        // File.list gives no guaranteed order, so the names are sorted to insert
                        // rows in name order.
                        Arrays.sort(lst);
                        for(int i = 0; i < lst.length; ++i){
                            stmt.bindString(1, sfold + File.separator + lst[i]);
                            stmt.bindLong(2, icat);
                            stmt.bindString(3, sname);
                            stmt.bindLong(4, 0L);
                            stmt.bindLong(5, s);
                            stmt.execute();
                        }
                    }
                }
                for(int s = 0; s < StampMainActivity.SizeFolders.length; ++s){
                    sfold = getDataFolderPath(sdl,s,1);
                    fld = new File(sfold);
                    if(fld.exists())
                    {
                        lst = fld.list();
                        Arrays.sort(lst);
                        for(int i = 0; i < lst.length; ++i){
                            stmt.bindString(1, sfold + File.separator + lst[i]);
                            stmt.bindLong(2, icat);
                            stmt.bindString(3, sname);
                            stmt.bindLong(4, 1L);
                            stmt.bindLong(5, s);
                            stmt.execute();
                        }
                    }
                }
                for(int s = 0; s < StampMainActivity.SizeFolders.length; ++s){
                    sfold = getDataFolderPath(sdl,s,2);
                    fld = new File(sfold);
                    if(fld.exists())
                    {
                        lst = fld.list();
                        Arrays.sort(lst);
                        for(int i = 0; i < lst.length; ++i){
                            stmt.bindString(1, sfold + File.separator + lst[i]);
                            stmt.bindLong(2, icat);
                            stmt.bindString(3, sname);
                            stmt.bindLong(4, 2L);
                            stmt.bindLong(5, s);
                            stmt.execute();
                        }
                    }
                }
                // Reached only when no insert threw, so the zip is deleted only after a full set
                // of rows.
                scd.transactionOK();
                File fzip = new File(mSaveFilePath);
                StampFileManager.deleteFile(fzip);
            }
            finally
            {
                // Runs on exceptions too, so the insert handle and the database are closed on
                // every path.
                scd.endInsertHandle();
                scd.close();
            }
        }
    }

    // Builds sdl/SizeFolders[isz]/DatFolders[idt]. For example, isz 1 and idt 2 give sdl, then
    // SizeFolders[1], then DatFolders[2], joined by the separator.
    private String getDataFolderPath(String sdl,int isz,int idt)
    {
        return (sdl + File.separator 
                + StampMainActivity.SizeFolders[isz] + File.separator 
                + StampMainActivity.DatFolders[idt]);
    }

    // Sets up the button that switches between stop and reload.
    private void setReloadBreakBottun()
    {
        mReloadIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_reload);
        mReloadIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_reload_d);

        mBreakIcon[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_esc);
        mBreakIcon[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_200001_btn_esc_d);

        BrkIcn[0] = new NinePatchDrawable(getResources(), mBreakIcon[0], mBreakIcon[0].getNinePatchChunk(),null,null);
        BrkIcn[1] = new NinePatchDrawable(getResources(), mBreakIcon[1], mBreakIcon[1].getNinePatchChunk(),null,null);
        RldIcn[0] = new NinePatchDrawable(getResources(), mReloadIcon[0], mReloadIcon[0].getNinePatchChunk(),null,null);
        RldIcn[1] = new NinePatchDrawable(getResources(), mReloadIcon[1], mReloadIcon[1].getNinePatchChunk(),null,null);

        // Starts in the stop state. DownloadWebViewClient switches mCrrRld_Brk to RldIcn when a
        // page finishes and back to BrkIcn when one starts.
        mCrrRld_Brk = BrkIcn;

        ImageView iv = (ImageView) findViewById(R.id.imageDLBreak_Relaod);
        if(iv != null){
            iv.setImageDrawable(mCrrRld_Brk[0]);
            iv.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean ret = true;
                    // The current array is passed so the pressed image matches the state shown.
                    // The reference comparison below picks stopLoading while the stop icons are
                    // current and reload otherwise.
                    int  result = onoffButtonImg(event, (ImageView)v, mCrrRld_Brk);
                    if(1 == result){
                        WebView webview = (WebView)findViewById(R.id.webView1);
                        if(RldIcn != mCrrRld_Brk){       //Break
                            webview.stopLoading();
                        }else{                    //Reload
                            webview.reload();
                        }
                    }
                    if(-1 == result){
                        ret = false;
                    }
                    return ret;
                }
            });
        }
    }

    // Turns zoom on, then uses reflection to set the private mBuiltInZoomControls field to false.
    // If that field cannot be set, it falls back to the public setter with false. The client is
    // attached before loadUrl, so the first page's callbacks reach it.
    private void settingWebView()
    {
        WebView webView = (WebView)findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        try
        {
            final Field nameField = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
            nameField.setAccessible(true);
            nameField.set(webSettings, Boolean.valueOf(false));
        }
        catch(final Exception e)
        {
            e.printStackTrace();
            webSettings.setBuiltInZoomControls(false);
        }

        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new DownloadWebViewClient());
        webView.loadUrl(DEFAULT_URL);
    }

    // Synchronized and guarded by isNextDownloadOk, so no new download starts while one is active
    // or the save dialog is showing. The file name is everything after the last "php?d=", for
    // example "set01.lpz". Without that marker, lastIndexOf is -1 and substring(5) returns the URL
    // without "https", which still contains '/' and is rejected.
    private synchronized void startDownload(String strUrl)
    {
        if(isNextDownloadOk(mDownloadId))
        {
            String strFileName = "";

            int ix = strUrl.lastIndexOf("php?d=");
            strFileName = strUrl.substring(ix + 6);
            
            Lgd("Market", "startDownload:File=" + strFileName);
            // Rejects names that would place the file outside the two target folders.
            if(!isPlainFileName(strFileName))
            {
                Lgd("Market", "startDownload:invalid file name");
                return;
            }
            Uri uri = Uri.parse(strUrl);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(strFileName);

            // The request sets no destination. The receiver later copies the finished file from
            // openDownloadedFile to this path.
            mDownloadFilePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator + strFileName;
            Lgd("Market", "!!DLpath=" + mDownloadFilePath);

            File file = new File(mDownloadFilePath);
            // Parent folders are created now so the later FileOutputStream and copy can open their
            // targets.
            file.getParentFile().mkdirs();
            
            mSaveFilePath = StampFileManager.makeDownloadPath(this.getPackageName(),strFileName);
            Lgd("Market", "!!Savepath=" + mSaveFilePath);

            File file1 = new File(mSaveFilePath);
            file1.getParentFile().mkdirs();

            DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            // The id is kept so the receiver can match its broadcast and stopDownload can remove
            // the entry.
            mDownloadId = dm.enqueue(request);

            startProgressDLDialog();
        }
    }

    // Returns false for null, empty, "." or "..", for any name containing '/' or the platform
    // separator, and for any name File.getName would change. For example, "a/b.lpz" is false and
    // "set01.lpz" is true.
    private static boolean isPlainFileName(String name)
    {
        if(name == null || name.length() == 0 || ".".equals(name) || "..".equals(name))
        {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && new File(name).getName().equals(name);
    }

    // Removes the entry only while isDownloading reports it pending, running or paused.
    private void stopDownload(){

        if(isDownloading(mDownloadId)){
            DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(mDownloadId);
        }
    }

    // The receiver object is created once and registered for completion broadcasts. Those
    // broadcasts carry any download's id, so onReceive filters by mDownloadId.
    private void startDownloadReceiver(){

        if(mReceiver == null){
            mReceiver = new DownloadReceiver();
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mReceiver, filter);
    }

    private void stopDownloadReceiver(){

        if(mReceiver != null){
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    // Handles completion of the current download. On success it copies the file and offers
    // registration; on failure it shows the reason code. Any other status only closes the cursor.
    private class DownloadReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            String act = intent.getAction();
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(act)){

                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1L);
                if(mDownloadId == id){

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mDownloadId);
                    DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = dm.query(query);

                    if(cursor.moveToFirst()){
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int nStatus = cursor.getInt(columnIndex);

                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int nReason = cursor.getInt(columnReason);

                        Lgd("Market", "onReceive Status:"+nStatus);

                        // The timer and spinner are stopped before the status is handled, for
                        // success and failure alike.
                        stopTimer();
                        stopProgressDialog();

                        if(nStatus == DownloadManager.STATUS_SUCCESSFUL){
                            try {
                                Lgd("Market", "dlpath:"+mDownloadFilePath);
                                // Copies DownloadManager's file into mDownloadFilePath. A copy of
                                // zero bytes is raised as an IOException, so it reports
                                // ERROR_IO_EXCEPTION.
                                ParcelFileDescriptor file = dm.openDownloadedFile(mDownloadId);
                                FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(file);
                                FileOutputStream fos = null;
                                long lRet;
                                try {
                                    fos = new FileOutputStream(new File(mDownloadFilePath));
                                    lRet = copyFile(fis, fos);
                                } finally {
                                    fis.close();
                                    if(fos != null) fos.close();
                                }
                                if(lRet <= 0){
                                    throw new IOException();
                                }
                                showSaveDialog();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                showErrorDialog( MarketActivity.this,
                                                 getString(R.string.msg_download_failure, Error.ERROR_FILE_NOT_FOUND));
                            } catch (IOException e) {
                                e.printStackTrace();
                                showErrorDialog( MarketActivity.this,
                                                 getString(R.string.msg_download_failure, Error.ERROR_IO_EXCEPTION));
                            }
                            // Removes the DownloadManager entry once its file has been copied or
                            // the copy has failed.
                            dm.remove(mDownloadId);
                        }
                        else if(nStatus == DownloadManager.STATUS_FAILED){
                            showErrorDialog( MarketActivity.this,
                                             getString(R.string.msg_download_failure, nReason));
                        }
                    }
                    cursor.close();
                }
            }
        }
    }

    // OK copies mDownloadFilePath to mSaveFilePath, shows the registration spinner, and runs
    // saveDownloadZip on a new thread that ends with stopProgress. Either button dismisses the
    // dialog. The dismiss listener then deletes the downloads-folder copy and clears mAlertDialog,
    // which lets isNextDownloadOk allow the next download. The worker reads only the saved copy,
    // so that deletion does not touch the file it unzips.
    private void showSaveDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dlg_title_download);
        builder.setMessage(getString(R.string.msg_download_entry));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(copyFile(mDownloadFilePath, mSaveFilePath)){
                    showDialog(DIALOG_ID_REGISTING);
                    Thread th = new Thread(new Runnable(){
                        @Override
                        public void run() {
                            saveDownloadZip();
                            stopProgress();
                        }});
                    th.start();
                }
                else{
                    showErrorDialog( MarketActivity.this,
                                     getString(R.string.msg_download_failure, Error.ERROR_IO_EXCEPTION));
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mAlertDialog = builder.create();
        mAlertDialog.show();
        // The listener is attached after show; it still runs on the later dismissal.
        mAlertDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                StampFileManager.deleteFile(new File(mDownloadFilePath));
                mAlertDialog = null;
            }
        });


    }

    // Returns true only when at least one byte was copied. File-not-found and I/O exceptions are
    // logged and give false. The output's parent folders are created first.
    private boolean copyFile(String strInput, String strOutput){

        boolean bRet = false;
        File inFile = new File(strInput);
        File outFile = new File(strOutput);
        FileInputStream fis = null;
        FileOutputStream fos = null;

        outFile.getParentFile().mkdirs();

        try {
            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);
            long lRet = copyFile(fis,fos);
            if(lRet > 0){
                bRet = true;
            }
            else{
                bRet = false;
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if(fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        return bRet;
    }

    // Copies with one transferTo call over the whole input size and returns the count it reports.
    // The result is 0 on an exception or an empty input, which callers treat as failure.
    private long copyFile(FileInputStream infis, FileOutputStream outfos){
        long lRet = 0;
        try {
            FileChannel infc = infis.getChannel();
            FileChannel outfc = outfos.getChannel();
            lRet = infc.transferTo(0, infc.size(), outfc);
            
            Lgd("Market","copyFile:"+lRet);
            infc.close();
            outfc.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lRet;
    }

    // With dl true, the spinner is cancelable, and cancelling stops the timer, removes the
    // download and dismisses the spinner. With dl false, neither back nor an outside touch can
    // cancel it, so registration runs to the end.
    private ProgressDialog createProgressDialog(boolean dl)
    {
        ProgressDialog dlg = new ProgressDialog(this);

        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setTitle(getString(R.string.dlg_title_download));
        if(dl){
            dlg.setMessage(getString(R.string.msg_downloading));
            dlg.setCancelable(true);
            dlg.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    stopTimer();
                    stopDownload();
                    stopProgressDialog();
                }
            });
        }
        else{
            dlg.setMessage(getString(R.string.msg_registing));
            dlg.setCancelable(false);
            dlg.setCanceledOnTouchOutside(false);
        }

        return dlg;
    }

    // The timer is started before the spinner so the timeout covers the whole download.
    private void startProgressDLDialog()
    {
        startTimer(DOWNLOAD_TIMEOUT);
        showDialog(DIALOG_ID_DOWNLOADING);
    }

    // Dismisses whichever spinner is showing; a dialog never created or already hidden is skipped.
    private void stopProgressDialog()
    {
        if(mProgressDLDialog != null && mProgressDLDialog.isShowing())
        {
            mProgressDLDialog.dismiss();
        }

        if(mProgressRGDialog != null && mProgressRGDialog.isShowing())
        {
            mProgressRGDialog.dismiss();
        }
    }

    // Each call builds a new timer and replaces the reference. onTimeout goes through sendMessage,
    // so the timeout is handled by mHandler rather than on the timer's own callback.
    private void startTimer(int nTime)
    {
        mSSEService = new SingleScheduledExecutorService(nTime, TimeUnit.SECONDS);
        mSSEService.setOnSingleScheduledExecutorServiceListener(new SingleScheduledExecutorService.OnSingleScheduledExecutorServiceListener()
        {
            @Override
            public void onTimeout()
            {
                sendMessage(MSG_DOWNLOAD_TIMEOUT);
            }
        });
        mSSEService.start();
    }

    private void stopTimer()
    {
        if(mSSEService != null)
        {
            mSSEService.stop();
            mSSEService = null;
        }
    }

    // Does nothing until setMessageHandler has created the handler.
    private void sendMessage(int nMessageId)
    {
        if(mHandler != null)
        {
            mHandler.obtainMessage(nMessageId).sendToTarget();
        }
    }

    // A timeout does the same cleanup as cancelling the spinner, then reports ERROR_TIMEOUT. Other
    // messages go to the base Handler.
    protected void setMessageHandler()
    {
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                case MSG_DOWNLOAD_TIMEOUT:
                    stopTimer();
                    stopDownload();
                    stopProgressDialog();
                    showErrorDialog(MarketActivity.this,
                            MarketActivity.this.getString(R.string.msg_download_failure, Error.ERROR_TIMEOUT));
                    return;
                }
                super.handleMessage(msg);
            }
        };
    }

    // Returns true for every status except successful and failed, which covers pending, running
    // and paused. It returns false when the query finds no row.
    private boolean isDownloading(long lDownloadId){
        Lgd("Market", "isDownloading Id:"+lDownloadId);
        boolean bRet = false;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(lDownloadId);
        DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(query);
        if(cursor.moveToFirst()){
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int nStatus = cursor.getInt(columnIndex);
            Lgd("Market", "isDownloading:"+nStatus);
            switch(nStatus){
            case DownloadManager.STATUS_SUCCESSFUL:
            case DownloadManager.STATUS_FAILED:
                bRet = false;
                break;
            default:
                bRet = true;
                break;
            }
        }

        cursor.close();
        return bRet;
    }

    // A new download is allowed only when none is active and the save dialog is absent or no
    // longer showing.
    private boolean isNextDownloadOk(long lDownloadId){
        boolean bRet = false;
        if(!isDownloading(lDownloadId)){
            if(mAlertDialog == null){
                bRet = true;
            }
            else{
                if(!mAlertDialog.isShowing()){
                    bRet = true;
                }
            }
        }
        Lgd("Market","isNextDownloadOk:"+bRet);
        return bRet;
    }

    // Shows a message with a single OK button; touching outside the dialog does not dismiss it.
    private void showErrorDialog(Context context, String strMsg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.dlg_title_prg_err));
        builder.setMessage(strMsg);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        
        AlertDialog alert = builder.create();
        alert.show();
        alert.setCanceledOnTouchOutside(false);
        alert.setOnDismissListener( new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });

    }

    // A page start shows the stop icons and the title-bar spinner. A page finish shows the reload
    // icons and updates back and go visibility from the history. Load errors replace the page with
    // a local message.
    private class DownloadWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            Lgd("Market","1onPageStarted");
            ImageView iv = (ImageView) findViewById(R.id.imageDLBreak_Relaod);
            if(iv != null){
                if(BrkIcn != null){
                    mCrrRld_Brk = BrkIcn;
                    iv.setImageDrawable(mCrrRld_Brk[0]);
                }
            }
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Lgd("Market",">>> UrlLoading> " + url);

            // Only https links ending in "lpz" start a download. The base class's result is still
            // returned, not true, so the WebView handles the URL as well.
            if(url.startsWith("https://") && url.endsWith("lpz")){
                Lgd("Market","url="+url);
                startDownload(url);
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            setProgressBarIndeterminateVisibility(false);

            Lgd("Market","onPageFinished:"+url);
            ImageView iv = (ImageView) findViewById(R.id.imageDLBreak_Relaod);
            if(iv != null){
                if(RldIcn != null){
                    mCrrRld_Brk = RldIcn;
                    iv.setImageDrawable(mCrrRld_Brk[0]);
                }
            }

            WebView wb = (WebView)findViewById(R.id.webView1);
            iv = (ImageView)findViewById(R.id.imageDLBack);
            if(iv != null && wb != null){
                iv.setVisibility(wb.canGoBack() ? View.VISIBLE : View.INVISIBLE);
            }

            iv = (ImageView)findViewById(R.id.imageDLGo);
            if(iv != null && wb != null){
                iv.setVisibility(wb.canGoForward() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Replaces the failed page with an HTML page holding the localized load-error string,
            // then hides the spinner.
            view.loadData(
                    "<html><head>"
                  + "<meta http-equiv=\"content-type\" content=\"text/html;charset=UTF-8\">"
                  + "</head><body><h3>"
                  + getString(R.string.msg_err_web_load)
                  + "</h3></body></html>",
                    "text/html",
                    "utf-8"
                    );
            super.onReceivedError(view, errorCode, description, failingUrl);
            setProgressBarIndeterminateVisibility(false);
        }
    }
}
