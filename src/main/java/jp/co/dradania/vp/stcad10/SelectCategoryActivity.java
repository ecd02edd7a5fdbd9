/*
 * Lists stamp content categories read from the content database, in one of three modes: basic
 * content, downloaded content, or an insert mode. Insert mode has two tabs: basic categories plus
 * a saved-picture entry on the left, and downloads on the right. recieveMode reads the mode from
 * the launching intent inside initHeaderView, and every later branch depends on it. initButtons
 * fills llst/rlst, and resetList wraps each list in a ListView inside its container. Tapping a row
 * opens SelectImageItemActivity for a result. In download mode the header's right button toggles a
 * delete-editing mode, where a tap asks for confirmation and then deletes that category's database
 * row and files on a background thread before rebuilding the list.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;

public class SelectCategoryActivity extends GuidanceActivity {
    // コンテンツ選択モード共通
    public static final byte BEASY        = 0x00; // 基本コンテンツ
    /**
     * Downloaded-content mode; the only mode from which changeEditMode can switch into EDIT and
     * back.
     */
    public static final byte DEASY        = 0x01; // ダウンロードコンテンツ
    /**
     * Insert mode: shows both tabs, hides the guidance bar and remembers the last chosen tab
     * between visits.
     */
    public static final byte ITEM         = 0x02; // インサートモード(項目選択)
    /**
     * Reached only from DEASY through changeEditMode; while set, list taps ask to delete instead
     * of opening the category.
     */
    private static final byte EDIT         = 0x04; // 削除編集中
    /**
     * Intent extra read with Bundle.getByte, so an intent without it yields 0, which is BEASY.
     */
    public static final String KEY_SEL_TYPE="CategoryMode"; // byte
    public static final String DATKEY_QUERY_MODE="QueryOfCategory";
    /**
     * Passed to showDialog when a row is tapped in EDIT mode and matched in onCreateDialog.
     */
    private static final int DIALOG_ID_DELETE = 25497601;
    /**
     * Request code for the image selection started in doNextActivity.
     */
    private static final int MYID_IMAGE_SELEDT = 0x11111111;
    /**
     * Set when a child screen is launched so further taps are ignored; cleared only when that
     * screen returns a non-OK result.
     */
    private boolean mWaitingFinish = false;
    /**
     * When true, updateTabSetting stores false (left tab) instead of the right toggle's state; set
     * on Back and after a successful insert.
     */
    private boolean mInitTab = false;
    // フィールドメンバー
    private byte mode = BEASY; // コンテンツ選択モード
    /**
     * Indexed by the low byte of the category type column in createList (0..2); slot 2 also marks
     * the saved-picture entry.
     */
    private Bitmap[] mIcons = new Bitmap[3]; // アイコン
    /**
     * Category waiting for the delete confirmation; cleared on cancel, back or after the delete
     * finishes.
     */
    private CategoryItem mDelCategry = null;
    /**
     * Left-tab list (or the only list outside insert mode); null when the query returned no rows.
     */
    private ArrayList<CategoryItem> llst = null;
    /**
     * Right-tab download list, built only in insert mode.
     */
    private ArrayList<CategoryItem> rlst = null;
    /**
     * List containers, looked up once in resetList and cached for the tab switching code.
     */
    private LinearLayout layLeft = null;
    private LinearLayout layRight = null;

    /**
     * Sets the layout id before the base class inflates it; SelectEditorActivity reuses the same
     * layout.
     */
    public SelectCategoryActivity() {super();idLayout = R.layout.select_category;}
    
    /**
     * Reads the mode first because the title choice and everything after depend on it. It also
     * decodes the three icons that createList later attaches to rows, then lets the base class
     * build the common header.
     */
    @Override
    protected void initHeaderView(){
        // モード
        recieveMode();
        // ガイド文
        idGuidTxt = R.string.txt_guid0000_1;
        iGuidProgress = 49;
        if(BEASY == mode){
            idTitle = R.string.txt_menu0000_1;
        } else if(DEASY == mode){
            idTitle = R.string.txt_menu0000_2;
        }else{
            idTitle = R.string.hd_title_inset_item;
        }
        // アイコン画像
        mIcons[0] = BitmapFactory.decodeResource(getResources(), R.drawable.a_110101_thumb_01);
        mIcons[1] = BitmapFactory.decodeResource(getResources(), R.drawable.a_110101_thumb_02);
        mIcons[2] = BitmapFactory.decodeResource(getResources(), R.drawable.a_140202_thumb_04);
        // 共通ヘッダー
        super.initHeaderView();
    }
    
    /**
     * Builds the header's delete button (download mode only) and the category lists. delSelectItem
     * calls it again after a deletion to re-query the database.
     */
    @Override
    protected void initButtons(){
        if(DEASY == mode){
            // HeaderView 再利用
            mImgR_Btn = (ImageView)findViewById(R.id.hd_right_img);
            if(mImgR_Btn != null){
                mImgR_Btn.setImageBitmap(mEditIcon[0]);
                mImgR_Btn.setOnTouchListener(new View.OnTouchListener(){
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean ret = true;
                        // Only a return of 1 toggles edit mode; -1 makes the listener report the
                        // event as not consumed.
                        int rt = onoffButtonImg(event, (ImageView)v, mEditIcon);
                        if(1 == rt){
                            changeEditMode();
                        }
                        ret = (-1 != rt);
                        return ret;
                    }
                });
            }
            TextView tv = (TextView)findViewById(R.id.hd_right_txt);
            if(tv != null){
                tv.setText(getString(R.string.hd_title_del_content));
            }
        }
        // コンテンツリスト
        if(ITEM != mode){
            ((RelativeLayout)findViewById(R.id.rel_lay_type_btns)).setVisibility(View.GONE);
            // Basic mode queries basic categories, any other non-insert mode (download or EDIT)
            // queries downloads.
            llst = createList(BEASY == mode);
        } else {
            llst = createList(true);
            rlst = createList(false);
            // Same category id that SelectEditorActivity sends for saved images, so picking this
            // entry opens the saved-picture list.
            CategoryItem pic = new CategoryItem(getString(R.string.item_type_save_pict), 0x10000000);
            pic.setICONBitmap(mIcons[2]);
            if(llst == null){
                llst = new ArrayList<CategoryItem>();
            }
            // Inserted at position 0 so the saved-picture entry heads the left tab; the list is
            // created first if the query found no basic rows.
            llst.add(0, pic);
        }
        initListTabButton();
    }

    // 各アクティビティーの処理
    @Override
    protected void onCreate(Bundle bundle){
        // The mode checks below run after super.onCreate has returned.
        super.onCreate(bundle);
        mInitTab = false;
        // Insert mode has no guidance bar or guidance text.
        if(ITEM == mode){
            ((ImageView)findViewById(R.id.hd_guidance_bar)).setVisibility(View.GONE);
            noGuidText();
        }else if(DEASY == mode){
            ((TextView)findViewById(R.id.hd_title)).setTextSize(16f);

        }
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Recycles the three shared icons and clears each slot.
        for(int i = 0; i < mIcons.length; i++){
            if(mIcons[i] != null){
                mIcons[i].recycle();
            }
            mIcons[i] = null;
        }
    }
    
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if(RESULT_OK != result){
            mWaitingFinish = false;
        }else{
            final Bundle ex = data.getExtras();
            if(ITEM == mode && ex != null){
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Lgd("SelectCategoryActivity", "$$ getres");
                        StampItemData sdt = (StampItemData)ex.getSerializable("BmpItemInput");
                        // copy
                        Intent in = new Intent();
                        in.putExtra("BmpItemInput", sdt);
                        SelectCategoryActivity.this.setResult(RESULT_OK, in);
                        // Forces the saved tab back to the left one for the next insert-mode
                        // visit.
                        mInitTab = true;
                        updateTabSetting();
                        finish();
                    }
                });
                th.start();
            }else{
                finish();
            }
        }
    }
    
    @Override
    protected void onPause() {
        // Saves the current tab choice whenever the insert screen goes to the background.
        super.onPause();
        if(ITEM == mode){
            updateTabSetting();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        if(DIALOG_ID_DELETE == id){
            dlg = Gy18xManager.createConfirmDlg(this, null, 
                    R.string.msg_confirm_delete,  android.R.string.ok, android.R.string.cancel,true, mDelDlg);
        }else{
            dlg = super.onCreateDialog(id);
        }
       return dlg;
    }
    
    /**
     * OK starts the deletion of mDelCategry; cancel and back simply drop the pending category.
     */
    private final Gy18xManager.OnMyDialog mDelDlg = new Gy18xManager.OnMyDialog() {
        @Override
        public void procOK() {
            delSelectItem(); 
        }
        @Override
        public void procCANCEL() {
            mDelCategry = null;
        }
        @Override
        public void procBack() {
            mDelCategry = null;
        }
    };
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        if(EDIT == mode){
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    changeEditMode();
                 }
            }
        }else{
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mInitTab = true;
            }
            if(ITEM == mode){
                ret = super.dispatchKeyEvent(event);
            }else{
                // Backキーでエディター選択画面へ戻る
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        return ret;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        returnSelectEditor();
                        return ret;
                    }
                }
                ret = super.dispatchKeyEvent(event);
            }
        }
        return ret;
    }
    
    // 内部メソッド
    private void updateTabSetting(){
        boolean TabR = false;
        ToggleButton tbn = (ToggleButton)findViewById(R.id.toggleButton2);
        if(tbn != null){
            TabR = (mInitTab)? false : tbn.isChecked();
        }
        updateSetting("FreeItemCatTabR", TabR);
    }
    
    /**
     * Labels are picked from the mode before it flips. From DEASY the title becomes the delete
     * title, the right text becomes the complete label and mode becomes EDIT; from EDIT everything
     * reverses. Other modes are left alone.
     */
    private void changeEditMode(){
        if(DEASY == mode || EDIT== mode){
            TextView tv = (TextView)findViewById(R.id.hd_title);
            tv.setText(getString(DEASY == mode? R.string.hd_title_del_content : R.string.txt_menu0000_2));
            tv = (TextView)findViewById(R.id.hd_right_txt);
            if(tv != null){
                tv.setText(getString(DEASY == mode? R.string.hd_btn_complete : R.string.hd_title_del_content));
            }
            idGuidTxt = DEASY == mode? R.string.txt_guid0000_1e : R.string.txt_guid0000_1;
            changeGuidText();
            mode =(byte)(DEASY == mode? EDIT : DEASY);
        }
    }
    
    /**
     * Starts the menu screen anew without animation and closes this one, since the menu finished
     * itself when it opened this screen.
     */
    private void returnSelectEditor(){
        Intent in = new Intent(getApplicationContext(), SelectEditorActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(in);
        finish();
    }
    /**
     * Without extras the mode stays at its BEASY default.
     */
    private void recieveMode(){
        Intent in = getIntent();
        Bundle ex = in.getExtras();
        if(ex != null){
            mode = ex.getByte(KEY_SEL_TYPE);
        }
    }
    // タブ構築
    private void initListTabButton(){
        if(ITEM != mode){
            resetList(true);
        } else {
            boolean TabR = getBoolSetting("FreeItemCatTabR");
            ToggleButton tbn = (ToggleButton)findViewById(R.id.toggleButton2);
            if(tbn != null){
                tbn.setTextColor(getResources().getColor(R.color.txt_img_tab_off));
                tbn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ToggleButton)v).setChecked(true);
                        ((ToggleButton)v).setTextColor(getResources().getColor(R.color.txt_img_tab_on));
                        ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButton1);
                        // Visibility is swapped only when the other tab was checked, so tapping
                        // the already active tab changes nothing.
                        if(tb != null && tb.isChecked()){
                            tb.setChecked(false);
                            tb.setTextColor(getResources().getColor(R.color.txt_img_tab_off));
                            if(layLeft != null){
                                layLeft.setVisibility(View.INVISIBLE);
                            }
                            if(layRight != null){
                                layRight.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                // Restores the right tab's checked state; the left tab gets the opposite value
                // below.
                tbn.setChecked(TabR);
                if(TabR){tbn.setTextColor(getResources().getColor(R.color.txt_img_tab_on));}
                tbn = (ToggleButton)findViewById(R.id.toggleButton1);
                if(tbn != null){
                    tbn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ToggleButton)v).setChecked(true);
                            ((ToggleButton)v).setTextColor(getResources().getColor(R.color.txt_img_tab_on));
                            ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButton2);
                            if(tb != null && tb.isChecked()){
                                tb.setChecked(false);
                                tb.setTextColor(getResources().getColor(R.color.txt_img_tab_off));
                                if(layLeft != null){
                                    layLeft.setVisibility(View.VISIBLE);
                                }
                                if(layRight != null){
                                    layRight.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                    tbn.setChecked(!TabR);
                    if(TabR){tbn.setTextColor(getResources().getColor(R.color.txt_img_tab_off));}
                    resetList(true);
                    resetList(false);
                    if(TabR){
                        if(layLeft != null){
                            layLeft.setVisibility(View.INVISIBLE);
                        }
                        if(layRight != null){
                            layRight.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(layLeft != null){
                            layLeft.setVisibility(View.VISIBLE);
                        }
                        if(layRight != null){
                            layRight.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds rows from the basic query when bbase is true, otherwise from the download query.
     * Returns null, not an empty list, when there is no cursor or no rows. Columns are 0 name, 1
     * id, 2 type, 3 content path.
     */
    private ArrayList<CategoryItem> createList(boolean bbase){
        CategoryItem tmp;
        ArrayList<CategoryItem> lst = new ArrayList<CategoryItem>();
        StampContentsDB db = new StampContentsDB(this, false);
        Cursor c = null;
        if(bbase){
            c = db.queryBasicList();
        }else{
            c = db.queryDownloadList(true);
        }
        if(c == null){
            db.close();
            return null;
        }
        boolean bOK = c.moveToFirst();
        if(!bOK){
            c.close();
            db.close();
            return null;
        }
        int iDat ;
        while (bOK) {
            // Only the low byte of the type is used. For example, type 2 gets mIcons[2], while
            // type 5 fails the length check below and gets no icon.
            iDat = c.getInt(2)&0x000000ff;
            // Insert mode skips every category whose type byte is 1.
            if(ITEM == mode && 1 == iDat){bOK = c.moveToNext();continue;}
            tmp = new CategoryItem(c.getString(0), c.getInt(1));
            tmp.setPath(c.getString(3)); // 削除用にコンテンツのパス
            if(iDat < mIcons.length){
                tmp.setICONBitmap(mIcons[iDat]);
            }
            lst.add(tmp);
            bOK = c.moveToNext();
        }
        c.close();
        db.close();
        return lst;
    }
    
    // 各カテゴリー から遷移するアクティビティーに命令
    private void doNextActivity(CategoryItem itm){
        if(itm != null && !mWaitingFinish){
            mWaitingFinish = true;
            Intent in = new Intent(getApplicationContext(), SelectImageItemActivity.class);
            if(BEASY == mode){
                in.putExtra("ImageType", (byte)16);
            }else if(DEASY == mode){
                in.putExtra("ImageType", (byte)32);
            }else{
                in.putExtra("ImageType", (byte)68);
            } 
            in.putExtra("ImageCategory", itm.getID());
            startActivityForResult(in, MYID_IMAGE_SELEDT);
        }
    }
    /**
     * Captures the pending category and shows the progress overlay. A background thread deletes
     * the category's database row by id and its files at the stored path. Back on the UI thread it
     * clears the pending item, rebuilds the lists and hides the overlay.
     */
    private void delSelectItem(){
        if(mDelCategry != null){
            final CategoryItem del = mDelCategry;
        	final RelativeLayout rl =(RelativeLayout)findViewById(R.id.inc_proc);
        	if(rl != null){
                rl.setVisibility(View.VISIBLE); // 処理中表示
        	}
            //アニメーションアイコン 表示 ...
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StampContentsDB db = new StampContentsDB(SelectCategoryActivity.this, true);
                    db.deleteCategory(del.getID());
                    db.close();
                    File fcat = new File(del.getPath());
                    StampFileManager.deleteFile(fcat);
                    SelectCategoryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the field only if it still holds this category, so a newer
                            // selection made meanwhile is kept.
                            if(mDelCategry == del){
                                mDelCategry = null;
                            }
                            //アニメーションアイコン 閉じる ...
                            Lgd("SelectCategoryActivity", "end delete");
                            // Mode is still EDIT here, so initButtons skips the header setup and
                            // takes createList(BEASY == mode), which is createList(false),
                            // re-reading the download list.
                            initButtons(); // リスト更新
                            if(rl != null){
                                rl.setVisibility(View.INVISIBLE); // 処理中表示
                           }
                        }
                    });
                }
            }).start();
        }
    }
    
    /**
     * Clears the chosen container and fills it with a fresh ListView for llst (left) or rlst
     * (right). A null list leaves the container empty.
     */
    private void resetList(boolean bLeft){
        LinearLayout lay;
        ArrayList<CategoryItem> inlst;
        if(bLeft){
            if(layLeft == null){
                layLeft = (LinearLayout)findViewById(R.id.li_lay_list);
            }
            lay = layLeft;
            inlst = llst;
        }else{
            if(layRight == null){
                layRight = (LinearLayout)findViewById(R.id.li_lay_list_r);
            }
            lay = layRight;
            inlst = rlst;
        }
        if(lay != null && lay.getChildCount() > 0){
            lay.removeAllViews();
            lay.invalidate();
        }
        if(inlst != null){
            // アダプター
            ListCategoryAdapter adpt = new ListCategoryAdapter(getApplicationContext(), inlst);    
            ListView lstv = new ListView(this);
            lstv.setScrollingCacheEnabled(false);
            lstv.setDividerHeight(2); 
            // 表示レイアウトに追加
            lay.addView(lstv);
            lstv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            lstv.setAdapter(adpt);
            adpt.notifyDataSetChanged();
            lstv.invalidateViews();
            lstv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adpt, View arg1,int pos, long arg3) {
                    // The row is read through the adapter at tap time, so the current mode decides
                    // between delete confirmation and opening the category.
                    if(EDIT == mode){
                        mDelCategry = (CategoryItem)adpt.getAdapter().getItem(pos);
                        showDialog(DIALOG_ID_DELETE);
                    }else{
                        doNextActivity((CategoryItem)adpt.getAdapter().getItem(pos)); 
                    }
                }
            });
            lay.invalidate();
        }
    }
}
