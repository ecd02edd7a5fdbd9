package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * class of menu panel (buttons with icon, title text)
 */
public class MenuPanel1 {
    private final float mTxtSiz; /// text size
    private final int mType; /// panel type
    private final int mOnColor; /// RGB color when active
    private final int mOffColor; /// RGB color when deactive
    private Bitmap[] mArrayImg; /// icon image array (always release)
    private Bitmap mUnableFuchi; /// disabled fuchi icon image
    private Bitmap[] mFrmImg; /// fram image array (always release)
    private RelativeLayout[] mPanels; /// each layout array (reference object. not release)
    private int curFrmId; /// frame image container
    private int curImgId; /// current icon image container
    private int curTxtId; /// current text container
    private int curPanel; /// currently pressed panel
    private int[] mIconIds; /// icon view id
    private OnEventCallBack mCB; /// callback when pressed
    private boolean mEna; /// button state
    private Resources mRes;
    public static final int PANEL_NUM = 5; /// panel number
    public static final int CHOSEI_LL = 0; /// chosei panel
    public static final int HANKOFU_LC = 1; /// hankofu panel
    public static final int FUCHI_C = 2; /// fuchi panel
    public static final int TEGAKI_RC = 3; /// tegaki panel
    public static final int KETTEI_RR = 4; /// kettei panel

    
    /** callback event interface
     */
    public interface OnEventCallBack {
        /**
         * function when onclick
         *
         * @param panel select panel (0-4)
         */
        void OnChangedTo(int panel);
    }

    /**
     * constructor
     *
     * @param act activity screen ref
     * @param type panel type
     * @param benaCBtn false: disable fuchi button
     */
    public MenuPanel1(Activity act, int type, boolean benaCBtn) {
        // The frame bitmaps must be decoded before the init calls below, because each init builds
        // its frame NinePatchDrawable from mFrmImg. The colors can be read afterwards because they
        // are only used once a panel is clicked.
        mTxtSiz = 12; /// text size
        mArrayImg = new Bitmap[10];
        mUnableFuchi = null;
        mFrmImg = new Bitmap[2];
        mPanels = new RelativeLayout[PANEL_NUM];
        mIconIds = new int[PANEL_NUM];
        mCB = null;
        mEna = true;
        mRes = null;
        mType = type; /// save panel type
        // icon& frame images
        mRes = act.getResources();
        mFrmImg[0] = BitmapFactory.decodeResource(mRes, R.drawable.a_1402_tab1_btnframe);
        mFrmImg[1] = BitmapFactory.decodeResource(mRes, R.drawable.a_1402_tab1_btnframe_d);
        initChoseiButton(mRes, (RelativeLayout)act.findViewById(R.id.rel_lay_pm1_chosei));
        initHankofuButton(mRes, (RelativeLayout)act.findViewById(R.id.rel_lay_pm1_hankofu));
        initFuchiButton(mRes, (RelativeLayout)act.findViewById(R.id.rel_lay_pm1_fuchi), benaCBtn);
        initTegakiButton(mRes, (RelativeLayout)act.findViewById(R.id.rel_lay_pm1_tegaki));
        initKetteiButton(mRes, (RelativeLayout)act.findViewById(R.id.rel_lay_pm1_kettei));
        // color
        mOnColor = mRes.getColor(R.color.txt_active_g);
        mOffColor = mRes.getColor(R.color.txt_p1_off);
    }

    /**
     * call last, delete all bitmap resource
     */
    public void destroy() {
        // frame images
        for (int i = 0; i < mFrmImg.length; i++) {
            if (mFrmImg[i] != null) {
                mFrmImg[i].recycle();
                mFrmImg[i] = null;
            }
        }
        if (mUnableFuchi != null) {
            mUnableFuchi.recycle();
            mUnableFuchi = null;
        }
        // icon images
        for (int i = 0; i < mArrayImg.length; i++) {
            if (mArrayImg[i] != null) {
                mArrayImg[i].recycle();
                mArrayImg[i] = null;
            }
        }
    }

    /**
     * button state
     *
     * @param b true:enable, false: disable
     */
    public void enable(boolean b) {
        mEna = b;
    }

    /**
     * callback event
     *
     * @param cb event interface
     */
    public void setOnEventCallBack(OnEventCallBack cb) {
        mCB = cb;
    }

    /**
     * change panel from outer Class
     *
     * @param md select panel(0:Chosei or 2:KazariFuchi)
     * @param cb true: call callback when changed
     */
    public void changePanel(int md, boolean cb) {
        // Only CHOSEI_LL and FUCHI_C are accepted. Any other value returns without changing
        // anything and without calling the callback. This path ignores mEna.
        switch (md) {
            case CHOSEI_LL:
                changeActiveTo(0, R.id.image_chosei, R.id.text_chosei);
                break;
            case FUCHI_C:
                changeActiveTo(2, R.id.image_fuchi, R.id.text_fuchi);
                break;
            default:
                return;
        }
        if (cb && mCB != null) mCB.OnChangedTo(md);
    }

    /// make enable 'fix' button
    public void enableKettei(boolean b) {
        if (mPanels[KETTEI_RR] != null) mPanels[KETTEI_RR].setEnabled(b);
    }

    /**
     * change the panel
     *
     * @param ix selected panel id (0-3)
     * @param OnImgId view id of the image which should display when active
     * @param OnTxtId view id of the text which should display when active
     */
    private void changeActiveTo(int ix, int OnImgId, int OnTxtId) {
        // If the target panel was never set up, nothing changes. When the target is already
        // current, the visuals are left alone and only the ids are saved again.
        if (mPanels[ix] != null) {
            if (curPanel != ix) {
                // Icons are stored in pairs, two per panel: index ix*2 is the inactive icon and
                // ix*2+1 the active one. For example, panel 2 uses index 4 when inactive and 5
                // when active.
                int iximg = curPanel << 1;
                // reset previous one
                mPanels[curPanel].setBackgroundColor(Color.TRANSPARENT);
                // text color
                setTxtColor(mPanels[curPanel], curTxtId, mOffColor);
                // icon image
                if (mArrayImg[iximg] != null)
                    setFixIconImage(mPanels[curPanel], curImgId, mArrayImg[iximg]);
                // active panel region
                iximg = (ix << 1) + 1;
                if (mArrayImg[iximg] != null)
                    setFixIconImage(mPanels[ix], OnImgId, mArrayImg[iximg]);
                setTxtColor(mPanels[ix], OnTxtId, mOnColor);
                mPanels[ix].setBackgroundResource(R.drawable.menu1_back_d);
            }
            // save
            curImgId = OnImgId;
            curTxtId = OnTxtId;
            curPanel = ix;
        }
    }

    /**
     * chosei button
     *
     * @param res resource
     * @param rl layout reference
     */
    private void initChoseiButton(Resources res, RelativeLayout rl) {
        if (rl != null) {
            mPanels[CHOSEI_LL] = rl;
            mIconIds[CHOSEI_LL] = R.id.image_chosei;
            // save current info
            curFrmId = R.id.image_cho_ln;
            curImgId = R.id.image_chosei;
            curTxtId = R.id.text_chosei;
            curPanel = CHOSEI_LL;
            // load images
            if (16 <= mType && 240 >= mType) {
                mArrayImg[0] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn1_tyosei);
                mArrayImg[1] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn1_tyosei_d);
                setName(rl, R.id.text_chosei, res.getString(R.string.txt_pem1_chosei), mTxtSiz);
            } else {
                mArrayImg[0] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn1_item);
                mArrayImg[1] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn1_item_d);
                setName(rl, R.id.text_chosei, res.getString(R.string.txt_pem1_item), mTxtSiz);
            }
            setFixIconImage(rl, curImgId, mArrayImg[1]);
            NinePatchDrawable icon = new NinePatchDrawable(mRes, mFrmImg[1], mFrmImg[1].getNinePatchChunk(), null, null);
            setIconImage(rl, curFrmId, icon);
            // setup touch listener
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while enable(false) is in effect.
                    if (mEna) { //catch button state
                        changeActiveTo(0, R.id.image_chosei, R.id.text_chosei);
                        if (mCB != null) mCB.OnChangedTo(CHOSEI_LL);
                    }
                }
            });
        }
    }

    /**
     * hankofu button
     *
     * @param res resource
     * @param rl layout reference
     */
    private void initHankofuButton(Resources res, RelativeLayout rl) {
        // only for some panel types
        if (rl != null && (((112 <= mType) && (144 >= mType))
                           || (16 > mType) || (240 < mType))) {
            mPanels[HANKOFU_LC] = rl;
            mIconIds[HANKOFU_LC] = R.id.image_hankofu;
            // load images
            if ((112 <= mType) && (144 >= mType)) {
                mArrayImg[2] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn2_hankofu);
                mArrayImg[3] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn2_hankofu_d);
                setName(rl, R.id.text_hankofu, res.getString(R.string.txt_pem1_hanko), mTxtSiz);
            } else if (16 <= mType && 240 >= mType) {
                mArrayImg[2] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn2_hankofu);
                mArrayImg[3] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn2_hankofu_d);
            } else {
                mArrayImg[2] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn2_frame);
                mArrayImg[3] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn2_frame_d);
                setName(rl, R.id.text_hankofu, res.getString(R.string.txt_pem1_frame), mTxtSiz);
            }
            setFixIconImage(rl, R.id.image_hankofu, mArrayImg[2]);
            NinePatchDrawable icon = new NinePatchDrawable(mRes, mFrmImg[0], mFrmImg[0].getNinePatchChunk(), null, null);
            setIconImage(rl, R.id.image_han_ln, icon);
            // setup touch listener
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEna) { //catch button state
                        changeActiveTo(1, R.id.image_hankofu, R.id.text_hankofu);
                        if (mCB != null) mCB.OnChangedTo(HANKOFU_LC);
                    }
                }
            });
        }
    }

    /**
     * fuchi button
     *
     * @param res resource
     * @param rl layout reference
     * @param bena false: disable the button
     */
    private void initFuchiButton(Resources res, RelativeLayout rl, boolean bena) {
        if (rl != null) {
            mPanels[FUCHI_C] = rl;
            mIconIds[FUCHI_C] = R.id.image_fuchi;
            // load images
            if (208 <= mType && 240 >= mType) {
                mUnableFuchi = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn3b_kazarifuti_x);
                mArrayImg[4] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn3b_kazarifuti);
                mArrayImg[5] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn3b_kazarifuti_d);
                setName(rl, R.id.text_fuchi, res.getString(R.string.txt_pem1_kazarifuchi), mTxtSiz);
            } else if (16 <= mType && 240 >= mType) {
                mUnableFuchi = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn3a_futi_x);
                mArrayImg[4] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn3a_futi);
                mArrayImg[5] = BitmapFactory.decodeResource(res, R.drawable.a_1308_tab1_btn3a_futi_d);
                setName(rl, R.id.text_fuchi, res.getString(R.string.txt_pem1_fuchi), mTxtSiz);
            } else {
                mArrayImg[4] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn3_text);
                mArrayImg[5] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn3_text_d);
                setName(rl, R.id.text_fuchi, res.getString(R.string.txt_pem1_text), mTxtSiz);
            }
            setFixIconImage(rl, R.id.image_fuchi, mArrayImg[4]);
            NinePatchDrawable icon = new NinePatchDrawable(mRes, mFrmImg[0], mFrmImg[0].getNinePatchChunk(), null, null);
            setIconImage(rl, R.id.image_fuc_ln, icon);
            // A disabled fuchi button gets no click listener, so tapping it never activates panel
            // 2. changePanel(FUCHI_C, ...) can still activate it.
            if (!bena) { // disabled
                if (mUnableFuchi != null)
                    setFixIconImage(rl, R.id.image_fuchi, mUnableFuchi);
                TextView tv = (TextView) rl.findViewById(R.id.text_fuchi);
                if (tv != null) tv.setTextColor(mRes.getColor(R.color.txt_p1_disabled));
            } else {
                // setup touch listener
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mEna) { // catch button state
                            changeActiveTo(2, R.id.image_fuchi, R.id.text_fuchi);
                            if (mCB != null) mCB.OnChangedTo(FUCHI_C);
                        }
                    }
                });
            }
        }
    }

    /**
     * tegaki button
     *
     * @param res resource
     * @param rl layout reference
     */
    private void initTegakiButton(Resources res, RelativeLayout rl) {
        if (rl != null) {
            mPanels[TEGAKI_RC] = rl;
            mIconIds[TEGAKI_RC] = R.id.image_tegaki;
            // load images
            mArrayImg[6] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn4_tegaki);
            mArrayImg[7] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn4_tegaki_d);
            TextView tv = (TextView) rl.findViewById(R.id.text_tegaki);
            if (tv != null) tv.setTextSize(mTxtSiz);

            setFixIconImage(rl, R.id.image_tegaki, mArrayImg[6]);
            NinePatchDrawable icon = new NinePatchDrawable(mRes, mFrmImg[0], mFrmImg[0].getNinePatchChunk(), null, null);
            setIconImage(rl, R.id.image_teg_ln, icon);
            // setup touch listener
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEna) { // catch button state
                        changeActiveTo(3, R.id.image_tegaki, R.id.text_tegaki);
                        if (mCB != null) mCB.OnChangedTo(TEGAKI_RC);
                    }
                }
            });
        }
    }

    /**
     * kettei button
     *
     * @param res resource
     * @param rl layout reference
     */
    private void initKetteiButton(Resources res, RelativeLayout rl) {
        if (rl != null) {
            mPanels[KETTEI_RR] = rl;
            mIconIds[KETTEI_RR] = R.id.image_kettei;
            // load images
            mArrayImg[8] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn5_set_bkg);
            mArrayImg[9] = BitmapFactory.decodeResource(res, R.drawable.a_1402_tab1_btn5_set_bkg_d);
            // Images 8 and 9 are drawn as nine-patch backgrounds and are never used through the
            // pair rule in changeActiveTo.
            final NinePatchDrawable drawKetei[] = {
                    new NinePatchDrawable(res, mArrayImg[8], mArrayImg[8].getNinePatchChunk(), null, null),
                    new NinePatchDrawable(res, mArrayImg[9], mArrayImg[9].getNinePatchChunk(), null, null)};
            TextView tv = (TextView) rl.findViewById(R.id.text_kettei);
            if (tv != null) tv.setTextSize(mTxtSiz);
            // setting first background
            setIconImage(rl, R.id.image_kettei, drawKetei[0]);
            NinePatchDrawable icon = new NinePatchDrawable(mRes, mFrmImg[0], mFrmImg[0].getNinePatchChunk(), null, null);
            setIconImage(rl, R.id.image_ket_ln, icon);
            // setup touch listener
            rl.setTag(false);
            // Kettei uses a touch listener rather than a click listener so it can swap the pressed
            // and normal backgrounds itself. It does not check mEna, so enable(false) does not
            // block it.
            rl.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = false;
                    int act = event.getAction() & MotionEvent.ACTION_MASK;
                    if (act == MotionEvent.ACTION_DOWN) {
                        setIconImage(rl, R.id.image_kettei, drawKetei[1]);
                        rl.setTag(true);
                        // Returning true on ACTION_DOWN is what makes Android deliver the
                        // following MOVE, UP and CANCEL events to this listener.
                        ret = true;
                    } else {
                        if (MotionEvent.ACTION_CANCEL == act) {
                            setIconImage(rl, R.id.image_kettei, drawKetei[0]);
                            rl.setTag(false);
                        } else if (MotionEvent.ACTION_MOVE == act) {
                            // release the pressed state when the finger leaves the button
                            Rect rct = new Rect();
                            rl.getHitRect(rct);
                            // getHitRect returns the view's bounds in its parent's coordinates,
                            // while event.getX/getY are relative to this view. Moving the rect to
                            // the origin makes them comparable. For example, a hit rect of
                            // (100,20)-(180,60) becomes (0,0)-(80,40).
                            rct.offsetTo(0, 0);
                            if (!rct.contains((int)event.getX(), (int)event.getY())) {
                                setIconImage(rl, R.id.image_kettei, drawKetei[0]);
                                rl.setTag(false);
                            }
                        }
                        // The action is compared unmasked here, unlike the masked value above.
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            // The tag is true only if the finger went down on the button and has
                            // not moved off it or been cancelled. A release after sliding off
                            // restores nothing and fires no callback.
                            if ((Boolean)rl.getTag()) {
                                setIconImage(rl, R.id.image_kettei, drawKetei[0]);
                                if (mCB != null) {
                                    // Disabling the view before the callback stops Android from
                                    // passing it further touches. This prevents a second tap from
                                    // firing the callback again until enableKettei(true) is
                                    // called.
                                    enableKettei(false);
                                    mCB.OnChangedTo(KETTEI_RR);
                                }
                            }
                            ret = true;
                        }
                    }
                    return ret;
                }
            });
        }
    }

    /**
     * set image for button (dynamic change)
     *
     * @param rl frame layout
     * @param id image id
     * @param drw image drawable
     */
    private void setIconImage(RelativeLayout rl, int id, Drawable drw) {
        if (rl != null) {
            // The id must exist inside rl. The result of findViewById is used without a null
            // check.
            ImageView iv = ((ImageView)rl.findViewById(id));
            iv.setImageDrawable(drw);
        }
    }

    /**
     * set image for button (fix)
     *
     * @param rl frame layout
     * @param id image id
     * @param bm bitmap
     */
    private void setFixIconImage(RelativeLayout rl, int id, Bitmap bm) {
        if (rl != null) {
            // The id must be an ImageView inside rl.
            ImageView iv = ((ImageView)rl.findViewById(id));
            iv.setImageBitmap(bm);
        }
    }

    /**
     * set name for button
     *
     * @param rl frame layout
     * @param id text id
     * @param name text string
     * @param ts text size
     */
    private void setName(RelativeLayout rl, int id, String name, float ts) {
        if (rl != null) {
            // The id must be a TextView inside rl.
            TextView tv = (TextView)rl.findViewById(id);
            tv.setText(name);
            tv.setTextSize(ts);
        }
    }

    /**
     * set text color
     *
     * @param rl frame layout
     * @param id text id
     * @param col RGB color
     */
    private void setTxtColor(RelativeLayout rl, int id, int col) {
        if (rl != null) {
            // The id must be a TextView inside rl.
            TextView tv = (TextView)rl.findViewById(id);
            tv.setTextColor(col);
        }
    }

}
