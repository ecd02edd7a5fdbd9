/*
 * Drives a tabbed bottom menu: an item/frame layout, a text layout and a handwriting layout, each
 * with press-image buttons whose releases become calls on an OnCallBack controller. Tab changes
 * arrive through mMP1Event, which tells the controller the new mode, re-sends the active pen and
 * width when the mode is 3, and then swaps the visible layout in changePanel. Every touch button
 * goes through onoffButtonImg, which shows the pressed or normal image and reports a completed tap
 * only when the finger lifts while the press is still valid. The handwriting layout keeps shared
 * pen state (mCurrPen, mPenMode) that both the pen buttons and the width balloons read and write.
 * The constructor must run first because it decodes the bitmaps and looks up the layouts that
 * every other method uses; destroy recycles those bitmaps at the end.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MakeMenuPanel2 {

    private final String sTag = "MakeMenuPanel2";
    private final boolean D = false;
    /**
     * Index into mUILayouts of the layout now shown; it is also the tab number passed to onUndo,
     * onAddImage and onTrashImage, so 0 and 1 reach the controller as different tabs even though
     * both show the same view.
     */
    private int mCurrLayout = 0;
    /**
     * Selected handwriting tool: 0 black pen, 1 white pen, 2 eraser. It also indexes
     * mTegakiBalloon and mPenMode.
     */
    private int mCurrPen = 0;
    /**
     * Width choice for each tool, used as an index into mPenWidth; the starting value 1 gives
     * every tool a width of 16, which matches the middle width image being drawn as selected at
     * setup.
     */
    private byte[] mPenMode = new byte[]{1, 1, 1};
    /**
     * Width in pixels sent to the controller for the small, middle and large choices.
     */
    private final float[] mPenWidth = new float[]{8, 16, 24};
    /**
     * Slots 0 and 1 hold the same item/frame view, 2 the text view and 3 the handwriting view;
     * slot 4 is never assigned, so mode 4 is handled in changePanel without touching this array.
     */
    private RelativeLayout[] mUILayouts = new RelativeLayout[5];
    /**
     * Width-picker balloon for each tool, indexed like mCurrPen.
     */
    private RelativeLayout[] mTegakiBalloon = new RelativeLayout[3];
    /**
     * Two images per tool: 2n is the normal look and 2n+1 the selected look of tool n, so the
     * black pen uses 0/1, the white pen 2/3 and the eraser 4/5.
     */
    private Bitmap[] mTegakiImg = new Bitmap[6];
    /**
     * For the width images [0] is the normal look and [1] the selected look; the same rule holds
     * for mBmpMidle and mBmpLarge.
     */
    private Bitmap[] mBmpSmall = new Bitmap[2];
    private Bitmap[] mBmpMidle = new Bitmap[2];
    private Bitmap[] mBmpLarge = new Bitmap[2];
    /**
     * Icon sets: [0] normal, [1] pressed, [2] disabled. onoffButtonImg uses [0] and [1], and
     * enableUndo and enableTrash use [0] and [2]. The add-picture and add-frame sets fill only [0]
     * and [1].
     */
    private Bitmap[] mUndoIcon = new Bitmap[3];
    private Bitmap[] mAddPicIcon = new Bitmap[3];
    private Bitmap[] mAddFrmIcon = new Bitmap[3];
    private Bitmap[] mTrashIcon = new Bitmap[3];
    private Bitmap[] mFormTxtIcon = new Bitmap[3];
    /**
     * Label colours for undo and trash: [0] is used when the button is disabled and [1] when it is
     * enabled.
     */
    private int[] mTextColor = new int[2];
    // イベントの名称と処理を入れ替える場合はここで定義
    private final MenuPanel1.OnEventCallBack mMP1Event = new MenuPanel1.OnEventCallBack() {

        @Override
        public void OnChangedTo(int mode) {

            // モード変更をコントローラに知らせる
            if(mCB != null) {
                // The controller hears about the mode before any pen call is made, so it already
                // knows it is in mode 3 when the tool and width arrive.
                mCB.onChangeStatus(mode);
            }
            // 以降はUIの初期化
            // 手書き
            if (3 == mode) {
                // 黒ペン・白ペン・消しゴムのどれか
                if (mCB != null) {
                    // Re-sends the remembered tool and its width, so the controller's drawing
                    // state matches the panel after each return to the handwriting tab. For
                    // example, with the eraser on width choice 2 this calls onEraser(24).
                    switch(mCurrPen) {
                    case 1: // 白ペン
                        mCB.onWhitePen(mPenWidth[mPenMode[mCurrPen]]);
                        break;
                    case 2: // 消しゴム
                        mCB.onEraser(mPenWidth[mPenMode[mCurrPen]]);
                        break;
                    default: // 黒ペン
                        mCB.onBlackPen(mPenWidth[mPenMode[mCurrPen]]);
                        break;
                    }
                }
            }
            // The panel swap happens last and runs even when no controller is set.
            changePanel(mode);
        }}
    ;

    // イベント設定が済んでいるコールバックを退避
    private OnCallBack mCBBkup = null;
    // 使用するコールバックインターフェース
    private OnCallBack mCB = null;
    // 使用するコールバックのインターフェース
    public interface OnCallBack {
        /**
         * nMode is the raw mode from the tab bar; the other callbacks that take a tab number
         * receive mCurrLayout.
         */
        public void onChangeStatus(int nMode);//				// 画面更新／タブバーの変更をコントローラに知らせる
        public void onAddImage(int nTab);//				// アイテムの追加
        public void onTrashImage(int nTab);//				// アイテムの削除
        public void onUndo(int nTab);//					// アイテムの動作取り消し
        public void onInpText();//						// テキストの追加
        public void onTrashText();//					// テキストの削除
        public void onFormatText();//					// テキストの編集
        public void onBlackPen(float width);//		// 黒ペンの選択
        public void onWhitePen(float width);//		// 白ペンの選択
        public void onEraser(float width);//				// 消しゴムの選択
        public void onTrashTegaki();//					// 描いた内容をすべて消す
    }


    // CTR:コンストラクタ
    public MakeMenuPanel2(Activity act, int ixInit) {
        // The starting layout index is stored before any layout is looked up, so the first
        // changePanel call hides this slot.
        mCurrLayout = ixInit;
        mTextColor[0] = act.getResources().getColor(R.color.txt_undo);
        mTextColor[1] = act.getResources().getColor(R.color.txt_img_tab_off);
        // Undo and trash icons are decoded here, before initEachItem and initTegaki, because those
        // methods give buttons these bitmaps and install touch listeners that read them.
        mUndoIcon[0] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_1402_tab2_btn_undo);
        mUndoIcon[1] = BitmapFactory.decodeResource(act.getResources(),  R.drawable.a_1402_tab2_btn_undo_d);
        mUndoIcon[2] = BitmapFactory.decodeResource(act.getResources(),  R.drawable.a_1402_tab2_btn_undo_x);
        mTrashIcon[0] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_1402_tab2_btn_dust);
        mTrashIcon[1] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_1402_tab2_btn_dust_d);
        mTrashIcon[2] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_1402_tab2_btn_dust_x);
        // 各ＵＩの初期化
        this.initEachItem(act);
        // initTegaki fills mUILayouts[3] and the balloons, which enableUndo below reads through
        // slot 3.
        this.initTegaki(act);
        // アンドゥとゴミ箱は無効状態にしておく
        this.enableUndo(false);
        // Only layout index 0 (shared with 1) has its trash button greyed out here. The undo call
        // covers the item, text and handwriting layouts together.
        this.enableTrash(false, 0);
    }

    // 現在のＵＩ（タブの切り替え）
    public void changePanel(int ixPhase) {
        // fukidashi hide
        hideBalloon();
        // きりかわり（モード4ではパネルを切り替えない）
        if (4 != ixPhase) {
            // ixPhase must be 0 to 4, the length of mUILayouts. Anything else throws, and 4 is
            // filtered out above, leaving the current panel and mCurrLayout unchanged.
            if (mUILayouts[mCurrLayout] != null) {
                mUILayouts[mCurrLayout].setVisibility(View.INVISIBLE);
            }
            // Going from 0 to 1 hides and then re-shows the same view object, and
            // changeItemFramePanel switches its label and icon in between, so the two modes look
            // like different tabs.
            if (mUILayouts[ixPhase] != null) {
                // 写真・アイテム枠のは文言とアイコンを変える
                changeItemFramePanel(ixPhase, mUILayouts[ixPhase]);
                mUILayouts[ixPhase].setVisibility(View.VISIBLE);
            }
            // The index is updated even when the slot is null, so the next switch starts from this
            // index.
            mCurrLayout = ixPhase;
        }
    }

    // タブ切り替えイベント取得を委譲
    public MenuPanel1.OnEventCallBack getOnEventCallBack() {
        // The holder of the tab bar calls OnChangedTo on this object to drive the mode flow shown
        // above.
        return mMP1Event;
    }

    // コントローラがイベントを受け取るためにコールバック委譲
    public void setOnCallBack(OnCallBack onCB) {
        // The callback is stored twice so that enable(false) can drop mCB while mCBBkup keeps it
        // for enable(true).
        mCB = onCB;
        mCBBkup = onCB;
    }

    // 自分を破棄
    public void destroy() {
        // Recycles each width image; these six slots keep their references afterwards, unlike the
        // arrays handled by the loops below, which are cleared to null.
        if (mBmpSmall[0] != null) {
            mBmpSmall[0].recycle();
        }
        if (mBmpSmall[1] != null) {
            mBmpSmall[1].recycle();
        }
        if (mBmpMidle[0] != null) {
            mBmpMidle[0].recycle();
        }
        if (mBmpMidle[1] != null) {
            mBmpMidle[1].recycle();
        }
        if (mBmpLarge[0] != null) {
            mBmpLarge[0].recycle();
        }
        if (mBmpLarge[1] != null) {
            mBmpLarge[1].recycle();
        }
        // The null checks let this run even when initTegaki skipped decoding because the activity
        // was null.
        for (int ix=0; ix<mTegakiImg.length; ix++) {
            if (mTegakiImg[ix] != null) {
                mTegakiImg[ix].recycle();
                mTegakiImg[ix] = null;
            }
        }
        for (int ix=0; ix<mUndoIcon.length; ix++) {
            if (mUndoIcon[ix] != null) {
                mUndoIcon[ix].recycle();
                mUndoIcon[ix] = null;
            }
        }
        for (int ix=0; ix<mAddPicIcon.length; ix++) {
            if (mAddPicIcon[ix] != null) {
                mAddPicIcon[ix].recycle();
                mAddPicIcon[ix] = null;
            }
        }
        for (int ix=0; ix<mAddFrmIcon.length; ix++) {
            if (mAddFrmIcon[ix] != null) {
                mAddFrmIcon[ix].recycle();
                mAddFrmIcon[ix] = null;
            }
        }
        for (int ix=0; ix<mTrashIcon.length; ix++) {
            if (mTrashIcon[ix] != null) {
                mTrashIcon[ix].recycle();
                mTrashIcon[ix] = null;
            }
        }
        for (int ix=0; ix<mFormTxtIcon.length; ix++) {
            if (mFormTxtIcon[ix] != null) {
                mFormTxtIcon[ix].recycle();
                mFormTxtIcon[ix] = null;
            }
        }
    }

    // 吹き出しを確実に閉じる
    public void hideBalloon() {
        // Balloons stay null when initTegaki had no activity, hence the checks on each one.
        if (mTegakiBalloon[0] != null) {
            mTegakiBalloon[0].setVisibility(RelativeLayout.INVISIBLE);
        }
        if (mTegakiBalloon[1] != null) {
            mTegakiBalloon[1].setVisibility(RelativeLayout.INVISIBLE);
        }
        if (mTegakiBalloon[2] != null) {
            mTegakiBalloon[2].setVisibility(RelativeLayout.INVISIBLE);
        }
    }

    // イベント、ＵＩの無効化
    public void enable(boolean bValid) {
        // Turning the panel off only cuts the controller link: every listener checks mCB for null,
        // so buttons still change image but fire nothing. If setOnCallBack was never called,
        // enable(true) leaves mCB null.
        if (bValid) {
            // コールバックを再設定する
            mCB = mCBBkup;
        } else {
            // 全くのイベントなし状態
            mCB = null;
        }
    }

    // ゴミ箱のイベントＯＮ－ＯＦＦ
    public void enableTrash(boolean enable, int ixLay) {
        // Layout index 0 or 1 uses the item/frame trash container, 2 the text container and 3 the
        // handwriting container; any other index changes nothing, because iv and tv stay null.
        ImageView iv = null;
        TextView tv = null;
        switch(ixLay) {
        // Slots 0 and 1 hold the same view, so either index changes the same button. The slot used
        // must already be filled, since findViewById is called on it without a check.
        case 0:
        case 1:
            // Each case looks up a different container but the same inner image and label ids, so
            // the shared code below handles all three.
            RelativeLayout bn
                    = (RelativeLayout) mUILayouts[ixLay].findViewById(R.id.rel_lay_mm2_i_trash);
            if (bn != null) {
                iv = (ImageView) bn.findViewById(R.id.image_te_trash);
                tv = (TextView) bn.findViewById(R.id.text_te_trash);
            }
            break;
        case 2:
            bn = (RelativeLayout) mUILayouts[ixLay].findViewById(R.id.rel_lay_mm2_tx_trash);
            if (bn != null) {
                iv = (ImageView) bn.findViewById(R.id.image_te_trash);
                tv = (TextView) bn.findViewById(R.id.text_te_trash);
            }
            break;
        case 3:
            bn = (RelativeLayout) mUILayouts[ixLay].findViewById(R.id.rel_lay_pm2_te_trash);
            if (bn != null) {
                iv = (ImageView) bn.findViewById(R.id.image_te_trash);
                tv = (TextView) bn.findViewById(R.id.text_te_trash);
            }
            break;
        default:
            break;
        }
        // Enabled shows the normal icon [0] and disabled the greyed icon [2]; the pressed icon [1]
        // is left to onoffButtonImg.
        if (iv != null) {
            iv.setEnabled(enable);
            if (enable) {
                iv.setImageBitmap(mTrashIcon[0]);
            } else {
                iv.setImageBitmap(mTrashIcon[2]);
            }
        }
        // Enabled takes colour [1] and disabled colour [0], the reverse of the index order used
        // for the icons.
        if (tv != null) {
            if (enable) {
                tv.setTextColor(mTextColor[1]);
            } else {
                tv.setTextColor(mTextColor[0]);
            }
        }
    }

    // アンドゥのイベントＯＮ－ＯＦＦ
    public void enableUndo(boolean enable) {
        // One call updates the undo button on the item/frame, text and handwriting layouts, so all
        // three always show the same undo state; slots 0, 2 and 3 must be filled.
        ImageView iv = null;
        TextView tv = null;
        // 貼り付け動作スタックなしの場合は、押しても無効
        RelativeLayout bn
                = (RelativeLayout) mUILayouts[0].findViewById(R.id.rel_lay_mm2_i_undo);
        // For this layout only the image is enabled or disabled, while the text and handwriting
        // blocks below also enable their container.
        if (bn != null) {
            iv = (ImageView) bn.findViewById(R.id.image_undo_pic);
            if (iv != null) {
                iv.setEnabled(enable);
                if (enable) {
                    iv.setImageBitmap(mUndoIcon[0]);
                } else {
                    iv.setImageBitmap(mUndoIcon[2]);
                }
            }
            tv = (TextView) bn.findViewById(R.id.text_undo_pic);
            if (tv != null) {
                if (enable) {
                    tv.setTextColor(mTextColor[1]);
                } else {
                    tv.setTextColor(mTextColor[0]);
                }
            }
        }
        // 貼り付け動作スタックなしの場合は、押しても無効
        bn = (RelativeLayout) mUILayouts[2].findViewById(R.id.rel_lay_mm2_tx_undo);
        // The same steps as above for the text layout, using that layout's own image and label
        // ids.
        if (bn != null) {
            // Enabling the container as well as the image changes the whole button block, not just
            // its icon.
            bn.setEnabled(enable);
            iv = (ImageView) bn.findViewById(R.id.image_te_undo);
            if (iv != null) {
                iv.setEnabled(enable);
                if (enable) {
                    iv.setImageBitmap(mUndoIcon[0]);
                } else {
                    iv.setImageBitmap(mUndoIcon[2]);
                }
            }
            tv = (TextView) bn.findViewById(R.id.text_te_undo);
            if (tv != null) {
                if (enable) {
                    tv.setTextColor(mTextColor[1]);
                } else {
                    tv.setTextColor(mTextColor[0]);
                }
            }
        }
        // 貼り付け動作スタックなしの場合は、押しても無効
        bn = (RelativeLayout) mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_undo);
        // The handwriting layout reuses the text layout's image and label ids, each found inside
        // its own container.
        if (bn != null) {
            bn.setEnabled(enable);
            iv = (ImageView) bn.findViewById(R.id.image_te_undo);
            if (iv != null) {
                iv.setEnabled(enable);
                if (enable) {
                    iv.setImageBitmap(mUndoIcon[0]);
                } else {
                    iv.setImageBitmap(mUndoIcon[2]);
                }
            }
            tv = (TextView) bn.findViewById(R.id.text_te_undo);
            if (tv != null) {
                if (enable) {
                    tv.setTextColor(mTextColor[1]);
                } else {
                    tv.setTextColor(mTextColor[0]);
                }
            }
        }
    }

    // ＯＮ－ＯＦＦボタン画像の切り替え
    private int onoffButtonImg(MotionEvent evt, ImageView v, Bitmap[] bms) {

        // Masking removes the pointer-index bits so multi-touch variants compare equal to the
        // plain action codes.
        int act = evt.getAction() & MotionEvent.ACTION_MASK;
        // Result codes: -1 means nothing to report, 0 a fresh press, 1 a completed tap, 2 a move
        // that is still inside the view. Callers fire their action only on 1 and return false from
        // onTouch only on -1.
        int rt = -1;
        // 押下で画像切り替え
        if (act == MotionEvent.ACTION_DOWN) {
            // The view's tag records whether the current press is still valid; ACTION_UP reads it
            // to decide whether the tap counts.
            v.setImageBitmap(bms[1]);
            rt = 0;
            v.setTag(Boolean.valueOf(true));
        } else
            // キャンセルならば元に戻す
            if (MotionEvent.ACTION_CANCEL == act) {
                // A cancelled gesture restores the normal image and clears the tag, so a later
                // ACTION_UP will not fire.
                v.setImageBitmap(bms[0]);
                v.setTag(Boolean.valueOf(false));
            } else
                // 押し続けて終わる等の場合ここもあり得る？要検証？
                if (MotionEvent.ACTION_MOVE == act) {
                    boolean cons = false;
                    Rect rct = new Rect();
                    v.getHitRect(rct);
                    // The hit rect is in parent coordinates while getX/getY are view-local. Moving
                    // it to the origin makes the test run from 0 to the view's width and height.
                    rct.offsetTo(0, 0);
                    // A finger that slides off the button drops the pressed image and clears the
                    // tag, so lifting it afterwards does not fire; for example, with a 100x60 view
                    // a move to (120, 30) falls outside.
                    cons = rct.contains((int) evt.getX(), (int) evt.getY());
                    if (cons == false) {
                        v.setImageBitmap(bms[0]);
                        v.setTag(Boolean.valueOf(false));
                    } else { // どうするかわからないとりあえず。。
                        // Staying inside keeps the pressed look and tag, and returns 2 so the
                        // listener still consumes the event.
                        rt = 2;
                    }
                }
        // ACTION_UPでTAG構えてればOK
        if (MotionEvent.ACTION_UP == act) {
            // On release the normal image comes back either way; the tag then decides whether the
            // tap counts.
            v.setImageBitmap(bms[0]);
            // The tag must hold a Boolean, which ACTION_DOWN provides, so this cast expects the
            // gesture to have started on this view.
            if (((Boolean) v.getTag()).booleanValue() == true) {
                rt = 1;
            }
        }
        // A release after the finger slid off returns -1, so the caller returns false and no
        // callback runs.
        return rt;
    }

    // 写真・アイテム枠の画像・テキスト部分の変更
    private void changeItemFramePanel(int nPhase, RelativeLayout rl) {
        // 撮影・アイテム切り替えが押下されているとき、枠の画像とテキストを入れ替え
        if (nPhase == 0 || 1 == nPhase) {
            // Only modes 0 and 1 change anything; both use the shared item/frame view.
            TextView tv = (TextView) rl.findViewById(R.id.text_add_pic);
            ImageView iv = (ImageView) rl.findViewById(R.id.image_add_pic);
            if (iv != null && tv != null) {
                // 揃える
                tv.setText(R.string.txt_pem2_add);
                // The add label is always set first and then, for mode 1, replaced by the select
                // text and frame icon, so a return to mode 0 restores both.
                if (0 == nPhase) {
                    iv.setImageBitmap(mAddPicIcon[0]);
                } else {
                    iv.setImageBitmap(mAddFrmIcon[0]);
                    tv.setText(R.string.txt_mn2_select);
                }
            }
        }
    }

    // ＵＩを設定する
    // 撮影系のボタン設定
    private void setItemFrameButton(RelativeLayout rl) {
        // The undo image gets no bitmap here; enableUndo in the constructor sets it afterwards.
        ImageView iv = (ImageView) rl.findViewById(R.id.image_undo_pic);
        if (iv != null) {
            iv.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // onUndo receives mCurrLayout, so the controller can tell which tab asked,
                    // even though tabs 0 and 1 share this button.
                    int rt = onoffButtonImg(event, (ImageView) v, mUndoIcon);
                    // コールバックがあれば、実行
                    if (1 == rt && mCB != null) {
                        mCB.onUndo(mCurrLayout);
                    }
                    // Returning true for every code except -1 keeps the gesture on this button
                    // from ACTION_DOWN onward.
                    return (-1 == rt)? false:true;
                }});
        }

        // Set to the picture icon at start-up; changeItemFramePanel swaps it when the mode
        // changes.
        ImageView iv1 = (ImageView) rl.findViewById(R.id.image_add_pic);
        if (iv1 != null) {
            iv1.setImageBitmap(mAddPicIcon[0]);
            iv1.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int rt = 0;
                    // The pressed image must come from the same set the tab shows, picture icons
                    // on tab 0 and frame icons on tab 1, or pressing would flash the other icon.
                    if (mCurrLayout == 0) {
                        rt = onoffButtonImg(event, (ImageView) v, mAddPicIcon);
                    } else {
                        rt = onoffButtonImg(event, (ImageView) v, mAddFrmIcon);
                    }
                    // コールバックがあれば、実行＊＊サイズの取得は行わない
                    if (1 == rt && mCB != null) {
                        mCB.onAddImage(mCurrLayout);
                    }
                    return (-1 == rt)? false:true;
                }
            });
        }

        // Trash here reports onTrashImage with the tab number, while the text and handwriting
        // trash buttons call their own callbacks.
        ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_trash);
        if (iv2 != null) {
            iv2.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int rt = onoffButtonImg(event, (ImageView) v, mTrashIcon);
                    // コールバックがあれば、実行＊＊サイズの取得は行わない
                    if (1 == rt && mCB != null) {
                        mCB.onTrashImage(mCurrLayout);
                    }
                    return (-1 == rt)? false:true;
                }
            });
        }
    }

    // テキストのボタン設定
    private void setTextButton(RelativeLayout rl) {
        // The text layout's undo button starts with the normal icon and reports the current tab
        // like the other undo buttons.
        ImageView iv = (ImageView) rl.findViewById(R.id.image_te_undo);
        if (iv != null) {
            iv.setImageBitmap(mUndoIcon[0]);
            iv.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int rt = onoffButtonImg(event, (ImageView) v, mUndoIcon);
                    // コールバックがあれば、実行
                    if (1 == rt && mCB != null) {
                        mCB.onUndo(mCurrLayout);
                    }
                    return (-1 == rt)? false:true;
                }});
        }

        // The text-input button reuses the add-picture icons for its normal and pressed looks.
        ImageView iv1 = (ImageView) rl.findViewById(R.id.image_tx_input);
        if (iv1 != null) {
            iv1.setImageBitmap(mAddPicIcon[0]);
            iv1.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int rt = onoffButtonImg(event, (ImageView) v, mAddPicIcon);
                    // コールバックがあれば、実行＊＊サイズの取得は行わない
                    if (1 == rt && mCB != null) {
                        mCB.onInpText();
                    }
                    return (-1 == rt)? false:true;
                }
            });
        }
        // Only this set has a disabled icon [2], but nothing here switches to it.
        ImageView iv2 = (ImageView) rl.findViewById(R.id.image_tx_form);
        if (iv2 != null) {
            iv2.setImageBitmap(mFormTxtIcon[0]);
            iv2.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int rt = onoffButtonImg(event, (ImageView) v, mFormTxtIcon);
                    // コールバックがあれば、実行＊＊サイズの取得は行わない
                    if (1 == rt && mCB != null) {
                        mCB.onFormatText();
                    }
                    return (-1 == rt)? false:true;
                }
            });
        }

        // The text trash reports onTrashText, which takes no tab number.
        ImageView iv3 = (ImageView) rl.findViewById(R.id.image_te_trash);
        if (iv3 != null) {
            iv3.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int rt = onoffButtonImg(event, (ImageView) v, mTrashIcon);
                    // コールバックがあれば、実行＊＊サイズの取得は行わない
                    if (1 == rt && mCB != null) {
                        mCB.onTrashText();
                    }
                    return (-1 == rt)? false:true;
                }
            });
        }
    }

    // イニシャライズ
    private void initEachItem(Activity act) {
        // 画像対応付けて持っておく
        mAddPicIcon[0] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_140201_tab2_btn2_itemadd);
        // Only the normal and pressed images of the add sets are decoded, which is all
        // onoffButtonImg needs.
        mAddPicIcon[1] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_140201_tab2_btn2_itemadd_d);

        mAddFrmIcon[0] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_140301_tab2_btn2_framecng);
        mAddFrmIcon[1] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_140301_tab2_btn2_framecng_d);

        mFormTxtIcon[0] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_140401_tab2_btn3_form);
        mFormTxtIcon[1] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_140401_tab2_btn3_form_d);
        mFormTxtIcon[2] = BitmapFactory.decodeResource(act.getResources(), R.drawable.a_140401_tab2_btn3_form_x);

        // 画面枠
        mUILayouts[0] = (RelativeLayout) act.findViewById(R.id.incm2_item_fram);
        // Both slots point at the same view on purpose, so changePanel can treat modes 0 and 1 as
        // separate tabs of one layout.
        mUILayouts[1] = (RelativeLayout) act.findViewById(R.id.incm2_item_fram);
        mUILayouts[2] = (RelativeLayout) act.findViewById(R.id.incm2_text);

        // Buttons are wired once, through slot 0; slot 1 needs no wiring because it is the same
        // view.
        setItemFrameButton(mUILayouts[0]);
        setTextButton(mUILayouts[2]);

    }

    /**
     * Runs when a tool button is tapped: it moves the selected look from the old tool to the new
     * one, toggles the new tool's width balloon, stores the tool and sends it to the controller
     * with its width. ixnw must be 0 to 2 and the balloon for it must exist, or nothing happens.
     */
    private void setTegakiPen(int ixnw, RelativeLayout rl, Resources res) {
        if (3 > ixnw) {
            if (rl != null) {
                if (mTegakiBalloon[ixnw] != null) {
                    int[] IvIdTbl = {
                            R.id.image_te_bl_pen
                            , R.id.image_te_wh_pen
                            , R.id.image_te_eraser
                    };
                    int[] TvIdTbl = {
                            R.id.text_te_bl_pen
                            ,R.id.text_te_wh_pen
                            ,R.id.text_te_eraser
                    };
                    // 現在のきりかえ
                    if (ixnw != mCurrPen) {
                        // ふきだし破棄
                        mTegakiBalloon[mCurrPen].setVisibility(RelativeLayout.INVISIBLE);
                        // 前のペンを非選択の表示に戻す
                        int ixbm = mCurrPen << 1; // 0->0, 1->2, 2->4
                        // Before mCurrPen changes, the old tool's label is reset to the off colour
                        // and its image to the normal one at index mCurrPen*2.
                        TextView tv = (TextView) rl.findViewById(TvIdTbl[mCurrPen]);
                        if (tv != null) {
                            tv.setTextColor(res.getColor(R.color.txt_off_b));
                        }
                        ImageView iv = (ImageView) rl.findViewById(IvIdTbl[mCurrPen]);
                        // Switching from the black pen to the eraser shows mTegakiImg[0] on black
                        // here and mTegakiImg[5] on the eraser below.
                        iv.setImageBitmap(mTegakiImg[ixbm]);
                        TextView tv1 = (TextView) rl.findViewById(TvIdTbl[ixnw]);
                        if (tv1 != null) {
                            tv1.setTextColor(res.getColor(R.color.txt_active_g));
                        }
                        ImageView iv1 = (ImageView) rl.findViewById(IvIdTbl[ixnw]);
                        // Selected images sit at odd indexes, 2n+1 for tool n.
                        ixbm = (ixnw << 1) + 1; // 0 -> 1, 1->3, 2->5
                        iv1.setImageBitmap(mTegakiImg[ixbm]);
                    }
                    // 吹き出しセット
                    if (mTegakiBalloon[ixnw].getVisibility() == RelativeLayout.VISIBLE) {
                        mTegakiBalloon[ixnw].setVisibility(RelativeLayout.INVISIBLE);
                    } else {
                        mTegakiBalloon[ixnw].setVisibility(RelativeLayout.VISIBLE);
                    }
                    // The balloon was toggled: a second tap on the active tool closes its balloon,
                    // and a tap on a new tool opens the new balloon and closes the old one.
                    mCurrPen = ixnw;
                    // ペンの切り替え
                    if (mCB != null) {
                        // The width comes from the stored choice for this tool, so each tool keeps
                        // its own width; for example, a white pen left on choice 0 is sent as
                        // onWhitePen(8).
                        switch(mCurrPen) {
                        case 1: // 白ペン
                            mCB.onWhitePen(
                                    mPenWidth[mPenMode[mCurrPen]]);
                            break;
                        case 2: // 消しゴム
                            mCB.onEraser(
                                    mPenWidth[mPenMode[mCurrPen]]);
                            break;
                        default: // 黒ペン
                            mCB.onBlackPen(
                                    mPenWidth[mPenMode[mCurrPen]]);
                            break;
                        }
                    }
                }
            }
        }
    }

    // 画像の作成
    private void createTegakiButtonImage(Resources res) {
        // Each width image pair is [normal, selected], which the balloon handlers switch between.
        mBmpSmall[0] = BitmapFactory.decodeResource(res, R.drawable.a_width_1);
        mBmpSmall[1] = BitmapFactory.decodeResource(res, R.drawable.a_width_1_d);

        mBmpMidle[0] = BitmapFactory.decodeResource(res, R.drawable.a_width_2);
        mBmpMidle[1] = BitmapFactory.decodeResource(res, R.drawable.a_width_2_d);

        mBmpLarge[0] = BitmapFactory.decodeResource(res, R.drawable.a_width_3);
        mBmpLarge[1] = BitmapFactory.decodeResource(res, R.drawable.a_width_3_d);

        // 黒<->白<->消
        mTegakiImg[0] = BitmapFactory.decodeResource(res, R.drawable.a_1405_tab2_btn2_black);
        mTegakiImg[1] = BitmapFactory.decodeResource(res, R.drawable.a_1405_tab2_btn2_black_d);
        // 白
        mTegakiImg[2] = BitmapFactory.decodeResource(res, R.drawable.a_1405_tab2_btn3_white);
        mTegakiImg[3] = BitmapFactory.decodeResource(res, R.drawable.a_1405_tab2_btn3_white_d);
        mTegakiImg[4] = BitmapFactory.decodeResource(res, R.drawable.a_1405_tab2_btn4_eraser);
        mTegakiImg[5] = BitmapFactory.decodeResource(res, R.drawable.a_1405_tab2_btn4_eraser_d);
    }

    // 手書き画面の設定
    // 黒0<->白1<->消2
    private void initTegaki(Activity act) {
        // The six slots are cleared before decoding so that destroy sees null when no activity was
        // given and nothing was decoded.
        for (int ix=0; ix<mTegakiImg.length; ix++) {
            mTegakiImg[ix]=null;
        }
        // With a null activity none of the handwriting UI is wired, and slot 3 and the balloons
        // stay null.
        if (act != null) {
            // 画像の生成
            createTegakiButtonImage(act.getResources());
            // ＵＩの設定を反映
            // ペンと消しゴムを取り回すため、
            mUILayouts[3] = (RelativeLayout) act.findViewById(R.id.incm2_tegaki);
            // 吹き出し関係の設定
            mTegakiBalloon[0] = (RelativeLayout) mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_bal_bl_pen);
            mTegakiBalloon[1] = (RelativeLayout) mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_bal_wh_pen);
            mTegakiBalloon[2] = (RelativeLayout) mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_bal_eraser);

            // 左端、アンドゥの設定
            ImageView iv = (ImageView) mUILayouts[3].findViewById(R.id.image_te_undo);
            // This undo reports onUndo with the tab number like the other two undo buttons.
            if (iv != null) {
                  iv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int rt = onoffButtonImg(event, (ImageView) v, mUndoIcon);
                        // コールバックがあれば、実行＊＊サイズの取得は行わない
                        if (1 == rt && mCB != null) {
                            mCB.onUndo(mCurrLayout);
                        }
                        return (-1 == rt)? false:true;
                    }
                });
            }
            // 黒ペンの選択
            TextView tv = (TextView) mUILayouts[3].findViewById(R.id.text_te_bl_pen);
            if (tv != null) {
                // The black pen starts selected (active label colour and selected image [1]),
                // which matches the starting value 0 of mCurrPen.
                tv.setTextColor(act.getResources().getColor(R.color.txt_active_g));
            }
            // The whole button block takes the click, not only the image, so taps on the label
            // also select the tool.
            RelativeLayout bn
                    = (RelativeLayout) mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_bl_pen);
            iv = (ImageView) bn.findViewById(R.id.image_te_bl_pen);
            // The lookup result is used without a null check, so these ids must exist in the
            // handwriting layout.
            iv.setImageBitmap(mTegakiImg[1]);
            bn.setOnClickListener(new RelativeLayout.OnClickListener() {
                @Override
                public void onClick(View relv) {
                    setTegakiPen(0, mUILayouts[3], act.getResources());
                }
            });
            // ペンの太さの変更の設定
            setBlackPenWidthEvent(mTegakiBalloon[0]);

            // 白ペンの選択
            bn   = (RelativeLayout) mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_wh_pen);
            iv = (ImageView) bn.findViewById(R.id.image_te_wh_pen);
            // The white pen and the eraser start on their normal images at 2 and 4.
            iv.setImageBitmap(mTegakiImg[2]);
            bn.setOnClickListener(new RelativeLayout.OnClickListener() {
                @Override
                public void onClick(View relv) {
                    setTegakiPen(1, mUILayouts[3], act.getResources());
                }
            });
            // ペンの太さの変更の設定
            setWhitePenWidthEvent(mTegakiBalloon[1]);

            // 消しゴムの選択
            bn   = (RelativeLayout) mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_eraser);
            iv = (ImageView) bn.findViewById(R.id.image_te_eraser);
            // The eraser's click selects tool 2; its width balloon is wired right after.
            iv.setImageBitmap(mTegakiImg[4]);
            bn.setOnClickListener(new RelativeLayout.OnClickListener() {
                @Override
                public void onClick(View relv) {
                    setTegakiPen(2, mUILayouts[3], act.getResources());
                }
            });
            // ペンの太さの変更の設定
            setEraserWidthEvent(mTegakiBalloon[2]);

            // 右端の位置
            iv = (ImageView) mUILayouts[3].findViewById(R.id.image_te_trash);
            // This trash reports onTrashTegaki, which takes no tab number.
            if (iv != null) {
                 iv.setImageBitmap(mTrashIcon[0]);
                  iv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int rt = onoffButtonImg(event, (ImageView) v, mTrashIcon);
                        // コールバックがあれば、実行＊＊サイズの取得は行わない
                        if (1 == rt && mCB != null) {
                            mCB.onTrashTegaki();
                        }
                        return (-1 == rt)? false:true;
                    }
                });
            }
        }
    }

    // 手書き画面の黒ペンの太さの変更の設定
    private void setBlackPenWidthEvent(RelativeLayout rl) {
        // Each tap marks one of three width images as selected and the others as normal, then
        // stores the choice and re-sends the pen. The views are looked up again on each tap,
        // inside the balloon passed in.
        if (rl != null) {
            ImageView pwv = (ImageView) rl.findViewById(R.id.image_te_bal_bl_spen);
            pwv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onBlackPen Smal");
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_bl_spen);
                    iv.setImageBitmap(mBmpSmall[1]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_mpen);
                    iv1.setImageBitmap(mBmpMidle[0]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_lpen);
                    iv2.setImageBitmap(mBmpLarge[0]);
                    // The choice is stored under mCurrPen, which equals the black pen whenever
                    // this balloon is open, since only setTegakiPen opens balloons and it sets
                    // mCurrPen first.
                    mPenMode[mCurrPen] = 0;
                    // ペンは有効を再送
                    if(mCB != null) {
                        // The width is passed directly as mPenWidth[0]; this is the same value as
                        // mPenWidth[mPenMode[mCurrPen]] after the line above, so 8 is sent.
                        mCB.onBlackPen(
                                mPenWidth[0]);
                    }
                }
            });
            // Starting images show middle as selected and small and large as normal, which matches
            // the default width choice 1.
            pwv.setImageBitmap(mBmpSmall[0]);
            ImageView pwv1 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_mpen);
            pwv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onBlackPen Mid");
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_bl_spen);
                    iv.setImageBitmap(mBmpSmall[0]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_mpen);
                    iv1.setImageBitmap(mBmpMidle[1]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_lpen);
                    iv2.setImageBitmap(mBmpLarge[0]);
                    mPenMode[mCurrPen] = 1;
                    // ペンは有効を再送
                    if(mCB != null) {
                        mCB.onBlackPen(
                                mPenWidth[1]);
                    }
                }
            });
            // Only the middle image starts on its selected bitmap [1].
            pwv1.setImageBitmap(mBmpMidle[1]);
            ImageView pwv2 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_lpen);
            pwv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_bl_spen);
                    iv.setImageBitmap(mBmpSmall[0]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_mpen);
                    iv1.setImageBitmap(mBmpMidle[0]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_bl_lpen);
                    iv2.setImageBitmap(mBmpLarge[1]);
                    mPenMode[mCurrPen] = 2;
                    // ペンは有効を再送
                    if(mCB != null) {
                        mCB.onBlackPen(
                                mPenWidth[2]);
                    }
                }
            });
            pwv2.setImageBitmap(mBmpLarge[0]);
        }
    }

    // 手書き画面の白ペンの太さの変更の設定
    private void setWhitePenWidthEvent(RelativeLayout rl) {
        // The white pen balloon follows the same steps as the black pen one, but with white image
        // ids and onWhitePen.
        if (rl != null) {
            ImageView pwv = (ImageView) rl.findViewById(R.id.image_te_bal_wh_spen);
            pwv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onBlackPen Smal");
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_wh_spen);
                    iv.setImageBitmap(mBmpSmall[1]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_mpen);
                    iv1.setImageBitmap(mBmpMidle[0]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_lpen);
                    iv2.setImageBitmap(mBmpLarge[0]);
                    // The choice is stored under mCurrPen, which is 1 while the white balloon is
                    // open.
                    mPenMode[mCurrPen] = 0;
                    // ペンは有効を再送
                    if(mCB != null) {
                        mCB.onWhitePen(
                                mPenWidth[0]);
                    }
                }
            });
            pwv.setImageBitmap(mBmpSmall[0]);
            ImageView pwv1 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_mpen);
            pwv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onWhitePen Mid");
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_wh_spen);
                    iv.setImageBitmap(mBmpSmall[0]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_mpen);
                    iv1.setImageBitmap(mBmpMidle[1]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_lpen);
                    iv2.setImageBitmap(mBmpLarge[0]);
                    mPenMode[mCurrPen] = 1;
                    // ペンは有効を再送
                    if(mCB != null) {
                        mCB.onWhitePen(
                                mPenWidth[1]);
                    }
                }
            });
            pwv1.setImageBitmap(mBmpMidle[1]);
            ImageView pwv2 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_lpen);
            pwv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_wh_spen);
                    iv.setImageBitmap(mBmpSmall[0]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_mpen);
                    iv1.setImageBitmap(mBmpMidle[0]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_wh_lpen);
                    iv2.setImageBitmap(mBmpLarge[1]);
                    mPenMode[mCurrPen] = 2;
                    // ペンは有効を再送
                    if(mCB != null) {
                        mCB.onWhitePen(
                                mPenWidth[2]);
                    }
                }
            });
            pwv2.setImageBitmap(mBmpLarge[0]);
        }
    }

    // 手書き画面の消しゴムの太さの変更の設定
    private void setEraserWidthEvent(RelativeLayout rl) {
        // The eraser balloon uses the same three-state pattern, but reports through onEraser.
        if (rl != null) {
            ImageView pwv = (ImageView) rl.findViewById(R.id.image_te_bal_er_spen);
            pwv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onErasePen Smal");
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_er_spen);
                    iv.setImageBitmap(mBmpSmall[1]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_er_mpen);
                    iv1.setImageBitmap(mBmpMidle[0]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_er_lpen);
                    iv2.setImageBitmap(mBmpLarge[0]);
                    // The choice is stored for tool 2, and setTegakiPen and OnChangedTo later read
                    // it back through mPenMode.
                    mPenMode[mCurrPen] = 0;
                    // 消しゴムを再セット
                    if(mCB != null) {
                        mCB.onEraser(
                                mPenWidth[0]);
                    }
                }
            });
            pwv.setImageBitmap(mBmpSmall[0]);
            ImageView pwv1 = (ImageView) rl.findViewById(R.id.image_te_bal_er_mpen);
            pwv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onEraser Mid");
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_er_spen);
                    iv.setImageBitmap(mBmpSmall[0]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_er_mpen);
                    iv1.setImageBitmap(mBmpMidle[1]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_er_lpen);
                    iv2.setImageBitmap(mBmpLarge[0]);
                    mPenMode[mCurrPen] = 1;
                    // 消しゴムを再セット
                    if(mCB != null) {
                        mCB.onEraser(
                                mPenWidth[1]);
                    }
                }
            });
            pwv1.setImageBitmap(mBmpMidle[1]);
            ImageView pwv2 = (ImageView) rl.findViewById(R.id.image_te_bal_er_lpen);
            pwv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView) rl.findViewById(R.id.image_te_bal_er_spen);
                    iv.setImageBitmap(mBmpSmall[0]);
                    ImageView iv1 = (ImageView) rl.findViewById(R.id.image_te_bal_er_mpen);
                    iv1.setImageBitmap(mBmpMidle[0]);
                    ImageView iv2 = (ImageView) rl.findViewById(R.id.image_te_bal_er_lpen);
                    iv2.setImageBitmap(mBmpLarge[1]);
                    mPenMode[mCurrPen] = 2;
                    // 消しゴムを再セット
                    if(mCB != null) {
                        mCB.onEraser(
                                mPenWidth[2]);
                    }
                }
            });
            // The large image starts normal, leaving middle as the only selected width, which
            // matches the starting choice of 16.
            pwv2.setImageBitmap(mBmpLarge[0]);
        }
    }

    //
    // Debugのログ（出力なし）
    //
    private void putLogD(String smsg) {
    }
}
