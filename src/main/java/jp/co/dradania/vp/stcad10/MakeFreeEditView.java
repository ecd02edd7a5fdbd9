/*
 * Implements an Android editing view in which picture items, text items and an optional frame
 * image are laid out over a fixed face rectangle, rendered into one RGB_565 bitmap and edited by
 * touch. Items live in mArrayItems in bitmap coordinates, and ItemInfo maps them to screen space
 * through the inherited zoom and offsets. The inner TouchItem mirrors the selected item's bounds
 * and turns single-pointer events into move, rotate-handle and resize-handle edits. Adds, deletes,
 * finished touches, frame changes and the first format change of a session push EditLog snapshots
 * into a five-entry list, and undo() pops that list to restore or remove items. The edit mode
 * decides which item kind gets selected and whether touches reach the items or a separate
 * HandDrawView; changes are reported through the OnMyEvent callback.
 */
package jp.co.dradania.vp.stcad10;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class MakeFreeEditView extends AdjustScaleView 
{
    /**
     * Edit modes stored in mEditMode. In onTouchEvent, TX_FORMATING and DRAW keep touches away
     * from the items. In FRAM, delItem removes the frame, and FRAM and DRAW make selectNextItem
     * return no item.
     */
    public static final int EDTMD_UNKNOW       = 0x00;
    public static final int EDTMD_PICT         = 0x01;
    public static final int EDTMD_TEXT         = 0x02;
    public static final int EDTMD_TX_FORMATING = 0x03;
    public static final int EDTMD_FRAM         = 0x04;
    public static final int EDTMD_DRAW         = 0x08;

    /**
     * Log index encoding: a non-negative item index, optionally ORed with LOG_DELFLAG for a
     * deletion; LOG_FRAME for the frame image; LOG_HAND for a handwriting path. LOG_ITEM_MSK
     * recovers the item index, so only indices up to 255 fit below the flag bit.
     */
    public static final int LOG_DELFLAG        = 0x100;    
    public static final int LOG_FRAME          = -1;
    public static final int LOG_HAND           = -2;
    public static final int LOG_UNKNOWN        = -3;
    public static final int LOG_ITEM_MSK       = 0x00ff;

    private final String sTag = "MakeFreeEditView";
    private final boolean D = false; 


    /**
     * A layout rectangle in edit-bitmap coordinates that carries either a bitmap or a DataText,
     * plus a rotation in degrees that is applied around the rectangle's centre when hit-testing.
     */
    public class ItemInfo extends RectF
    {
        private Bitmap mBmp = null;         // 画像の実体
        private DataText mTxt = null;       // テキストの実体
        private float mDegree = 0;


        /**
         * Places the bitmap at the origin at its natural pixel size; getHandItem uses this to wrap
         * the handwriting image.
         */
        public ItemInfo(Bitmap bmp)
        {
            super(0, 0, bmp.getWidth(),bmp.getHeight());   
            mBmp = bmp;
        }

        public ItemInfo(Bitmap bmp, float l, float t, float r, float b)
        {
            super(l, t, r, b);
            mBmp = bmp;
        }

        public ItemInfo(DataText txt, float l, float t, float r, float b)
        {
            super(l, t, r, b);
            mTxt = txt;
        }

        /**
         * Snapshot constructor used for undo entries. The bitmap and text references are shared,
         * not duplicated, so only the bounds and degree are independent of the source item; a null
         * source leaves an empty rectangle.
         */
        public ItemInfo(ItemInfo itm)
        {
            super(0,0,0,0);
            if (itm != null)
            {
                mBmp = itm.mBmp;
                mTxt = itm.mTxt;
                mDegree = itm.mDegree;

                this.left   = itm.left;
                this.top    = itm.top;
                this.right  = itm.right;
                this.bottom = itm.bottom;
            }
        }

        /**
         * Same field copy as the copy constructor, applied to an existing instance so that objects
         * already referring to it see the new values.
         */
        public void copyContent(ItemInfo itm)
        {
            if (itm != null)
            {
                this.left   = itm.left;
                this.top    = itm.top;
                this.right  = itm.right;
                this.bottom = itm.bottom;
                mBmp        = itm.mBmp;
                mTxt        = itm.mTxt;
                mDegree     = itm.mDegree;
            }
        }

        /**
         * Only text items react. DrawStampCanvas recomputes the text layout for the current
         * bounds, so this must follow any change to the rectangle.
         */
        public void updateContent()
        {
            if (mTxt != null)
            {
                DrawStampCanvas.updateTextPos(mTxt, this, true);
            }
        }

        public Bitmap getBitmap()
        {
            return mBmp;
        }

        public void setText(DataText dt)
        {
            mTxt = dt;
        }
        public DataText getText()
        {
            return mTxt;
        }

        public void setDegree(float deg)
        {
            mDegree = deg;
        }
        public float getDegree()
        {
            return mDegree;
        }


        /**
         * Converts bitmap coordinates to view coordinates as value*zoom+offset. For example, with
         * zoom 2 and offset x 10, a left edge at 5 maps to 20. A new RectF is returned on each
         * call.
         */
        public RectF getRectOnDisp()
        {
            float zm = getZoom();
            float ofx = getOffsetX();
            float ofy = getOffsetY();
            RectF rct = new RectF(this.left*zm+ofx,this.top*zm+ofy,this.right*zm+ofx,this.bottom*zm+ofy);
            return rct;
        }
    }

    /**
     * One undo record: which slot changed (see the LOG_ constants), a snapshot of the item before
     * the change, or a path index for handwriting.
     */
    private class EditLog extends Object
    {
        private int ix;
        private int mix_pth;
        private ItemInfo mitem = null;

        /**
         * Handwriting entries are always tagged LOG_HAND and keep only the path index that is
         * handed to HandDrawView.undo.
         */
        public EditLog(int i, int pth)
        {
            ix = LOG_HAND;      // なぞ書き
            mix_pth = pth;
        }

        /**
         * A null item stores no snapshot. For an item index this means the item was added, so undo
         * removes it; for LOG_FRAME, undo sets the frame back to null.
         */
        public EditLog(int i, ItemInfo itm)
        {
            ix = i;
            if (itm != null)
            {
                mitem = new ItemInfo(itm);
            }
        }

        public int getIndex()
        {
            return ix;
        }

        public ItemInfo getItem()
        {
            return mitem;
        }

        public int getPathIndex()
        {
            return mix_pth;
        }
    }

    /**
     * Undo history, oldest first. AddEditLogI and AddEditLogHnd drop the head once it exceeds five
     * entries, and undo pops the tail.
     */
    private List<EditLog> mEdtLg = new ArrayList<EditLog>(); 



    /**
     * Selection and gesture state for the single selected item. Its own RectF bounds mirror
     * mCurrent in bitmap coordinates and are updated together with it during move and resize, so
     * the handle rectangles can be rebuilt from this.
     */
    private class TouchItem extends RectF
    {

        /**
         * Set on ACTION_DOWN by getHandleMode. Any value other than MODE_RELEASE makes the
         * following MOVE and UP events edit the item.
         */
        private static final int MODE_RELEASE = 0;
        private static final int MODE_ROTATE = 1;
        private static final int MODE_SIZE = 2;
        private static final int MODE_MOVE = 4;

        private int mTouchMode = MODE_RELEASE;

        private int mDnId = 0;
        private RectF mRctOnDisp = new RectF();
        private ItemInfo mCurrent = null;
        /**
         * Handle radius in screen pixels as reported by the selection view. mZmHandle converts it,
         * plus a 2 px margin, into bitmap units.
         */
        private float mRadHandle = 24;

        // undo用
        private ItemInfo mLogItem = null;
        // ハンドルの操作用領域 0度,rad:1 基準
        private float mZmHandle = 24;
        /**
         * Allowed region for the item centre after a drag: the face rectangle grown by a margin
         * that depends on the item size (see setMoveArea).
         */
        private Rect mMoveArea = new Rect();
        private int midx;

        // 回転
        private float mDegHand = -45.0f;
        /**
         * Hit box for the rotate handle, centred on the item's top-right corner and expressed
         * relative to the item centre in unrotated bitmap units.
         */
        private RectF mRctRotate = new RectF();

        // リサイズ
        private PointF mPrePt = new PointF();
        /**
         * Half-diagonal of the item on screen, used as the reference radius for proportional
         * resizing; resizeFixASP replaces it after each step.
         */
        private float mDispRadLen = 6.0f;
        /**
         * Hit box for the resize handle, centred on the bottom-left corner, in the same
         * centre-relative units as mRctRotate.
         */
        private RectF mRctSize = new RectF();


        /**
         * The handle boxes are built from mZmHandle as it is at this moment, so callers that later
         * set a new handle radius only affect boxes rebuilt afterwards by setItem or a resize.
         */
        public TouchItem(ItemInfo itm, int idx)
        {
            mCurrent            = itm;

            this.left           = mCurrent.left;
            this.right          = mCurrent.right;
            this.top            = mCurrent.top;
            this.bottom         = mCurrent.bottom;

            resetReSizeParam();
            resetRotateParam();

            midx = idx;
            setMoveArea(mCurrent);
        }


        /**
         * Switches the selection. It copies the bounds, rebuilds both handle boxes and the move
         * limits, and records the array index that is used when logging edits to this item.
         */
        public void setItem(ItemInfo itm, int idx)
        {
            // 対象がnullの場合は非選択とする
            if (itm == null)
            {
                mCurrent = null;
                midx = LOG_UNKNOWN;
            }
            else
            {
                mCurrent            = itm;

                this.left           = mCurrent.left;
                this.right          = mCurrent.right;
                this.top            = mCurrent.top;
                this.bottom         = mCurrent.bottom;

                resetReSizeParam();
                resetRotateParam();

                midx = idx;
                setMoveArea(mCurrent);
            }
        }

        /**
         * Identity comparison, not value comparison: two ItemInfo objects with equal bounds still
         * count as different.
         */
        public boolean isNot(ItemInfo itm)
        {
            return mCurrent != itm;
        }

        /**
         * Example: a radius of 24 at zoom 2 gives (24+2)/2 = 13 bitmap units, which is a
         * 26-unit-wide hit box, or 52 screen pixels.
         */
        public void setRectHandle(float hnd)
        {
            mRadHandle = hnd;
            mZmHandle = (mRadHandle+2)/getZoom();
        }

        // 選択中オブジェクトの画面上の位置
        public RectF getRectOnDisp()
        {
            // Returns null when nothing is selected. Callers such as delItem and onMyDoubleTap use
            // that null as the "no selection" test. The same RectF instance is reused on every
            // call.
            if (mCurrent == null)
            {
                return null;
            }

            float zm = getZoom();
            float ofx = getOffsetX();
            float ofy = getOffsetY();

            mRctOnDisp.left = this.left*zm+ofx;
            mRctOnDisp.right = this.right*zm+ofx;
            mRctOnDisp.top = this.top*zm+ofy;
            mRctOnDisp.bottom = this.bottom*zm+ofy;

            // Refreshed on every call so the handle size follows zoom changes, although the handle
            // boxes themselves are only rebuilt by setItem and resizes.
            mZmHandle = (mRadHandle+2) / zm;

            return mRctOnDisp;
        }

        public int getLogIndex()
        {
            return midx;
        }

        public ItemInfo getLogItem()
        {
            return mLogItem;
        }


        public float getDegree()
        {
            return (mCurrent == null) ? 0 : mCurrent.getDegree();
        }



        public boolean IsRotateMode()
        {
            return MODE_ROTATE == mTouchMode;
        }

        public boolean IsSizeMode()
        {
            return MODE_SIZE == mTouchMode;
        }


        /**
         * Returns true while an event is being used to edit the selected item, in which case
         * onTouchEvent logs and redraws instead of trying a new selection.
         */
        public boolean isChanging(MotionEvent event)
        {
            boolean bret = false;

            // Events with more than one pointer are never consumed here, so they fall through to
            // the caller's selection test and to the base class.
            if (1 == event.getPointerCount())
            {
                PointF pt = new PointF();
                final int iact = event.getAction();
                final int iaction = (iact & MotionEvent.ACTION_MASK);
                final int Id = (iaction & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                // rectOnDispはイベント毎に更新される前提
                getRectOnDisp();

                switch(iaction)
                {
                case MotionEvent.ACTION_DOWN:

                    // Hit-tests the size handle, the rotate handle and the item body against the
                    // screen rectangle that getRectOnDisp refreshed just above.
                    mTouchMode = getHandleMode(event.getX(), event.getY());
                    bret = (MODE_RELEASE != mTouchMode);
                    // Taken on every down, before any change, so that ACTION_UP can log the
                    // pre-drag state.
                    mLogItem = new ItemInfo(mCurrent);

                    if (bret)
                    {
                        mDnId = Id;
                        // Captures the on-screen half-diagonal at touch-down as the baseline for
                        // resizeFixASP.
                        updateDispRadLength();
                    }
                    break;


                case MotionEvent.ACTION_MOVE:

                    // Only the pointer id recorded at touch-down may drive the edit.
                    if ((null != mCurrent) && (mDnId == Id))
                    {
                        bret = true;

                        switch(mTouchMode)
                        {
                        case MODE_ROTATE:
                            {
                                // The angle is measured clockwise from the right: up is -90 and
                                // right is 0. For a square item, mDegHand is -45 at rest, so
                                // dragging the handle straight right gives 0-(-45) = 45 degrees of
                                // rotation.
                                pt = calcPointFromCenter(mRctOnDisp, event.getX(), event.getY());
                                float tmp = (float) (Math.atan2(pt.x, pt.y)*180.0f/Math.PI - 90.0f);
                                mCurrent.setDegree(tmp-mDegHand);
                            }
                            break;

                        case MODE_SIZE:
                            // Text items resize freely on each axis, while pictures keep their
                            // aspect ratio.
                            if (mCurrent.getText() != null)
                            {
                                bret = resizeFree(event.getX(), event.getY());
                            }
                            else
                            {
                                bret = resizeFixASP(event.getX(), event.getY());
                            }

                            if (bret)
                            {
                                // The corners moved, so the move limits and both handle boxes must
                                // be rebuilt, or the next touch-down would test the old corner
                                // positions.
                                setMoveArea(mCurrent);
                                resetReSizeParam();
                                resetRotateParam();
                                // DoubleTapからの継続sizeはtextだった場合に更新できるように
                                mCurrent.updateContent();
                            }
                            break;

                        case MODE_MOVE:
                            // ドラッグでの移動量を元に変化を生成して与える。 回転、拡大縮小は固定値を当てている。
                            pt.x = (event.getX()-mPrePt.x)/getZoom();
                            pt.y = (event.getY()-mPrePt.y)/getZoom();
                            // mPrePt advances so that each MOVE applies only the delta since the
                            // previous event. For example, at zoom 2 a 10 px drag moves the item
                            // by 5 bitmap units.
                            mPrePt.x = event.getX();
                            mPrePt.y = event.getY();
                            mCurrent.offset(pt.x,pt.y);
                            // Offsets the mirror rectangle as well, keeping it equal to mCurrent.
                            offset(pt.x,pt.y);

                            mCurrent.updateContent();
                            break;

                        default:
                            bret = false;
                            break;
                        }
                    }
                    break;

                // On release, the item is pushed back so that its centre lies inside mMoveArea.
                // For example, a centre at x=600 with a right limit of 590 is shifted by -10.
                case MotionEvent.ACTION_UP:
                    if ((null != mCurrent) && (MODE_RELEASE != mTouchMode))
                    {
                        bret = true;
                        float x = mCurrent.centerX();
                        float y = mCurrent.centerY();
                        pt.y = 0;
                        pt.x = 0;
                        if (x < mMoveArea.left) {
                            pt.x = mMoveArea.left - x;
                        }
                        if (x > mMoveArea.right) {
                            pt.x = 0-(x-mMoveArea.right);
                        }
                        if (y < mMoveArea.top) {
                            pt.y = mMoveArea.top - y;
                        }
                        if (y > mMoveArea.bottom) {
                            pt.y = 0-(y-mMoveArea.bottom);
                        }
                        mCurrent.offset(pt.x,pt.y);
                        offset(pt.x,pt.y);
                        mCurrent.updateContent();
                    }
                    break;

                // Any action other than DOWN, MOVE or UP, such as a cancel, ends the gesture
                // without moving the item back.
                default:
                    mTouchMode = MODE_RELEASE;
                    break;
                }
            }

            return bret;
        }



        /**
         * For a 200x150 on-screen rectangle this is sqrt(100²+75²) = 125.
         */
        private void updateDispRadLength()
        {
            float x = mRctOnDisp.centerX() - mRctOnDisp.left;
            float y = mRctOnDisp.centerY() - mRctOnDisp.top;

            mDispRadLen = (float)(Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));

        }


        // 移動制限の更新
        private void setMoveArea(RectF irct)
        {
            float fw = irct.width();
            float fh = irct.height();
            float asp = fw / fh;
            float len;

            // Items within 0.8 to 1.2 aspect get a margin of 1.5 half-widths; other items get 1.1
            // times half of their longer side. For example, a 200x100 item gives 110, so a 0..480
            // face allows centres from -110 to 590.
            if ((0.8f <= asp) && (1.2f > asp))
            {
                len = (fw/2)*1.5f;
            }
            else if (fw > fh)
            {
                len = (fw/2)*1.1f;
            }
            else
            {
                len = (fh/2)*1.1f;
            }

            // The margin is truncated to an int because mMoveArea is an integer Rect.
            this.mMoveArea.left = mRectFace.left - (int)len;
            this.mMoveArea.top = mRectFace.top - (int)len;
            this.mMoveArea.right = mRectFace.right + (int)len;
            this.mMoveArea.bottom = mRectFace.bottom + (int)len;
        }

        // 変化量をサイズの最小・最大値内に制限
        private float limitDistance(float len, float dis)
        {
            // dis is the inward shift applied to each side, so the new size is len-2*dis. For
            // example, with len 100 and dis -400, the new size would be 900 > 720, so dis becomes
            // -310 and the size lands exactly on 720. The minimum applies only when shrinking (dis
            // > 0).
            float nwsiz = len - dis*2;
            if (nwsiz > MAX_LENGTH)
            {
                dis = (len-MAX_LENGTH)/2;
            }
            else if ((dis>0)&&(nwsiz < MIN_LENGTH))
            {
                dis = (len-MIN_LENGTH)/2;
            }

            return dis;
        }


        /**
         * Uses the bottom-left corner relative to the centre, in bitmap units with y pointing
         * down, matching what calcRotatePosFromCenter returns.
         */
        private void resetReSizeParam()
        {
            mRctSize.left   = this.left - mZmHandle - centerX();
            mRctSize.right  = this.left + mZmHandle - centerX();
            mRctSize.top    = this.bottom - mZmHandle - centerY();
            mRctSize.bottom = this.bottom + mZmHandle - centerY();
        }

        private void resetRotateParam()
        {
            // Uses the top-right corner, and also records that corner's resting angle so that
            // rotation is measured relative to the handle rather than to the x axis.
            mRctRotate.left    = this.right - mZmHandle - centerX();
            mRctRotate.right   = this.right + mZmHandle - centerX();
            mRctRotate.top     = this.top - mZmHandle - centerY();
            mRctRotate.bottom  = this.top + mZmHandle - centerY();

            // Example: for a 200x100 item the corner vector is (100,50 up), which gives
            // atan2(100,50) ≈ 63.4 and a resting angle of ≈ -26.6.
            PointF pt = calcPointFromCenter(this, this.right, this.top);
            mDegHand = (float) (Math.atan2(pt.x, pt.y)*180.0f/Math.PI - 90.0f);
        }


        /**
         * Aspect-preserving resize for picture items. The scale is the touch distance from the
         * centre divided by the previous distance, applied to the current width and height.
         * Returns true even when the touch is ignored.
         */
        private boolean resizeFixASP(float ix, float iy)
        {
            if (mCurrent == null)
            {
                return false;
            }

            // The angle is clockwise from the right on screen (down is 90, left is 180). Only
            // touches whose angle relative to the item's rotation lies between 90 and 180 resize;
            // for an unrotated item that is the lower-left quadrant, where the handle sits.
            final float x = ix - mRctOnDisp.centerX();
            final float y = iy - mRctOnDisp.centerY();
            final float deg = (float) (90.0 - Math.atan2(x, y)*180.0/Math.PI);
            final float offdg = deg - mCurrent.getDegree();
            if ((offdg < 90.0f) || (offdg > 180.0f))
            {
                return true;
            }

            float fln;
            float w;
            float h;
            // w and h here are the absolute screen offsets of the touch; below they are reused to
            // hold the item's bitmap size.
            if (mRctOnDisp.centerX() > ix)
            {
                w = mRctOnDisp.centerX() - ix;
            }
            else
            {
                w = ix - mRctOnDisp.centerX();
            }
            if (mRctOnDisp.centerY() > iy)
            {
                h = mRctOnDisp.centerY() - iy;
            }
            else
            {
                h = iy - mRctOnDisp.centerY();
            }

            fln = (float) (Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2)));
            w = width();
            h = height();
            // Example: a 100x200 item with a 112 px reference and the touch now 56 px from the
            // centre scales by 0.5, giving 50x100.
            float nww = w * fln / mDispRadLen;
            float nwh = h * fln / mDispRadLen;

            // 最小・最大サイズに補正
            if (h > w)
            {
                // The shorter side is the one held within MIN_LENGTH and MAX_LENGTH; the longer
                // side follows by keeping the aspect ratio.
                if (MIN_LENGTH > nww)
                {
                    nwh = h * (MIN_LENGTH / w);
                    nww = MIN_LENGTH;
                    // The reference radius is reset to the distance matching the clamped scale.
                    // For example, a 112 px reference clamped to scale 20/100 becomes 22.4, so
                    // further drags continue smoothly from the limit.
                    fln = (float) (mDispRadLen * (MIN_LENGTH / w));
                }
                else if (MAX_LENGTH < nww)
                {
                    nwh = h * (MAX_LENGTH / w);
                    nww = MAX_LENGTH;
                    fln = (float) (mDispRadLen * (MAX_LENGTH / w));
                }
            }
            else
            {
                if (MIN_LENGTH > nwh)
                {
                    nww = w * (MIN_LENGTH / h);
                    nwh = MIN_LENGTH;
                    fln = (float) (mDispRadLen * (MIN_LENGTH / h));
                }
                else if (MAX_LENGTH < nwh)
                {
                    nww = w * (MAX_LENGTH / h);
                    nwh = MAX_LENGTH;
                    fln = (float) (mDispRadLen * (MAX_LENGTH / h));
                }
            }

            float cx = centerX();
            float cy = centerY();
            float dx = nww/2;
            float dy = nwh/2;

            // The new size is centred on the current centre, so the item grows and shrinks
            // symmetrically about it.
            RectF tmp = new RectF(mCurrent);
            tmp.left    = cx - dx;
            tmp.right   = cx + dx;
            tmp.top     = cy - dy;
            tmp.bottom  = cy + dy;
            mCurrent.set(tmp);
            this.set(mCurrent);
            // Stores the distance for this step, making the next MOVE scale relative to this one.
            mDispRadLen = fln;

            return true;
        }


        /**
         * Free resize for text items. The touch is turned back into unrotated bitmap units, and
         * each axis's change since the previous event is applied to both of its opposite sides,
         * keeping the centre fixed.
         */
        private boolean resizeFree(float ix, float iy)
        {
            if (mCurrent == null)
            {
                return false;
            }

            PointF rpt = new PointF();
            float x = ix - mRctOnDisp.centerX();
            float y = iy - mRctOnDisp.centerY();
            // Same lower-left-quadrant guard as resizeFixASP; touches outside it leave the size
            // unchanged.
            final float deg = (float) (90.0 - Math.atan2(x, y)*180.0/Math.PI);
            final float offdg = deg - mCurrent.getDegree();
            if ((offdg < 90.0f) || (offdg > 180.0f))
            {
                return true;
            }

            // 中心からのタッチ地点距離
            float fln = (float) (Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) );
            // 内部コンテンツの回転分加味
            float dg = deg;
            if (mCurrent != null)
            {
                dg -= mCurrent.getDegree();
            }

            float zm = getZoom();
            // The unrotated bitmap-space position of the touch relative to the centre: negative x
            // and positive y for the lower-left handle.
            rpt.x = (float) Math.cos(Math.PI*dg/180.0) * fln / zm;
            rpt.y = (float) Math.sin(Math.PI*dg/180.0) * fln / zm;
            // 変化量を制限
            x = limitDistance(this.width(), (rpt.x - mPrePt.x));
            y = limitDistance(this.height(), (mPrePt.y - rpt.y));

            // 再セットアップ
            RectF tmp = new RectF(mCurrent);
            // Example: moving the touch 10 units further left gives x = -10, so left decreases and
            // right increases by 10 each, and the width grows by 20.
            tmp.left += x;
            tmp.right -= x;
            tmp.top += y;
            tmp.bottom -= y;

            // mPrePt was set to this same unrotated space by getHandleMode on touch-down, so the
            // first MOVE sees only the drag distance.
            mPrePt.x = rpt.x;
            mPrePt.y = rpt.y;

            mCurrent.set(tmp);
            this.set(tmp);

            return true;
        }



        /**
         * Test order is size handle, then rotate handle, then body, so a handle that overlaps the
         * body wins. The touch is converted to centre-relative unrotated bitmap units before
         * testing against the handle boxes.
         */
        private int getHandleMode(float ix, float iy)
        {
            int ir = MODE_RELEASE;
            mPrePt.x = ix;
            mPrePt.y = iy;

            if (mCurrent != null)
            {
                PointF pt = calcRotatePosFromCenter(mRctOnDisp, ix, iy, mCurrent.getDegree());

                if (mRctSize.contains(pt.x, pt.y))
                {
                    ir = MODE_SIZE;
                    // For resizing, the previous point is stored in item space rather than screen
                    // pixels, because resizeFree compares against item-space positions.
                    mPrePt.x = pt.x;
                    mPrePt.y = pt.y;
                }
                else if (mRctRotate.contains(pt.x, pt.y))
                {
                    ir = MODE_ROTATE;
                }
                else if (mCurrent != null)
                {
                    // Shifting by the centre returns to absolute bitmap coordinates, so the
                    // unrotated rectangle itself can be tested.
                    pt.x += mCurrent.centerX();
                    pt.y += mCurrent.centerY();
                    if (mCurrent.contains(pt.x, pt.y))
                    {
                        ir = MODE_MOVE;
                    }
                }
            }

            return ir;
        }


        public ItemInfo getCurrent()
        {
            return mCurrent;
        }
    }





    /**
     * Host callbacks: ModifyItem reports an edit (EDTMD_UNKNOW) or a mode switch chosen by a tap;
     * DoubleTap hands over the selected item and its index; TouchScroll fires on every touch
     * event.
     */
    public interface OnMyEvent
    {
        public void ModifyItem(int iTyp);

        public void DoubleTap(ItemInfo item, int idx);

        public void TouchScroll();
    }



    private final int COLOR1 = Color.argb(0xff, 0x00, 0x00, 0x00);      // 枠色
    private final int COLOR2 = Color.argb(0xff, 0xff, 0xff, 0xff);      // 内部色

    /**
     * Current edit mode. It chooses which kind of item is selected and hit-tested, and whether
     * touches edit items at all.
     */
    private int mEditMode = EDTMD_UNKNOW;

    /**
     * The composited edit bitmap, sized to the face rectangle. DrawStampCanvas draws into it and
     * it serves as the base view's drawable.
     */
    private Bitmap mEditBmp = null;
    private DrawStampCanvas mStampDrawer = null;    // 編集画像
    private SelectedRectView mSel = null;           // 選択項目視覚化(枠・ハンドル)

    private HandDrawView mHDraw = null;             // 手書きモード

    /**
     * Created on the first add or undo that leaves items, and set back to null when the last item
     * is deleted or undone.
     */
    private TouchItem mTouchItem = null;
    
    //　追加操作用
    private ItemInfo[] mArrayItems = null;
    /**
     * The frame image is held apart from mArrayItems, is drawn after the items, and is not
     * selectable by touch.
     */
    private ItemInfo mFrameItem = null; 



    private boolean mbChange = false;
    /**
     * Ensures only the first format change in an EDTMD_TX_FORMATING session is logged; setEditMode
     * clears it on entering that mode.
     */
    private boolean mbFormatLog = false;
    /**
     * Marks that the selected text item has already had a touch; a later double tap then undoes
     * the newest log entry.
     */
    private boolean mbSelectedItem = false;

    protected OnMyEvent mCB = null; 

    /**
     * Integer division yields 720 and 20 bitmap units, the longest and shortest side allowed for a
     * resized item.
     */
    private static final float MAX_LENGTH = 1440/2;
    private static final float MIN_LENGTH = 40/2;

    /**
     * The face rectangle is copied and also bounds the drawable, so all item coordinates use the
     * rectangle's own width and height.
     */
    public MakeFreeEditView(Context context, Rect rct)
    {
        super(context, rct);

        mEditBmp = Bitmap.createBitmap(rct.width(),rct.height(), Bitmap.Config.RGB_565);
        mSrc = new BitmapDrawable(mEditBmp);

        mStampDrawer = new DrawStampCanvas(mEditBmp, context);

        mRectFace = new Rect(rct);
        mSrc.setBounds(mRectFace);
    }




    /**
     * Runs after the base drawing on each frame so the hand-draw layer and the selection frame
     * follow the current zoom and offsets; a null rectangle hides the selection frame.
     */
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);

        if (mHDraw != null)
        {
            // 手書きビューの表示位置を合わせる
            mHDraw.setZoomPos(getZoom(),getOffsetX(),getOffsetY());
        }

        if (mSel != null)
        {
            if (mTouchItem != null)
            {
                mSel.redrawRect(mTouchItem.getRectOnDisp(), mTouchItem.getDegree());
            }
            else
            {
                mSel.redrawRect(null, 0);
            }
        }
    }


    @Override
    protected void onMyDoubleTap(MotionEvent e) 
    {
        super.onMyDoubleTap(e);

        // Only a double tap inside the selected text item in text mode counts; the host is told
        // first, with the item and its index.
        if ((EDTMD_TEXT == mEditMode) && (mTouchItem != null) && (mCB != null))
        {
            RectF rtmp = mTouchItem.getRectOnDisp();
            if((rtmp != null) && rtmp.contains(e.getX(), e.getY())) 
            {
                mCB.DoubleTap(mTouchItem.getCurrent(), mTouchItem.getLogIndex());

                putLogD("onMyDoubleTap  sel:" + mbSelectedItem);

                // undo replaces the array slot with a snapshot copy, so the touch item is pointed
                // at whatever object now occupies index i.
                if (mbSelectedItem)
                {
                    int i = mTouchItem.getLogIndex();
                    undo(false);
                    mTouchItem.setItem(mArrayItems[i],i);
                }

                mbSelectedItem = true;
            }
        }
    }



    /**
     * Order of handling: the selected item's gesture, then selecting another item on touch-down,
     * then the base view. The base class gets every event in each case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int iact = (event.getAction()&MotionEvent.ACTION_MASK);   

        if (mCB != null)
        {
            mCB.TouchScroll();
        }

        // In handwriting and text-formatting modes items ignore touches entirely.
        if ((EDTMD_DRAW != mEditMode) && (EDTMD_TX_FORMATING != mEditMode) && (mTouchItem != null))
        {
            if (mTouchItem.isChanging(event))
            {
                if (mSel != null)
                {
                    boolean onRot = mTouchItem.IsRotateMode();
                    boolean onSiz = mTouchItem.IsSizeMode();
                    mSel.setHandleOnOff(onRot,onSiz);
                }

                // The inherited mPenddingTouch is held true while a drag is in progress and
                // cleared when it ends.
                if (MotionEvent.ACTION_UP == iact)
                {
                    putLogI("!!! ItemToup Up");

                    mbSelectedItem = true;
                    mPenddingTouch = false;

                    // ログへの追加
                    ItemInfo tmp = mTouchItem.getLogItem();
                    // Every release after a hit on a handle or the body is logged, even when the
                    // item did not move, using the snapshot taken at touch-down.
                    int i = mTouchItem.getLogIndex();
                    AddEditLogI(i,tmp);
                    
                    if (mSel != null)
                    {
                        mSel.setHandleOnOff(false,false);
                    }
                }
                else
                {
                    mPenddingTouch = true;
                }

                drawAllItems(false);
                return super.onTouchEvent(event);
            }

            // On a single-pointer down over any item, that item becomes selected and the edit mode
            // is switched to its kind; the double-tap state is reset.
            if (selectPosItem(event, true, EDTMD_UNKNOW) >= 0)
            {
                // 選択状態の解除
                putLogI("!!! selectPosItem");

                mbSelectedItem = false;
                invalidate();
                return super.onTouchEvent(event);
            }
        }

        if (mSel != null)
        {
            mSel.setHandleOnOff(false,false);
        }

        mPenddingTouch = false;
        return super.onTouchEvent(event);
    }



    /**
     * Rebuilds the whole edit bitmap from the items, or clears it when there are none, then draws
     * the frame after them. bGray adds the translucent gray wash used in handwriting mode.
     */
    public void drawAllItems(boolean bGray)
    {
        if (mArrayItems != null)
        {
            mStampDrawer.redrawItems(mArrayItems);
        }
        else
        {
            mStampDrawer.clear();
        }
        mStampDrawer.drawItem(mFrameItem);

        // 背景画像合成 手書き描画動作のときのみ
        if (bGray)
        {
            mStampDrawer.drawTransGray();
        }

        invalidate();
    }


    public ItemInfo getTouchItem()
    {
        return (mTouchItem == null) ? null : mTouchItem.getCurrent();
    }

    public int getTouchItemIndex()
    {
        return (mTouchItem == null) ? LOG_UNKNOWN : mTouchItem.getLogIndex();
    }



    /**
     * Called before or at the time of a change with the pre-change state; the snapshot is copied,
     * so later edits to itm do not alter the log.
     */
    public void AddEditLogI(int i, ItemInfo itm)
    {
        if (mEdtLg != null)
        {
            EditLog ndt = new EditLog(i, itm);

            if (mEdtLg.add(ndt))
            {
                // Keeps at most five entries by dropping the oldest, which also bounds how far
                // undo can go back.
                if (mEdtLg.size()>5)
                {
                    mEdtLg.remove(0);
                }

                putLogD("AddEditLogI");

                mbChange = true;
            }

            // The host is notified on every call, not only when something was stored.
            if (mCB != null)
            {
                mCB.ModifyItem(EDTMD_UNKNOW);
            }
        }
    }

    /**
     * Records a handwriting stroke for undo. Unlike AddEditLogI it does not notify the host.
     */
    public void AddEditLogHnd(int i, int pth)
    {
        if (mEdtLg != null)
        {
            EditLog ndt = new EditLog(i, pth);

            if (mEdtLg.add(ndt))
            {
                if (mEdtLg.size()>5)
                {
                    mEdtLg.remove(0);
                }

                mbChange = true;
            }
        }
    }


    public boolean IsChanged()
    {
        return mbChange;
    }

    public void setOnMyEvent(OnMyEvent cb)
    {
        mCB = cb;
    }


    public void setPenWidth(float w)
    {
        if (mHDraw != null)
        {
            mHDraw.setPenWidth(w);
        }
    }

    /**
     * Returns true as soon as any item holds a bitmap (bmp true) or a text (bmp false); an empty
     * or null item array gives false.
     */
    public boolean findItemType(boolean bmp) 
    {
        boolean res = false;

        if (mArrayItems != null)
        {
            for (int i=0;i<mArrayItems.length;i++)
            {
                if (bmp)
                {
                    res = mArrayItems[i].getBitmap() != null;
                }
                else
                {
                    res = mArrayItems[i].getText() != null;
                }
                if (res)
                {
                    break;
                }
            }
        }

        return res;
    }

    public ItemInfo[] getItems()
    {
        return mArrayItems;
    }

    public ItemInfo getFrameItem()
    {
        return mFrameItem;
    }

    /**
     * Draws the handwriting layer over the edit bitmap at its origin, changing mEditBmp in place;
     * each call draws the layer again.
     */
    public Bitmap getJoinedImage()
    {
        if (mHDraw == null)
        {
            return mEditBmp;
        }
        
        Bitmap bmd = mHDraw.getImage();
        if (bmd != null)
        {
            mStampDrawer.drawBitmap(bmd, 0, 0, null);
        }
        
        return mEditBmp;
    }
    
    public Bitmap getHandImage()
    {
        return (mHDraw == null) ? null : mHDraw.getImage();
    }
    
    /**
     * The ItemInfo spans the handwriting bitmap at its own size from the origin.
     */
    public ItemInfo getHandItem()
    {
        return (mHDraw == null)? null : new ItemInfo(mHDraw.getImage());
    }


    public void setSelectView(SelectedRectView view)
    {
        mSel = view;
    }

    public void setHandDrawView(HandDrawView view, Bitmap bmh)
    {
        mHDraw = view;
        if (mHDraw != null) 
        {
            // Below API 13 the handwriting layer uses ARGB_4444, otherwise ARGB_8888. The initial
            // pen, 1 at width 16, matches selectBlackPen.
            Bitmap.Config iBit = (Build.VERSION.SDK_INT < 13) ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888;
            mHDraw.initDrawBitmap(mRectFace, iBit, bmh);
            mHDraw.setColor2(COLOR2);
            mHDraw.setColor1(COLOR1);
            mHDraw.setCurrentPen(1, 16);
        }
    }





    public void addXMLItem(StampFileManager.XmlItem itm, String sfnt) 
    {
        if (itm.mItemType == 0)
        {
            // Adding without logging also restores the stored spacing level; the default centred
            // rectangle is then overwritten with the saved bounds and rotation.
            addText(itm.mTxt, false);
            // テキストの位置のみ設定して再計算
            mArrayItems[mArrayItems.length-1].left = itm.left;
            mArrayItems[mArrayItems.length-1].top = itm.top;
            mArrayItems[mArrayItems.length-1].right = itm.right;
            mArrayItems[mArrayItems.length-1].bottom = itm.bottom;
            mArrayItems[mArrayItems.length-1].setDegree(itm.mDegree);
            // The text layout has to be recomputed for the restored bounds, which the picture
            // branch below does not need.
            mArrayItems[mArrayItems.length-1].updateContent();
        }
        else if (1 == itm.mItemType)
        {
            // Media size index 0 only supplies a temporary layout, since the saved bounds replace
            // it immediately.
            addPict(itm.mBmp, false, 0);
            // 画像は与えた位置と傾きで座標設定
            mArrayItems[mArrayItems.length-1].left = itm.left;
            mArrayItems[mArrayItems.length-1].top = itm.top;
            mArrayItems[mArrayItems.length-1].right = itm.right;
            mArrayItems[mArrayItems.length-1].bottom = itm.bottom;
            mArrayItems[mArrayItems.length-1].setDegree(itm.mDegree);
        }
        else if (2 == itm.mItemType)
        {
            // 単一で上書きのためaddFrameのみ
            addFrame(itm.mBmp, false);
        }
    }






    /**
     * The hand-draw view is destroyed and the edit bitmap recycled, so later drawing through this
     * view depends on the bitmap no longer being used.
     */
    public void destroy()
    {
        if (mArrayItems != null)
        {
            mArrayItems = null;
        }

        if (mHDraw != null)
        {
            mHDraw.destroy();
        }

        if (mEditBmp != null) {
            mEditBmp.recycle();
            mEditBmp = null;
        }
    }







    public int getEditMode()
    {
        return mEditMode;
    }
    
    
    /**
     * Handles the transitions into and out of handwriting mode, then re-picks the selection for
     * the new mode. Selecting the current mode again cycles to the next older item of the same
     * kind.
     */
    public void setEditMode(int edmd)
    {
        boolean bSame = (edmd == mEditMode);
        final int oldMode = mEditMode;


        putLogD("--- setEditMode:"+Integer.toHexString(edmd));

        // Leaving handwriting mode redraws the items without the gray wash and stops the hand-draw
        // view from taking touches.
        if (EDTMD_DRAW != edmd)
        {
            if (mHDraw != null)
            {
                mHDraw.enableTouch(false);
            }

            if (EDTMD_DRAW == mEditMode)
            {
                // 手書きモードから戻る時は背景を再描画
                drawAllItems(false);
            }
        }
        else if (edmd != mEditMode)
        {
            // Entering handwriting mode grays the items and enables the hand-draw view.
            // HandDrawView.update runs only when no handwriting stroke is in the undo log.
            mStampDrawer.drawTransGray();

            invalidate();

            // 背景は更新済とする
            if (mHDraw != null)
            {
                mHDraw.enableTouch(true);
                if (!existHandLog())
                {
                    mHDraw.update();
                }
            }
        }

        mEditMode = edmd;
        // Entering and leaving text formatting keep the current selection; only other mode changes
        // reselect.
        if (EDTMD_TX_FORMATING == edmd) 
        {
            mbFormatLog = false;
        }
        else if (EDTMD_TX_FORMATING == oldMode)
        {
            invalidate();
        }
        else if (mTouchItem != null)
        {
            int i;
            ItemInfo tmp = null;
            // Example: with items [text0, pict1, text2] and text2 selected, choosing text mode
            // again gives 0; choosing it once more wraps back to 2.
            i = selectNextItem(bSame);

            if (i >= 0)
            {
                tmp = mArrayItems[i];
            }
            else
            {
                i = LOG_UNKNOWN;
            }

            mTouchItem.setItem(tmp, i);
            invalidate();
        }
    }
    
    
    /**
     * Gives the default rectangle for a new text, sized from a 48-unit glyph and clamped between
     * MIN_LENGTH and the face size. Layout 1 centres along the text direction, 2 aligns to the far
     * end, and any other value aligns to the start.
     */
    private RectF calcCenterTxtRect(DataText txt)
    {
        float fsp, fh, fw;
        RectF rct = new RectF();
        int ih = mRectFace.height();
        int iw = mRectFace.width();
        int ilen = txt.getText().length();
    
        txt.setDefaltSpaceLv();
    
        rct.top = 0;
        rct.left = 0;
    
        if (txt.isVertical()) 
        {
            fw = 48.0f;
    
            // Vertical text is 48 wide and 48 per character high; for example, 20 characters on a
            // 480-high face give 960, which is clamped to 480.
            final float ftxlen = ilen * 48.0f;
            if (ftxlen > ih)
            {
                fh = ih;
            }
            else if (ftxlen < MIN_LENGTH)
            {
                fh = MIN_LENGTH;
            }
            else
            {
                fh = ftxlen;
            }
    
            // 文字列の縦サイズは 文字数*単一文字サイズ
            rct.left = (iw - fw) / 2.0f;
            if (1 == txt.getLayout()) 
            {
                rct.top = (ih - fh) / 2.0f;
            } 
            else if (2 == txt.getLayout()) 
            {
                rct.top = ih - fh;
            }
        } 
        else 
        {
            fh = 48.0f;
    
            if (ilen > 1) 
            {
                // Horizontal width adds one default space between each pair of characters; for
                // example, five characters with a space of 6 give 5*48+6*4 = 264.
                fsp = txt.getDefaltSpace() * (ilen-1);
            } 
            else
            {
                fsp = 0;
            }
    
            // 文字列の横サイズは 文字数*単一文字サイズ + スペース
            final float ftxlen = (ilen * 48.0f) + fsp;
            if (ftxlen > mRectFace.width())
            {
                fw = mRectFace.width();
            }
            else if (ftxlen < MIN_LENGTH)
            {
                fw = MIN_LENGTH;
            }
            else
            {
                fw = ftxlen;
            }
            rct.top = (ih - fh) / 2.0f;
            if (1 == txt.getLayout())
            {
                rct.left = (iw - fw) / 2.0f;
            } 
            else if (2 == txt.getLayout())
            {
                rct.left = iw - fw;
            }
        }
    
        rct.right = rct.left + fw;
        rct.bottom = rct.top + fh;
    
        return rct;
    }
    
    public void setTypefaceToTxt(DataText txt)
    {
        if (txt != null) 
        {
            txt.SetTypeface(mStampDrawer.getTypefaceByType(txt.getFontType(), false));
        }
    }
    
    
    /**
     * Applies an edited DataText to the selected text item. With fnt set, the typeface is resolved
     * and merged; otherwise only the fields that differ are copied into a duplicate of the current
     * text. The item changes and redraws only when the format differs.
     */
    public void updateText(DataText inp, boolean fnt) 
    {
        if (mTouchItem != null)
        {
            ItemInfo itm = mTouchItem.getCurrent();
            int idx = mTouchItem.getLogIndex();

            DataText org = itm.getText();
            DataText dt;
            if (fnt)
            {
                setTypefaceToTxt(inp);
                dt = new DataText(org, inp);
            } 
            else 
            {
                dt = new DataText(org);

                if (!org.getText().equals(inp.getText())) 
                {
                    dt.setText(inp.getText());
                }

                if (org.getLayout() != inp.getLayout()) 
                {
                    dt.setLayout(inp.getLayout());
                }

                if (org.isBlack() != inp.isBlack()) 
                {
                    dt.setBlackMode(inp.isBlack());
                }

                if (org.isVertical() != inp.isVertical()) 
                {
                    dt.setVerticalMode(inp.isVertical());
                }

                if (org.getTargetSpaceLv() != inp.getTargetSpaceLv()) 
                {
                    // 設定段数優先
                    dt.setTargetSpaceLv(inp.getTargetSpaceLv());
                }
            }

            if (!dt.isSameFormat(org)) 
            {
                // The snapshot keeps a reference to the old DataText, and the item later receives
                // a new object through setText instead of having the old one mutated, so the
                // logged state stays intact.
                if (!mbFormatLog) 
                {
                    // ログ格納には内容を更新していない元情報を利用すること
                    AddEditLogI(idx, itm);
                    mbFormatLog = true;
                }

                // 水平⇔垂直で位置をDrawerと合わせる
                if ((org.isVertical() != inp.isVertical()) && (mTouchItem != null))
                {
                    // 実際のビットマップサイズは変えず、位置を回転時のセンタリングを
                    // シミュレートして配置するためにビットマップサイズが正方形の想定で処理
                    RectF rct = new RectF(itm);
                    // Swaps width and height about the centre. For example, 200x48 centred at
                    // (240,240) becomes 48x200 at left 216, top 140, right 264, bottom 340.
                    itm.left = rct.centerX() - (rct.height()/2.0f);
                    itm.right = rct.centerX() + (rct.height()/2.0f);
                    itm.top = rct.centerY() - (rct.width()/2.0f);
                    itm.bottom = rct.centerY() + (rct.width()/2.0f);
                    mTouchItem.setItem(itm, idx);
                }

                // The new text is set only after the log entry and the rotation of the bounds, and
                // updateContent must follow so the layout matches the new rectangle.
                itm.setText(dt);
                itm.updateContent();
                drawAllItems(false);
            }
        }
    }
    
    /**
     * Adjusts a vertical text rectangle that is shorter than the face. The height grows toward the
     * measured full height, capped at the face height, and the width narrows to the glyph width
     * scaled to the nominal height.
     */
    private void trimVirticalTextRect(RectF rct, DataText txt)
    {
        int n;
        // Needs at least two characters, because n counts the gaps between them.
        if ((txt.isVertical()) && ((n = (txt.getText().length() -1))>=1)) 
        {
            if (!(mRectFace.height() <= rct.height()))
            {
                float sp = txt.getDefaltSpace()*n;
                float maxh = txt.getAllHeight()+sp;   // 単一文字最大値からの最大値
                
                // 文字列長が領域より長ければ（スペース長が文字サイズより大きいことを想定）
                if (maxh > mRectFace.height()) 
                {
                    // RectFの縦幅はハンディが出るのみで実際はトリミングしないのでスペースで補完しなければならない
                    maxh = mRectFace.height();
                }
                
                // 縦文字時のテキストトリミング片方の半分づつ
                final float ftxlen = txt.getText().length() * 48.0f;
                // Positive when the measured height exceeds the rectangle; layout 0 extends
                // downward, 2 upward, and any other value extends both ways by half.
                final float trimsz = maxh - rct.height();
                final float trimwid = rct.width() - (txt.getBaseWidth()*(ftxlen/txt.getBaseHeight()));
                
                // 横のトリミングを適宜.
                rct.left += trimwid/2;
                rct.right -= trimwid/2;
                
                switch (txt.getLayout()) 
                {
                    case 0:
                        rct.bottom += trimsz;
                        break;
                    case 2:
                        rct.top -= trimsz;
                        break;
                    default:
                    case 1:
                        rct.top -= (trimsz/2);
                        rct.bottom += (trimsz/2);
                        break;
                }
    
                // 再計算させる.
                txt.setPaint(null, false);
            }
        }
    }
    
    /**
     * Shrinks a horizontal text rectangle to the measured text width plus default spaces. Layout 0
     * keeps the left edge, 2 keeps the right edge, and any other value trims both sides equally.
     */
    private void trimHorizonTextRect(RectF rct, DataText txt)
    {
        if (!txt.isVertical()) 
        {
            float trimsz;
            int n = txt.getText().length()-1;
            final float sp = txt.getDefaltSpace() * n;  // * (n-1) ⇔ 設定スペース入っているのでセンタリングはノーマルで考慮
            // テクスチャから持ってくる方向で.
            trimsz = rct.width()- (txt.getAllWidth() + sp); // このテクスチャ値は描画時指定スペースを考慮したもの.
    
            // Example: a 264-wide rectangle holding 240 units of text trims 24; centred layout
            // moves the left edge in by 12 and the right edge by 12.
            if (trimsz <= 0)
            {
                return;
            }
            else
            {
                switch (txt.getLayout()) 
                {
                    case 0:
                        rct.right -= trimsz;
                        break;
                    case 2:
                        rct.left += trimsz;
                        break;
                    default:
                    case 1:
                        rct.left += trimsz/2;
                        rct.right -= trimsz/2;
                        break;
                }
            }
        }
    }
    
    /**
     * Appends a text item, draws it straight into the edit bitmap, selects it and switches to text
     * mode. With bLog an undo entry is recorded; without it the spacing level saved at entry is
     * restored.
     */
    public void addText(DataText txt, boolean bLog) 
    {
        if (txt != null) 
        {
            List<ItemInfo> lst = new ArrayList<ItemInfo>();
            int i;


            if (mArrayItems != null)
            {
                for (i=0;i<mArrayItems.length;i++)
                {
                    lst.add(mArrayItems[i]);
                }
            }

            // Saved before calcCenterTxtRect resets the spacing, so loaded texts keep their stored
            // level.
            int loadsp = txt.getTargetSpaceLv();
            RectF rct = calcCenterTxtRect(txt);

            if (txt.isVertical()) 
            {
                // 縦モードの時はここでtypefaceを設定して.StampCanvasで縦を反映させる.
                txt.SetTypeface(mStampDrawer.getTypefaceByType(txt.getFontType(), false));
                DrawStampCanvas.createTextPaint(txt, rct);

                trimVirticalTextRect(rct, txt);
            }
            
            // The text is drawn before the horizontal trim, so trimming changes only the stored
            // bounds, not the pixels just drawn.
            mStampDrawer.drawDataText(rct, txt, 0, true);
            trimHorizonTextRect(rct, txt);

            if (!bLog)
            {
                txt.setTargetSpaceLv(loadsp);
            }

            lst.add(new ItemInfo(txt, rct.left, rct.top, rct.right, rct.bottom));
            mArrayItems = lst.toArray(new ItemInfo[0]);
            i = mArrayItems.length-1;

            if (bLog)
            {
                AddEditLogI(i,null);
            }

            // The first item creates the touch item and takes the selection view's handle radius;
            // later items just retarget it.
            if (mTouchItem == null)
            {
                mTouchItem = new TouchItem(mArrayItems[i],i);
                if (mSel != null)
                {
                    mTouchItem.setRectHandle(mSel.getRadiusOfHandle());
                }
            }
            else
            {
                mTouchItem.setItem(mArrayItems[i], i);
            }

            mEditMode = EDTMD_TEXT;
            invalidate();

            lst.clear();
        }
    }

    /**
     * Replaces the single frame image, scaled down if needed and centred on the face. Logging
     * stores the previous frame, so undo can bring it back or remove the frame.
     */
    public void addFrame(Bitmap bmp, boolean bLog)
    {
        RectF rct;

        if (bmp != null)
        {
            putLogD("addFrame:" + mFrameItem);

            if (bLog)
            {
                AddEditLogI(LOG_FRAME,mFrameItem);
            }

            // 画面中央位置への描画 サイズ縮小はあくまで画面サイズ内に納める為
            rct = calcCenterImgRect(bmp.getWidth(), bmp.getHeight());
            mFrameItem = new ItemInfo(bmp, rct.left, rct.top, rct.right, rct.bottom);
            drawAllItems(false);
        }
    }

    /**
     * Appends a picture item whose initial rectangle comes from the media size table entry ityp,
     * not from the bitmap's own size, then selects it and enters picture mode.
     */
    public void addPict(Bitmap bmp, boolean bLog, int ityp)
    {
        RectF rct;
        if (bmp != null)
        {
            List<ItemInfo> lst = new ArrayList<ItemInfo>();
            int i;

            if (mArrayItems != null)
            {
                for (i=0;i<mArrayItems.length;i++)
                {
                    lst.add(mArrayItems[i]);
                }
            }

            // 相関サイズでレイアウト
            rct = calcCenterImgRect(SelectMediaSizeActivity.MEDIA_WIDTH[ityp], SelectMediaSizeActivity.MEDIA_HEIGHT[ityp]);
            lst.add(new ItemInfo(bmp, rct.left, rct.top, rct.right, rct.bottom));
            mArrayItems = lst.toArray(new ItemInfo[0]);
            i = mArrayItems.length-1;

            if (bLog)
            {
                AddEditLogI(i, null);
            }

            if (mTouchItem == null)
            {
                mTouchItem = new TouchItem(mArrayItems[i], i);
                if (mSel != null)
                {
                    mTouchItem.setRectHandle(mSel.getRadiusOfHandle());
                }
            }
            else 
            {
                mTouchItem.setItem(mArrayItems[i], i);
            }

            mEditMode = EDTMD_PICT;
            // With a frame present everything is redrawn so the frame stays above the new picture;
            // otherwise only the new item is drawn over the existing bitmap.
            if (mFrameItem != null) 
            {
                drawAllItems(false);
            } 
            else
            {
                drawItem(i);
            }

            lst.clear();

            putLogE("addPict end--"+mArrayItems.length);
        }
    }

    
    /**
     * In frame mode this removes the frame; otherwise it removes the selected item, logging it
     * with LOG_DELFLAG so undo can reinsert it at the same index, and then selects the last
     * remaining item of the current kind.
     */
    public void delItem()
    {
        // 枠の編集中はこちらの動作
        if ((mFrameItem != null) && (EDTMD_FRAM == mEditMode))
        {
            AddEditLogI(LOG_FRAME,mFrameItem);
            mFrameItem = null;

            drawAllItems(false);
        }
        // 枠編集中以外は通常の選択項目の削除
        else if ((mArrayItems != null) && (mTouchItem != null) && (mTouchItem.getRectOnDisp() != null))
        {
            List<ItemInfo> lst = new ArrayList<ItemInfo>();
            final int iNum = mArrayItems.length;
            // touchItemをスキップするようにsrcを再構成
            for (int i = 0; i < iNum; i++) 
            {
                // Matching is by identity with the touch item, so only the selected object is
                // dropped and logged.
                if (mTouchItem.isNot(mArrayItems[i])) 
                {
                    // touchItemは含まない
                    lst.add(mArrayItems[i]);
                }
                else
                {
                    // ログへの追加
                    AddEditLogI(i | LOG_DELFLAG,mArrayItems[i]);
                }
            }

            mArrayItems = lst.toArray(new ItemInfo[0]);

            // When the last item is deleted, the touch item is discarded and recreated by the next
            // add or undo.
            if (lst.size() < 1) 
            {
                drawAllItems(EDTMD_DRAW == mEditMode);

                mTouchItem = null;
                return;
            }

            if (mTouchItem != null)
            {
                if (mArrayItems.length > 0)
                {
                    int nxt = selectNextItem(false);
                    if (nxt < 0)
                    {
                        mTouchItem.setItem(null, LOG_UNKNOWN);
                    }
                    else
                    {
                        mTouchItem.setItem(mArrayItems[nxt], nxt);
                    }
                }
                else
                {
                    mTouchItem.setItem(null, LOG_UNKNOWN);
                }
            }

            
            drawAllItems((EDTMD_DRAW == mEditMode));
            lst.clear();
        }
    }
    
    
    /**
     * With bnum it only returns the number of undo entries. Otherwise it reverts the newest entry,
     * reselects, redraws, removes the entry and returns how many remain; an empty log returns 0.
     */
    public int undo(boolean bnum)
    {
        int ires = 0;
        int idx;
        boolean bdel;
    
        ires = mEdtLg.size();
        if (ires > 0)
        {
            if (bnum) 
            {
                return ires;
            }
            else 
            {
                ires -= 1;
                EditLog lg = mEdtLg.get(ires);
                
                // 対象位置の項目を戻す
                idx = lg.getIndex();
                if (LOG_HAND == idx) 
                {
                    if (mHDraw != null)
                    {
                        mHDraw.undo(lg.getPathIndex(), true);
                    }
                }
                else if (LOG_FRAME == idx)
                {
                    mFrameItem = lg.getItem();
                }
                else 
                {
                    // The delete flag is split off, leaving the slot index the entry refers to.
                    bdel = ((idx & LOG_DELFLAG) != 0);    // 削除項目
                    idx &= LOG_ITEM_MSK;
                    if (idx >= 0) 
                    {
                        ItemInfo ud = lg.getItem();
                        List<ItemInfo> lst = new ArrayList<ItemInfo>();
                        final int iNum = mArrayItems.length;
                        for (int k = 0; k < iNum; k++) 
                        {
                            // Example: after deleting slot 1 from [A,B,C], the array is [A,C]. At
                            // k=1 the snapshot B is inserted, and k-- makes the loop visit slot 1
                            // again to keep C, giving [A,B,C]. For a change entry the snapshot
                            // simply replaces the slot; for an add entry (null snapshot) the slot
                            // is skipped, which removes the item.
                            if (k == idx)
                            {
                                if (ud != null)
                                {
                                    ud.updateContent();
                                    lst.add(ud);
                                    idx = LOG_UNKNOWN;
                                    if (bdel)
                                    {
                                        k--;
                                    }
                                }
                            } 
                            else 
                            {
                                lst.add(mArrayItems[k]);
                            }
                        }
                        // A deleted item that was last has an index equal to the shortened length,
                        // which the loop never reaches, so it is appended here.
                        if (idx == iNum)
                        {
                            lst.add(ud);
                        }
                        mArrayItems = lst.toArray(new ItemInfo[0]);
                    }
                }
    
                // The touch item is recreated on slot 0 when needed and then moved to the last
                // item of the current kind, except during text formatting, where the selection is
                // left alone.
                if (mArrayItems != null)
                {
                    if (mArrayItems.length > 0)
                    {
                        if (mTouchItem == null)
                        {
                            mTouchItem = new TouchItem(mArrayItems[0],0);

                            if (mSel != null)
                            {
                                mTouchItem.setRectHandle(mSel.getRadiusOfHandle());
                            }
                        }
                    }
                    else
                    {
                        mTouchItem = null;
                    }

                    if ((mTouchItem != null) && (EDTMD_TX_FORMATING != mEditMode))
                    {
                        int ix = selectNextItem(false);
                        if (ix < 0)
                        {
                            mTouchItem.setItem(null, LOG_UNKNOWN);
                        }
                        else
                        {
                            mTouchItem.setItem(mArrayItems[ix], ix);
                        }
                    }
                }
                else {
                    mTouchItem = null;
                }
    
                drawAllItems((EDTMD_DRAW == mEditMode));
                // The entry is removed only after the restore and redraw have been done.
                mEdtLg.remove(ires);
            }
        }
        return ires;
    }
    
    /**
     * Pen codes as used here: 1 black pen, 2 white pen, 0 eraser, all at width 16.
     */
    public void selectBlackPen()
    {
        if (mHDraw != null)
        {
            mHDraw.setCurrentPen(1, 16);
        }
    }
    
    public void selectWhitePen()
    {
        if (mHDraw != null) 
        {
            mHDraw.setCurrentPen(2, 16);
        }
    }
    
    public void selectEraser()
    {
        if (mHDraw != null) 
        {
            mHDraw.setCurrentPen(0, 16);
        }
    }

    public void eraseAllHandDraw()
    {
        if (mHDraw != null)
        {
            mHDraw.eraseAll();
        }
    }
    



    // 内部ユーティリティ
    private PointF calcPointFromCenter(
            RectF crct,
            float ix, float iy) 
    {
        PointF pt = new PointF();

        // Gives the offset from the rectangle's centre with y pointing up; for example, a centre
        // of (100,100) and a touch at (130,60) give (30,40).
        pt.x = ix - crct.centerX();
        pt.y = crct.centerY() - iy;

        return pt;
    }


    private PointF calcRotatePosFromCenter(
            RectF crct,
            float ix, float iy,
            float rotd) 
    {
        // Rotates a screen point into an item's unrotated frame and divides by zoom, returning
        // centre-relative bitmap units with y down. Example: for an item rotated 90 degrees at
        // zoom 1, a point 50 px straight below the centre maps to (50,0), the item's own right
        // side.
        PointF pt = calcPointFromCenter(crct,ix,iy);
        float deg = (float) (Math.atan2(pt.x, pt.y) * 180.0f / Math.PI - 90.0f);
        float fln = (float) (Math.sqrt(Math.pow(pt.x,2)+Math.pow(pt.y,2)));
        deg -= rotd;    // トレース対象の回転を差し引く
        float zm = getZoom();

        PointF ret = new PointF();
        ret.x = (float) Math.cos(Math.PI * deg / 180.0) * fln / zm;
        ret.y = (float) Math.sin(Math.PI * deg / 180.0) * fln / zm;

        return ret;
    }

    /**
     * True when any handwriting entry is still in the undo log; setEditMode uses it to decide
     * whether to call HandDrawView.update.
     */
    private boolean existHandLog() {

        for (int ix = mEdtLg.size()-1; ix >= 0; ix--)
        {
            if (LOG_HAND == mEdtLg.get(ix).getIndex())
            {
                return true;
            }
        }

        return false;
    }
    
    
    /**
     * Scales the size down only, never up, so that it fits the face, then centres it. Example: on
     * a 480x320 face, a 960x480 image gets scale 0.5 and becomes 480x240 at top 40.
     */
    private RectF calcCenterImgRect(int iw, int ih) 
    {
        final float fh = mRectFace.height();
        final float fw = mRectFace.width();
        float fsc = 1.0f;
        RectF rct = new RectF();
    
        // Portrait sizes are checked against height first and landscape sizes against width first;
        // the second check uses the scale already reduced by the first.
        if (ih > iw)
        {
            if (fh < (float) (ih) * fsc) 
            {
                fsc = (fh / (float) (ih));
            }
            if (fw < (float) (iw) * fsc) 
            {
                fsc = (fw / (float) (iw));
            }
        } 
        else 
        {
            if (fw < (float) (iw) * fsc) 
            {
                fsc = (fw / (float) (iw));
            }
            if (fh < (float) (ih) * fsc) 
            {
                fsc = (fh / (float) (ih));
            }
        }
    
        rct.left = (fw - (iw * fsc)) / 2.0f;
        rct.right = rct.left + (iw * fsc);
        rct.top = (fh - (ih * fsc)) / 2.0f;
        rct.bottom = rct.top + (ih * fsc);
    
        return rct;
    }
    
    private int selectPosItem(
            MotionEvent event,
            boolean change,
            int selmd) 
    {
        // Hit-tests a single-pointer touch-down against the items from the end of the array
        // backward, so later items are tried first. It returns the hit index or LOG_UNKNOWN, and
        // with change set it also retargets the touch item.
        int i = LOG_UNKNOWN;
        final int iact = (event.getAction()&MotionEvent.ACTION_MASK);   

        if ((iact == MotionEvent.ACTION_DOWN) && (mArrayItems != null)&&(1 == event.getPointerCount())) 
        {
            final float ix = event.getX();
            final float iy = event.getY();

            switch(selmd)
            {
            case EDTMD_PICT:
                // Picture and text modes test only items of their own kind.
                for (i = mArrayItems.length-1; i >= 0; i--) 
                {
                    if (mArrayItems[i].getBitmap() != null)
                    {
                        // 矩形の中心からの座標系に座標移動＆拡縮補正して判定
                        final PointF pt = calcRotatePosFromCenter(
                                mArrayItems[i].getRectOnDisp(),
                                ix, iy,
                                mArrayItems[i].getDegree());
                        // Converts the centre-relative point back to absolute bitmap coordinates,
                        // so rotated items are tested against their unrotated rectangle.
                        pt.x += mArrayItems[i].centerX();
                        pt.y += mArrayItems[i].centerY();
                        if (mArrayItems[i].contains(pt.x, pt.y)) 
                        {
                            if (change) 
                            {
                                mTouchItem.setItem(mArrayItems[i], i);
                            }
                            return i;
                        }
                    }
                }
                break;
            case EDTMD_TEXT:
                for (i = mArrayItems.length-1; i >= 0; i--) 
                {
                    if (mArrayItems[i].getText() != null)
                    {
                        final PointF pt = calcRotatePosFromCenter(mArrayItems[i].getRectOnDisp(),ix, iy,mArrayItems[i].getDegree());
                        pt.x += mArrayItems[i].centerX();
                        pt.y += mArrayItems[i].centerY();
                        if (mArrayItems[i].contains(pt.x, pt.y)) 
                        {
                            if (change) 
                            {
                                mTouchItem.setItem(mArrayItems[i], i);
                            }
                            return i;
                        }
                    }
                }
                break;
            default:
                for (i = mArrayItems.length-1; i >= 0; i--) 
                {
                    final PointF pt = calcRotatePosFromCenter(
                            mArrayItems[i].getRectOnDisp(),
                            ix, iy,
                            mArrayItems[i].getDegree());
                    pt.x += mArrayItems[i].centerX();
                    pt.y += mArrayItems[i].centerY();
                    if (mArrayItems[i].contains(pt.x, pt.y)) {
                        if (change) 
                        {
                            putLogD("selectPos-> selTouchItem i:" + i);
                            mTouchItem.setItem(mArrayItems[i], i);
                            if (mCB != null) 
                            {
                                // When the hit item's kind differs from the current mode, the mode
                                // switches and the host is told which one.
                                if ((mArrayItems[i].getBitmap() != null)
                                        && (EDTMD_PICT != mEditMode)) 
                                {
                                    mCB.ModifyItem(EDTMD_PICT);
                                    mEditMode = EDTMD_PICT;
                                } 
                                else if ((mArrayItems[i].getText() != null)
                                        && (EDTMD_TEXT != mEditMode)) 
                                {
                                    mCB.ModifyItem(EDTMD_TEXT);
                                    mEditMode = EDTMD_TEXT;
                                }
                            }
                        }
                        return i;
                    }
                }
                break;
            }
            i = LOG_UNKNOWN;
        }
        return i;
    }
    
    
    /**
     * Returns the index of the item to select for the current mode, or a negative value when none
     * fits. In handwriting or frame mode, or without a touch item, it returns LOG_UNKNOWN.
     */
    private int selectNextItem(boolean bSameMode) 
    {
        int i = LOG_UNKNOWN;
    
        if ((mTouchItem != null) && (EDTMD_DRAW != mEditMode) && (EDTMD_FRAM != mEditMode))
        {
            // Repeating the same mode steps to the next older item of the same kind. If the
            // current item is not in the array, nothing is selected.
            if (bSameMode) 
            {
                // touchItemの位置を検索し、その次から同じ種類の項目を探す
                for (i = mArrayItems.length - 1; (i >= 0) && mTouchItem.isNot(mArrayItems[i]); i--) 
                {
                }
                if (i < 0)
                {
                    return LOG_UNKNOWN;
                }

                // When no older match exists, the search below restarts from the end, which makes
                // repeated calls cycle through the items.
                i--;
                
                if (EDTMD_PICT == mEditMode)
                {
                    for (; i >= 0; i--) 
                    {
                        if (mArrayItems[i].getBitmap() != null)
                        {
                            return i;
                        }
                    }
                } 
                else 
                {
                    for (; i >= 0; i--) 
                    {
                        if (mArrayItems[i].getText() != null)
                        {
                            return i;
                        }
                    }
                }
            }

            // 見つからなければ、最後から検索
            i = mArrayItems.length-1;
            // Picture mode looks for the last bitmap item; every other mode looks for the last
            // text item. Without a match the loop leaves -1.
            if (EDTMD_PICT != mEditMode)
            {
                for (; i >= 0; i--) 
                {
                    if (mArrayItems[i].getText() != null)
                    {
                        break;
                    }
                }
            } 
            else 
            {
                for (; i >= 0; i--) 
                {
                    if (mArrayItems[i].getBitmap() != null)
                    {
                        break;
                    }
                }
            }
        }
    
        return i;
    }

    
    /**
     * Draws one item over the current bitmap; an index out of range is replaced by the last item.
     */
    private void drawItem(int i) 
    {
        if (mArrayItems != null)
        {
            int imax = mArrayItems.length-1;
            if (imax >= 0) 
            {
                if ((i < 0) || (imax < i)) 
                {
                    i = imax;
                }

                mStampDrawer.drawItem(mArrayItems[i]);
                invalidate();
            }
        }
    }
    
    
    private void putLogD(String smsg)
    {
        // D is false, so none of these helpers writes to the log.
        if (D) android.util.Log.i(sTag,smsg);
    }

    private void putLogI(String smsg)
    {
        if (D) android.util.Log.i(sTag,smsg);
    }

    private void putLogE(String smsg)
    {
        if (D) android.util.Log.e(sTag,smsg);
    }
}
