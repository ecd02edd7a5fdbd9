/*
 * Builds and runs the effect settings panels of a photo editor. The constructor reads the effect
 * type from a shared PhotoEditData and uses that number to find the matching Chosei, Hanko and
 * Fuchi layouts in the Activity, together with their balloons, icons and seek bars; a hand-drawing
 * layout is always built. Controls write thresholds, strengths, edge width and a packed effect
 * flag back into that data and report each change through OnCallBack. The tab listener returned by
 * getOnEventCallBack swaps the visible layouts and enters or leaves hand drawing. The
 * constructor's init steps read each other's fields, and destroy recycles the bitmaps.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Holds the state shared by every panel: the current tab, the active tool and its widths, the
 * views found in the layouts, the decoded bitmaps, and the seek bars with their offsets.
 */
public class EffectMenuPanel2 {
//---------------------------------------------------------------draw pen    
    private int             mCurrPen    = 0;                                // ペンの種類 黒ペン（0）　白ペン（1）  消しゴム（2）
    /**
     * Per tool, an index into mPenWidth. The default of 1 gives every tool 16.0f until a width
     * button is pressed, which matches the middle width images being shown selected at start.
     */
    private byte[]          mPenMode    = { 1, 1, 1 };                      // ペンの幅 small(0) , middle(1) , large(2)
    /**
     * Stroke widths passed to the drawing callbacks, always chosen through mPenMode.
     */
    private final float[]   mPenWidth   = { 8.0f, 16.0f, 24.0f };
//-----------------------------------------------------
    private int                 mCurrLayout     = 0;                        // 現在操作中のレイアウトID
    private RelativeLayout[]    mUILayouts      = new RelativeLayout[5];    // ユーザーインターフェース用のレイアウト
    /**
     * Shared model: every control reads its starting value from it and writes back into it. When
     * it is null, the Chosei, Hanko, Fuchi and seek bar setup steps do nothing, but initTegaki
     * still runs.
     */
    private PhotoEditData       mPhotoDat       = null;                     // フォトメニューのユーザーデータ
// 調整 balloons 
    private RelativeLayout[]    mChoseiBalloon  = new RelativeLayout[3];    // 調整のバルーン
    private RelativeLayout[]    mHankoBalloon   = new RelativeLayout[2];    // 版画風のバルーン
    /**
     * For types below 208, slot 0 is the whole first Fuchi layout itself and slot 1 stays null.
     * From 208, both slots are separate balloons inside the second Fuchi layout.
     */
    private RelativeLayout[]    mFuchiBalloon   = new RelativeLayout[2];    // 縁取りのバルーン
    private RelativeLayout[]    mTegakiBalloon  = new RelativeLayout[3];    // 手描きモードのバルーン

    /**
     * Indexes 0 and 2 are the plain off and on images; 1 and 3 are their highlighted variants,
     * which go to the selected button.
     */
    private Bitmap[]            mHantenImg      = new Bitmap[4];            // 反転ボタンの画像
    /**
     * Pattern button images in pairs. Pattern p uses index 2p for its plain image and 2p+1 for its
     * selected image, with p from 0 to 4 following the views image_bal_pt_black, _sima, _maru,
     * _star and _50p.
     */
    private Bitmap[]            mPatternImg     = new Bitmap[10];           // パターンボタンの画像

    /**
     * Tool images in the same pairing: 2i is plain and 2i+1 is selected for tool i.
     */
    private Bitmap[]            mTegakiImg      = new Bitmap[6];            // 手書きペン
    /**
     * 255 by INDICATER_H bitmap shown beside the black and grey level seek bars. It is created
     * only for types 48, 144 and 224 and is repainted by drawGrayLevel.
     */
    private Bitmap              mIndicator_gray = null;                     // グレーインジケータ　用
    /**
     * Index 0 is normal, 1 pressed and 2 disabled, as used by onoffButtonImg and enableUndo; the
     * trash images follow the same order.
     */
    private Bitmap[]            mUndoIcon       = new Bitmap[3];            // アンドゥ
    private Bitmap[]            mTrashIcon      = new Bitmap[3];            // ゴミ箱

    /**
     * Up to three seek bars whose progress plus mThreshOffsets gives the stored threshold values.
     * Slots not built for the type stay null and are skipped by enableInput and
     * inputSeekBarValues.
     */
    private SeekBar             msbThreshold[]  = new SeekBar[3];           // 調整値のシークバー
    private SeekBar             msbHankoVal[]   = new SeekBar[2];           // 版画風の効果のシークバー
    private SeekBar             msbFuchWidth    = null;                     // 縁取りの線幅用シークバー

    /**
     * Added to the progress to get the stored value, because a seek bar always starts at 0. For
     * example, offset 192 with progress 28 stores 220.
     */
    private int[]               mThreshOffsets  = new int[3];               // 調整値シークバーの値のオフセット
    /**
     * Same role for msbFuchWidth: 20 for types from 208, otherwise 0.
     */
    private int                 mFuchOffset     = 0;                        // 縁取りシークバーのオフセット

    /**
     * Width button images: index 0 plain, 1 selected. All three share them: the black pen, the
     * white pen and the eraser balloons.
     */
    private Bitmap[]            mBmpSmall       = new Bitmap[2];            // ペンの幅 小
    private Bitmap[]            mBmpMidle       = new Bitmap[2];            // ペンの幅 中
    private Bitmap[]            mBmpLarge       = new Bitmap[2];            // ペンの幅 大

    /**
     * Height in pixels of mIndicator_gray and of each band that drawGrayLevel paints.
     */
    private final int INDICATER_H       = 16;                                   // 調整のグレースケールインジ　高さ

//---------------------------------------------------------
    public interface OnCallBack {
        /**
         * fet tells whether the panel changed PhotoEditData. Seek bar releases pass the result of
         * inputSeekBarValues, the reverse and pattern buttons pass whether the flag changed, and
         * the change to tab 4 always passes true.
         */
        void onChangeStatus( int imod , boolean fet );
        /**
         * Called with a width from mPenWidth whenever the black pen becomes active or its width is
         * chosen. onWhitePen and onEraser follow the same rule.
         */
        void onBlackPen( float width );
        void onWhitePen( float width );
        void onEraser( float width );
        /**
         * Fired only on a completed press of the undo button, that is when onoffButtonImg returns
         * 1; onToTrash works the same way for the trash button.
         */
        void onUndoTegaki();
        void onToTrash();
        /**
         * Fired when a tab other than 3 is chosen while layout 3 is the current one.
         */
        void onExitHandDraw();
    }

//-cb touch-------------------------------------------------------------------    
    private final MenuPanel1.OnEventCallBack mMP1Event = new MenuPanel1.OnEventCallBack() {
        // Tab change handler given to MenuPanel1; imod is the new tab index. It first sets every
        // Chosei, Hanko and Fuchi icon to its off image, then does one of four things: marks the
        // effect (tab 4), activates a pen (tab 3), toggles the first-style Fuchi layout (tab 2),
        // or swaps the visible layouts.
        @Override
        public void OnChangedTo( int imod ) {
            setAllOffIcon();
            if( 4 == imod) {
                    // Sets bit 0x10000 above the effect type and keeps its lower bits, so 48
                    // becomes 0x10030. The visible layout and mCurrLayout are left unchanged on
                    // this path.
                    int ityp = mPhotoDat.getEffectType() | 0x10000;
                    mPhotoDat.setEffectType( ityp );
                if( mCB != null) mCB.onChangeStatus( imod , true );
                hideBalloon();
            }
            else{    
                // Entering hand drawing tells the listener the active tool and its remembered
                // width. For example, mCurrPen 2 with mPenMode[2] = 0 calls onEraser(8.0f). The
                // swap further down then shows layout 3.
                if (3 == imod) {
                    if (mCB != null) {
                        switch( mCurrPen ) {
                        case 1: // 白ペン
                            mCB.onWhitePen( mPenWidth[ mPenMode[mCurrPen] ] );
                            break;
                        case 2: // 消しゴム
                            mCB.onEraser( mPenWidth[ mPenMode[mCurrPen] ] );
                            break;
                        default: // 黒ペン
                            mCB.onBlackPen( mPenWidth[ mPenMode[mCurrPen] ] );
                            break;
                        }
                    }
                }
                else if( 3 == mCurrLayout ) {
                    if( mCB != null ) mCB.onExitHandDraw();
                }
                
                // For types below 208 the Fuchi balloon is layout 2 itself (see initFuchi), so tab
                // 2 toggles that layout instead of doing a plain swap, and pressing tab 2 again
                // hides it.
                if( mPhotoDat != null && 2 == imod && 208 > mPhotoDat.getEffectType() ) {
                    if( mFuchiBalloon[0] != null ) {
                        if( mFuchiBalloon[0].getVisibility() == View.VISIBLE ) {
                            mFuchiBalloon[0].setVisibility( View.INVISIBLE );
                        }
                        else{
                        	hideBalloon();
                            mFuchiBalloon[0].setVisibility( View.VISIBLE );
                        }
                        // The previous layout is hidden only when it is not layout 2; otherwise
                        // the toggle just done would be undone.
                        if( 2 != mCurrLayout )
                            mUILayouts[ mCurrLayout ].setVisibility( View.INVISIBLE );
                    }
                    // mCurrLayout becomes 2 even when the toggle hid the layout.
                    mCurrLayout = imod;
                }
                else{
                	hideBalloon();
                    // Plain swap: hide all balloons, hide the old layout, show the new one. Null
                    // slots, such as the Hanko layout for types outside 112..144, are skipped, so
                    // that tab shows nothing.
                    if( mUILayouts[ mCurrLayout ] != null ) mUILayouts[ mCurrLayout ].setVisibility( View.INVISIBLE );
                    if( mUILayouts[imod] != null )          mUILayouts[imod].setVisibility( View.VISIBLE );
                    mCurrLayout = imod;
                }
            }
        }
    };

    /**
     * Order matters. initThresholdSeekBar needs the balloons from initChosei, initHankofu and
     * initFuchi and the grey indicator from initChosei. initEffectFlagImage also needs the
     * balloons. setAllOffIcon runs last so the icons created above start in their off state.
     */
    public EffectMenuPanel2( Activity act , PhotoEditData dat ) {
        mPhotoDat = dat;
        initChosei( act );
        initHankofu( act );
        initFuchi( act );
        initTegaki( act );
        initThresholdSeekBar();
        initEffectFlagImage( act );
        setAllOffIcon();
    }

    public MenuPanel1.OnEventCallBack getOnEventCallBack() {
        return mMP1Event;
    }

    public PhotoEditData getPhotoData(){
        return mPhotoDat;
    }
    /**
     * Replaces only the effect type in the shared data; the layouts, icons and seek bars built in
     * the constructor are not rebuilt.
     */
    public void updateEffectType( int itype ) {
        if( mPhotoDat != null ) mPhotoDat.setEffectType( itype );
    }

    /**
     * Recycles every decoded or created bitmap. Views that still display one of them must not be
     * drawn afterwards, because drawing a recycled Bitmap fails.
     */
    public void destroy() {
        putLogE( "****** destroy" );
        if( mBmpSmall[0] != null ) mBmpSmall[0].recycle();
        if( mBmpSmall[1] != null ) mBmpSmall[1].recycle();
        if( mBmpMidle[0] != null ) mBmpMidle[0].recycle();
        if( mBmpMidle[1] != null ) mBmpMidle[1].recycle();
        if( mBmpLarge[0] != null ) mBmpLarge[0].recycle();
        if( mBmpLarge[1] != null ) mBmpLarge[1].recycle();
        
        if( mIndicator_gray != null ) {
            mIndicator_gray.recycle();
            mIndicator_gray = null;
        }
        for( int ix=0;ix<mTrashIcon.length;ix++ ) {
            if( mTrashIcon[ix] != null ) {
                mTrashIcon[ix].recycle();
                mTrashIcon[ix] = null;
            }
        }
        for( int ix=0;ix<mUndoIcon.length;ix++ ) {
            if( mUndoIcon[ix] != null ) {
                mUndoIcon[ix].recycle();
                mUndoIcon[ix] = null;
            }
        }
        for( int ix=0;ix<mTegakiImg.length;ix++ ) {
            if( mTegakiImg[ix] != null ) {
                mTegakiImg[ix].recycle();
                mTegakiImg[ix] = null;
            }
        }
        for( int ix=0;ix<mPatternImg.length;ix++ ) {
            if( mPatternImg[ix] != null ) {
                mPatternImg[ix].recycle();
                mPatternImg[ix] = null;
            }
        }
        for( int ix=0;ix<mHantenImg.length;ix++ ) {
            if( mHantenImg[ix] != null ) {
                mHantenImg[ix].recycle();
                mHantenImg[ix] = null;
            }
        }
        // These icon arrays are final, so only their contents are recycled and cleared; each OFF
        // and ON pair shares an index.
        for( int ix=0;ix<mChoseiIconON.length;ix++ ) {
            if( mChoseiIconOFF[ix] != null ) {
                mChoseiIconOFF[ix].recycle();
                mChoseiIconOFF[ix] = null;
            }
            if( mChoseiIconON[ix] != null ) {
                mChoseiIconON[ix].recycle();
                mChoseiIconON[ix] = null;
            }
        }
        for( int ix=0;ix<mHankoIconON.length;ix++ ) {
            if( mHankoIconOFF[ix] != null ) {
                mHankoIconOFF[ix].recycle();
                mHankoIconOFF[ix] = null;
            }
            if( mHankoIconON[ix] != null ) {
                mHankoIconON[ix].recycle();
                mHankoIconON[ix] = null;
            }
        }
        for( int ix=0;ix<mKzFuchiIconON.length;ix++ ) {
            if( mKzFuchiIconOFF[ix] != null ) {
                mKzFuchiIconOFF[ix].recycle();
                mKzFuchiIconOFF[ix] = null;
            }
            if( mKzFuchiIconON[ix] != null ) {
                mKzFuchiIconON[ix].recycle();
                mKzFuchiIconON[ix] = null;
            }
        }
    }

    /**
     * Enables or disables all seek bars together; null slots for controls not built for this
     * effect type are skipped.
     */
    public void enableInput( boolean fet ) {
        if( msbThreshold[0] != null ) msbThreshold[0].setEnabled( fet );
        if( msbThreshold[1] != null ) msbThreshold[1].setEnabled( fet );
        if( msbThreshold[2] != null ) msbThreshold[2].setEnabled( fet );
        if( msbHankoVal[0] != null ) msbHankoVal[0].setEnabled( fet );
        if( msbHankoVal[1] != null ) msbHankoVal[1].setEnabled( fet );
        if( msbFuchWidth != null ) msbFuchWidth.setEnabled( fet );
    }
    
    /**
     * Requires mUILayouts[3] from initTegaki. Enabled shows undo image 0 and disabled shows image
     * 2; both the container and its image view change their enabled state.
     */
    public void enableUndo( boolean fet ) {
        RelativeLayout bn = (RelativeLayout)mUILayouts[ 3 ].findViewById( R.id.rel_lay_pm2_te_undo );
        if( bn != null ) {
            bn.setEnabled( fet );
            ImageView iv = (ImageView)bn.findViewById( R.id.image_te_undo );
            if( iv != null ) {
                iv.setEnabled( fet );
                if( fet ) iv.setImageBitmap( mUndoIcon[0] );    // mUndoIcon[1]:touch Over
                else      iv.setImageBitmap( mUndoIcon[2] );
            }
        }
    }
    /**
     * Hides every balloon of every layout. The balloon toggle handlers call it before showing
     * their own balloon, so the one they open is the only one visible.
     */
    public void hideBalloon() {
        if( mChoseiBalloon[2] != null ) mChoseiBalloon[2].setVisibility( View.INVISIBLE );
        if( mChoseiBalloon[1] != null ) mChoseiBalloon[1].setVisibility( View.INVISIBLE );
        if( mChoseiBalloon[0] != null ) mChoseiBalloon[0].setVisibility( View.INVISIBLE );

        if( mHankoBalloon[0] != null  ) mHankoBalloon[0].setVisibility( View.INVISIBLE );  // 歪み
        if( mHankoBalloon[1] != null  ) mHankoBalloon[1].setVisibility( View.INVISIBLE );  // かすれ
        if( mFuchiBalloon[0] != null  ) mFuchiBalloon[0].setVisibility( View.INVISIBLE );  // 太さ
        if( mFuchiBalloon[1] != null  ) mFuchiBalloon[1].setVisibility( View.INVISIBLE );  // パターン

        if( mTegakiBalloon[0] != null ) mTegakiBalloon[0].setVisibility( View.INVISIBLE ); // 黒ペン
        if( mTegakiBalloon[1] != null ) mTegakiBalloon[1].setVisibility( View.INVISIBLE ); // 白ペン
        if( mTegakiBalloon[2] != null ) mTegakiBalloon[2].setVisibility( View.INVISIBLE ); // 消しゴム
    }

    /**
     * Puts each Chosei, Hanko and Fuchi icon on its off image. The onoff helpers skip any index
     * whose view or bitmaps were not created for this type, so all seven calls are valid for every
     * type.
     */
    public void setAllOffIcon() {
        onoffChoseiIconProc( 0, false );
        onoffChoseiIconProc( 1, false );
        onoffChoseiIconProc( 2, false );

        onoffHankoIconProc( 0, false );     // 歪み
        onoffHankoIconProc( 1, false );     // かすれ

        onoffKzFuchiIconProc( 0, false );   // 太さ
        onoffKzFuchiIconProc( 1, false );   // パターン
    }

//cb--------------------------------------------------------------
    private OnCallBack  mCB = null;

    /**
     * Only one listener is held, and a later call replaces it. null stops all notifications,
     * because every call site checks mCB first.
     */
    public void setOnPhotoMenuCallBack( OnCallBack cb ) {
        mCB = cb;
    }
    
//-seek bar-------------------------------------------------------------------
    private SeekBar createSeekBar( RelativeLayout bl , int sbId ,int imax , int idef ) {
        SeekBar sb = (SeekBar)bl.findViewById( sbId );
        sb.setMax( imax );
        sb.setProgress( idef );
        return sb;
    }

    /**
     * Paints three bands across the 255-pixel width: black from 0 to bv, grey from bv to gv, and
     * white from gv to the end. For example, bv 60 and gv 180 give 60 black, 120 grey and 75 white
     * pixels. The white band is skipped once gv reaches 255, since grey then fills the rest.
     */
    private void drawGrayLevel( float bv , float gv ) {
        if( mIndicator_gray != null ) {
            Paint pn = new Paint();
            pn.setColor( Color.BLACK );
            Canvas can = new Canvas( mIndicator_gray );
            can.drawRect( 0.0f, 0.0f , bv , (float)INDICATER_H , pn );
            pn.setColor( 0xff7f7f7f ); // Color.GRAY
            can.drawRect( bv , 0.0f , gv , (float)INDICATER_H , pn );
            if( gv < 255.0f ) {
                pn.setColor( Color.WHITE );
                can.drawRect( gv , 0.0f , 255.0f , (float)INDICATER_H , pn );
            }
        }
    }

    /**
     * Copies each built control into PhotoEditData, adding offsets where used, and returns true if
     * any stored value differed from its new value. Every setter runs even when nothing changed;
     * the bres test keeps the result true once any control differed.
     */
    private boolean inputSeekBarValues() {
        boolean bres = false;
        if( mPhotoDat != null ) {
            if( msbThreshold[0] != null ) {
                // For example, progress 28 on a bar with offset 192 stores 220 through setThVal.
                int ival = msbThreshold[0].getProgress() + mThreshOffsets[0];
                if( bres || mPhotoDat.getThVal() != ival ) bres = true;
                mPhotoDat.setThVal( ival );
            }
            if( msbThreshold[1] != null ) {
                int ival = msbThreshold[1].getProgress() + mThreshOffsets[1];
                if( bres || mPhotoDat.getThVal2() != ival ) bres = true;
                mPhotoDat.setThVal2( ival );
            }
            if( msbThreshold[2] != null ) {
                int ival = msbThreshold[2].getProgress() + mThreshOffsets[2];
                if( bres || mPhotoDat.getThVal3() != ival ) bres = true;
                mPhotoDat.setThVal3( ival );
            }
            if( msbHankoVal[0] != null ) {
                int ival = msbHankoVal[0].getProgress();
                if( bres || mPhotoDat.getHankofuVal() != ival ) bres = true;
                mPhotoDat.setHankofuVal( ival );
            }
            if( msbHankoVal[1] != null ) {
                int ival = msbHankoVal[1].getProgress();
                if( bres || mPhotoDat.getHankofuVal2() != ival ) bres = true;
                mPhotoDat.setHankofuVal2( ival );
            }
            if( msbFuchWidth != null ) {
                int ival = msbFuchWidth.getProgress() + mFuchOffset;
                if( bres || mPhotoDat.getEdgeWidth() != ival ) bres = true;
                mPhotoDat.setEdgeWidth( ival );
            }
        }
        return bres;
    }

    /**
     * Commits the values when the finger lifts. Every built control is read, not only sb, and the
     * callback receives the current layout index. Returning false leaves the seek bar's own touch
     * handling in place.
     */
    private void setSeekBarTouchUpEvent( final SeekBar sb ) {
        if( sb != null ) {
            sb.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if( MotionEvent.ACTION_UP == event.getAction() ) {
                       putLogE( "OnUp: val="+ sb.getProgress() );
                       // inputSeekBarValues runs before the callback is invoked, so the listener
                       // already sees the updated data.
                       if( mCB != null ) mCB.onChangeStatus( mCurrLayout , inputSeekBarValues() );
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Couples the black level bar (sb1) and the grey level bar (sb2) so that black never exceeds
     * grey, and repaints the indicator on every change of either bar.
     */
    private void setGraySeekBarControl( RelativeLayout rl , final SeekBar sb1 , final SeekBar sb2 ) {
        final ImageView iv = (ImageView)rl.findViewById( R.id.image_Indicator_gray );
        if( iv != null ) {
            if( mIndicator_gray != null )
                iv.setImageBitmap( mIndicator_gray );
        }
        if( sb1 != null ) {
            setSeekBarTouchUpEvent( sb1 );
            sb1.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {                        
                    int grval = sb2.getProgress();
                    // Dragging black above grey pushes grey up to match; grval is updated too so
                    // the indicator uses the pushed value. For example, black 200 with grey 150
                    // moves grey to 200 and paints no grey band.
                    if( grval < progress ) sb2.setProgress( grval = progress );
                    drawGrayLevel( progress , grval );
                    if( iv != null ) iv.invalidate();
                }
            });
        }
        if( sb2 != null ) {
            setSeekBarTouchUpEvent( sb2 );
            sb2.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                    // The mirror rule: dragging grey below black pulls black down to it.
                    int blval = sb1.getProgress();
                    if( blval > progress ) sb1.setProgress( blval = progress );
                    drawGrayLevel( blval , progress );
                    if( iv != null ) iv.invalidate();
                }
            });
        }
    }    

    /**
     * Builds the seek bars for the current effect type. Each bar stores value = progress + offset,
     * so its max is the top value minus the offset. For example, types 32 and 128 use offset 192
     * and max 62, which covers 192..254. Types not listed leave all threshold bars null.
     */
    private void initThresholdSeekBar() {
        msbHankoVal[1] = msbHankoVal[0] = null;
        msbThreshold[2] = msbThreshold[1] = msbThreshold[0] = null;
        if( mPhotoDat != null ) {
            switch( mPhotoDat.getEffectType() )
            {
            // Types 16, 112 and 208, like 96 below, use the full 0..255 range with no offset.
            case 16:
            case 112:
            case 208:
                msbThreshold[0] = createSeekBar( mChoseiBalloon[0],
                                                 R.id.seekBar_contrast, 255,
                                                 mPhotoDat.getThVal() + 0 );
                setSeekBarTouchUpEvent( msbThreshold[0] );
                mThreshOffsets[0] = 0;
                break;

            case 32:
            case 128:
                mThreshOffsets[0] = 192;
                // The starting progress is the stored value minus the offset, so a stored 230
                // starts the bar at 38.
                msbThreshold[0] = createSeekBar( mChoseiBalloon[0],
                                                 R.id.seekBar_line_chu,254 - mThreshOffsets[0],
                                                 mPhotoDat.getThVal() - mThreshOffsets[0] );
                mThreshOffsets[1] = 0;
                msbThreshold[1] = createSeekBar(  mChoseiBalloon[1],
                                                 R.id.seekBar_line_w,100 - mThreshOffsets[1],
                                                 mPhotoDat.getThVal2() - mThreshOffsets[1] );
                setSeekBarTouchUpEvent( msbThreshold[0] );
                setSeekBarTouchUpEvent( msbThreshold[1] );
                break;

            // Offset 128 with max 126 gives 128..254 for the first bar. The black and grey bars
            // share balloon 1 and the 0..255 indicator, which is painted once here from the stored
            // values before any drag.
            case 48:
            case 144:
            case 224:
                mThreshOffsets[0] = 128;
                msbThreshold[0] = createSeekBar( mChoseiBalloon[0],
                                                 R.id.seekBar_line_chu,254 - mThreshOffsets[0],
                                                 mPhotoDat.getThVal() - mThreshOffsets[0] );
                mThreshOffsets[1] = 0;
                msbThreshold[1] = createSeekBar( mChoseiBalloon[1],
                                                 R.id.seekBar_black_val,255 - mThreshOffsets[1],
                                                 mPhotoDat.getThVal2() - mThreshOffsets[1] );
                mThreshOffsets[2] = 0;
                msbThreshold[2] = createSeekBar( mChoseiBalloon[1],
                                                 R.id.seekBar_gray_val,255,
                                                 mPhotoDat.getThVal3() - mThreshOffsets[2] );

                // Depends on mIndicator_gray having been created by initChosei for these same
                // types; without it drawGrayLevel does nothing.
                drawGrayLevel( mPhotoDat.getThVal2(), mPhotoDat.getThVal3() );

                setSeekBarTouchUpEvent( msbThreshold[0] );
                setGraySeekBarControl(  mChoseiBalloon[1] ,
                                        msbThreshold[1] , msbThreshold[2] );
                break;

            // Range 64..128, from max 64 and offset 64. The offset field is assigned after the bar
            // is built because createSeekBar is given the literal 64 directly.
            case 64:
                msbThreshold[0] = createSeekBar( mChoseiBalloon[0],
                                                 R.id.seekBar_contrast, 64,
                                                 mPhotoDat.getThVal() - 64 );
                setSeekBarTouchUpEvent( msbThreshold[0] );
                mThreshOffsets[0] = 64;
                break;

            case 96:
                msbThreshold[0] = createSeekBar( mChoseiBalloon[0],
                                                 R.id.seekBar_contrast, 255,
                                                 mPhotoDat.getThVal() + 0 );
                setSeekBarTouchUpEvent( msbThreshold[0] );
                mThreshOffsets[0] = 0;
                break;

            // Same 128..254 range as the first bar of types 48, 144 and 224, but with no second
            // bar.
            case 160:
            case 176:
            case 192:
                mThreshOffsets[0] = 128;
                msbThreshold[0] = createSeekBar( mChoseiBalloon[0],
                                                 R.id.seekBar_line_chu,254 - mThreshOffsets[0],
                                                 mPhotoDat.getThVal() - mThreshOffsets[0] );
                setSeekBarTouchUpEvent( msbThreshold[0] );
                break;

            default:
                break;
            }
            // Types 112 to 144 inclusive also get two 0..100 bars, whose values are stored with no
            // offset.
            if( 112 <= mPhotoDat.getEffectType() &&
                144 >= mPhotoDat.getEffectType() ) {
                msbHankoVal[0] = createSeekBar( mHankoBalloon[0],
                                                R.id.seekBar_yugami, 100,
                                                mPhotoDat.getHankofuVal() );
                msbHankoVal[1] = createSeekBar( mHankoBalloon[1],
                                                R.id.seekBar_kasure, 100,
                                                mPhotoDat.getHankofuVal2() );
                setSeekBarTouchUpEvent( msbHankoVal[0] );
                setSeekBarTouchUpEvent( msbHankoVal[1] );
            }

            // Edge width uses 20..100 (offset 20, max 80) for types from 208 and 0..50 for lower
            // types. Without a Fuchi balloon the bar stays null, and setSeekBarTouchUpEvent
            // ignores null.
            if( mFuchiBalloon[0] == null ) {
                msbFuchWidth = null;
            }
            else if( 208 <= mPhotoDat.getEffectType() ) {
                // For example, a stored width of 45 starts the bar at 25, and moving the bar to 80
                // stores 100.
                mFuchOffset = 20;
                msbFuchWidth = createSeekBar(   mFuchiBalloon[0],
                                                R.id.seekBar_fuchi_w, 100 - mFuchOffset,
                                                mPhotoDat.getEdgeWidth() - mFuchOffset );
            }
            else{
                mFuchOffset = 0;
                msbFuchWidth = createSeekBar(   mFuchiBalloon[0],
                                                R.id.seekBar_fuchi_w, 50 - mFuchOffset,
                                                mPhotoDat.getEdgeWidth() - mFuchOffset );
            }
            setSeekBarTouchUpEvent( msbFuchWidth );
        }
    }

    /**
     * Loads the four reverse images in the index order described at mHantenImg.
     */
    private void createHantenButtonImage( Resources res ) {
        mHantenImg[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_off );
        mHantenImg[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_off_d );
        mHantenImg[2] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_on );
        mHantenImg[3] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_on_d );
    }
//---------------------------------------------------------    
    private void createPatternButtonImage( Resources res ) {
        mPatternImg[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p1black );
        mPatternImg[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p1black_d );
        mPatternImg[2] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p5sima );
        mPatternImg[3] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p5sima_d );
        mPatternImg[4] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p4maru );
        mPatternImg[5] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p4maru_d );
        mPatternImg[6] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p3hosi );
        mPatternImg[7] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p3hosi_d );
        mPatternImg[8] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p2half );
        mPatternImg[9] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab3_btn_p2half_d );
    }
//---------------------------------------------------------    
    private int inputHantenState( boolean on , int onvId , int offvId , RelativeLayout  bl ) {
        int ires = -1;
        if( bl != null ) {
            // The flag is read before any change, so the return value is the prior state.
            int val = ires = mPhotoDat.getEffectFlag();
            ImageView ivon = (ImageView)bl.findViewById( onvId );
            ImageView ivof = (ImageView)bl.findViewById( offvId );
            if( on ) {
                val |= 0x100;
                ivon.setImageBitmap( mHantenImg[3] );       // on on
                ivof.setImageBitmap( mHantenImg[0] );       // off off
            }
            else {
                val &= 0xff;
                ivon.setImageBitmap( mHantenImg[2] );       // on off
                ivof.setImageBitmap( mHantenImg[1] );       // off on
            }
            mPhotoDat.setEffectFlag( val );
        }
        return ires;                                        // 前の設定値
    }

    /**
     * Wires the two reverse buttons of balloon bl; nothing is wired when bl is null. Each click
     * rewrites the flag and reports true only when it changed, so pressing on while bit 0x100 is
     * already set reports false.
     */
    private void setHantenEvent( final int onvId , final int offvId , final RelativeLayout  bl ) {
        if( bl != null ) {
            ImageView ivon = (ImageView)bl.findViewById( onvId );
            ivon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputHantenState( true , onvId , offvId , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv == mPhotoDat.getEffectFlag() ? false : true );
                }
            });

            ImageView ivof = (ImageView)bl.findViewById( offvId );
            ivof.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputHantenState( false , onvId , offvId , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != mPhotoDat.getEffectFlag() ? true : false );
                }
            });
        }
    }
    
    /**
     * Switches the tone pattern in the low 4 bits of the effect flag to inp (0..4). If it differs
     * from the current one, the old button gets its plain image (2*old) and the new one its
     * selected image (2*new+1); from 1 to 3, image_bal_pt_sima gets index 2 and image_bal_pt_star
     * index 7. Returns the old pattern, or -1 for a null balloon; an unchanged pattern returns inp
     * and alters nothing.
     */
    private int inputTonePatternState( int inp , RelativeLayout bl ) {
        int ival = -1;
        if( bl != null ) {
            // The low nibble holds the tone pattern; the bits above it carry the edge pattern and
            // the reverse bit.
            ival = mPhotoDat.getEffectFlag() & 0x0f;
            if( ival != inp ) {
                // Stored values above 4 map to the black view and image 0.
                int ixbm = ival > 4 ? 0 : ( ival << 1 ) ;
                int vid;
                switch( ival ) {
                case 1:  vid = R.id.image_bal_pt_sima;  break;
                case 2:  vid = R.id.image_bal_pt_maru;  break;
                case 3:  vid = R.id.image_bal_pt_star;  break;
                case 4:  vid = R.id.image_bal_pt_50p;   break;
                default: vid = R.id.image_bal_pt_black;
                }
                ImageView iv = (ImageView)bl.findViewById( vid );
                iv.setImageBitmap( mPatternImg[ ixbm ] );

                ixbm = inp > 4 ? 0 : ((inp << 1) + 1);
                switch( inp ) {
                case 1:  vid = R.id.image_bal_pt_sima;  break;
                case 2:  vid = R.id.image_bal_pt_maru;  break;
                case 3:  vid = R.id.image_bal_pt_star;  break;
                case 4:  vid = R.id.image_bal_pt_50p;   break;
                default: vid = R.id.image_bal_pt_black;
                }
                iv = (ImageView)bl.findViewById( vid );
                iv.setImageBitmap( mPatternImg[ ixbm ] );

                int iret = ival;
                // Mask 0x1f0 keeps the edge pattern bits and the reverse bit 0x100 while the low
                // nibble is replaced.
                ival = mPhotoDat.getEffectFlag() & 0x1f0;
                ival |= inp & 0x0f;
                mPhotoDat.setEffectFlag( ival );
                
                ival = iret;
            }
        }
        return ival;                        // 前の設定値
    }

    /**
     * Gives each pattern button its starting image from the stored low nibble and wires it to
     * inputTonePatternState. The callback reports true only when the clicked pattern differs from
     * the previous one.
     */
    private void setTonePatternEvent( final RelativeLayout  bl ) {
        if( bl != null ) {
            int ival = mPhotoDat.getEffectFlag() & 0x0f;
            ImageView iv = (ImageView)bl.findViewById( R.id.image_bal_pt_black );
            if( iv != null ) {
                if( ival == 0 ) iv.setImageBitmap( mPatternImg[1] );    // touched black
                else            iv.setImageBitmap( mPatternImg[0] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputTonePatternState( 0 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 0 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_sima );
            if( iv != null ) {
                if( 1 == ival ) iv.setImageBitmap( mPatternImg[3] );
                else            iv.setImageBitmap( mPatternImg[2] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputTonePatternState( 1 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 1 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_maru );
            if( iv != null ) {
                if( 2 == ival ) iv.setImageBitmap( mPatternImg[5] );
                else            iv.setImageBitmap( mPatternImg[4] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputTonePatternState( 2 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 2 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_star );
            if( iv != null ) {
                if( 3 == ival ) iv.setImageBitmap( mPatternImg[7] );
                else            iv.setImageBitmap( mPatternImg[6] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputTonePatternState( 3 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 3 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_50p );
            if( iv != null ) {
                if( 4 == ival ) iv.setImageBitmap( mPatternImg[9] );
                else            iv.setImageBitmap( mPatternImg[8] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputTonePatternState( 4 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 4 ? true : false );
                }
            });
        }        
    }

    /**
     * Edge counterpart of inputTonePatternState. The pattern lives in bits 0xf0 as 0, 16, 32, 48
     * or 64, and (value >> 3) gives the start of the image pair: 48 >> 3 = 6, so the star view
     * shows index 6 plain or 7 selected. The same view ids are looked up inside the Fuchi pattern
     * balloon.
     */
    private int inputEdgePatternState( int inp , RelativeLayout  bl ) {
        int ival = -1;
        if( bl != null ) {
            ival = mPhotoDat.getEffectFlag() & 0xf0;
            if( ival != inp ) {
                int ixbm = ival > 64 ? 0 : ((ival >> 3)&0x0f) ;
                int vid;
                switch( ival ) {
                case 16:  vid = R.id.image_bal_pt_sima;  break;
                case 32:  vid = R.id.image_bal_pt_maru;  break;
                case 48:  vid = R.id.image_bal_pt_star;  break;
                case 64:  vid = R.id.image_bal_pt_50p;   break;
                default:  vid = R.id.image_bal_pt_black;
                }
                ImageView iv = (ImageView)bl.findViewById( vid );
                iv.setImageBitmap( this.mPatternImg[ ixbm ] );

                ixbm = inp > 64 ? 0 : (((inp >> 3)&0x0f) + 1);
                switch( inp ) {
                case 16:  vid = R.id.image_bal_pt_sima;  break;
                case 32:  vid = R.id.image_bal_pt_maru;  break;
                case 48:  vid = R.id.image_bal_pt_star;  break;
                case 64:  vid = R.id.image_bal_pt_50p;   break;
                default:  vid = R.id.image_bal_pt_black;
                }
                iv = (ImageView)bl.findViewById( vid );
                iv.setImageBitmap( this.mPatternImg[ ixbm ] );

                int iret = ival;
                // Mask 0x10f keeps the tone nibble and the reverse bit while bits 0xf0 are
                // replaced.
                ival = mPhotoDat.getEffectFlag() & 0x10f;
                ival |= inp & 0xf0;
                mPhotoDat.setEffectFlag( ival );
                
                ival = iret;
            }
        }
        return ival;                        // 前の設定値
    }

    /**
     * Starting images come from bits 0xf0, and each of the five buttons passes its multiple of 16
     * to inputEdgePatternState.
     */
    private void setEdgePatternEvent( final RelativeLayout  bl ) {
        if( bl != null ) {
            int ival = mPhotoDat.getEffectFlag() & 0xf0;
            ImageView iv = (ImageView)bl.findViewById( R.id.image_bal_pt_black );
            if( iv != null ) {
                if( ival == 0 ) iv.setImageBitmap( mPatternImg[1] );    // touched black
                else            iv.setImageBitmap( mPatternImg[0] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputEdgePatternState( 0 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 0 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_sima );
            if( iv != null ) {
                if( 16 == ival ) iv.setImageBitmap( mPatternImg[3] );
                else             iv.setImageBitmap( mPatternImg[2] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputEdgePatternState( 16 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 16 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_maru );
            if( iv != null ) {
                if( 32 == ival ) iv.setImageBitmap( mPatternImg[5] );
                else             iv.setImageBitmap( mPatternImg[4] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputEdgePatternState( 32 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 32 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_star );
            if( iv != null ) {
                if( 48 == ival ) iv.setImageBitmap( mPatternImg[7] );
                else             iv.setImageBitmap( mPatternImg[6] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputEdgePatternState( 48 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 48 ? true : false );
                }
            });

            iv = (ImageView)bl.findViewById( R.id.image_bal_pt_50p );
            if( iv != null ) {
                if( 64 == ival ) iv.setImageBitmap( mPatternImg[9] );
                else             iv.setImageBitmap( mPatternImg[8] );
            }
            iv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ioldv = inputEdgePatternState( 64 , bl );
                    if( -1 != ioldv && mCB != null ) mCB.onChangeStatus( mCurrLayout , ioldv != 64 ? true : false );
                }
            });
        }        
    }

    /**
     * Loads the reverse and pattern images the effect type needs, shows the stored reverse and
     * pattern choices on the buttons, and wires their clicks. The reverse buttons sit in Chosei
     * balloon 2 for three-balloon layouts and in balloon 1 for two-balloon layouts, matching what
     * initChosei built.
     */
    private void initEffectFlagImage( Activity act ) {
        mPatternImg[9] = mPatternImg[8] = mPatternImg[7] = mPatternImg[6] = mPatternImg[5] = 
        mPatternImg[4] = mPatternImg[3] = mPatternImg[2] = mPatternImg[1] = mPatternImg[0] = null;

        mHantenImg[3] = mHantenImg[2] = mHantenImg[1] = mHantenImg[0]  = null;

        if( mPhotoDat != null ) {
            int eftyp = mPhotoDat.getEffectType();
            switch( eftyp ) {
            case 32:
            case 48:
            case 128:
            case 144:
            case 224:
                { // 調整ー反転
                    createHantenButtonImage( act.getResources() );
                    inputHantenState(   (0x100 ==
                                         (mPhotoDat.getEffectFlag() & 0x100) ) , 
                                            R.id.image_ch_han_on , R.id.image_ch_han_off ,
                                            mChoseiBalloon[2] );
                    setHantenEvent( R.id.image_ch_han_on , R.id.image_ch_han_off , mChoseiBalloon[2] );
                }
                break;

            case 80:  // 調整ーパターンー反転
            case 240:
                {
                    createHantenButtonImage( act.getResources() );
                    createPatternButtonImage( act.getResources() );

                    inputTonePatternState( mPhotoDat.getEffectFlag() & 0x0f , mChoseiBalloon[0] );
                    setTonePatternEvent( mChoseiBalloon[0] );

                    inputHantenState(   (0x100 ==
                                         (mPhotoDat.getEffectFlag() & 0x100) ) , 
                                            R.id.image_ch_han_on , R.id.image_ch_han_off ,
                                            mChoseiBalloon[1] );
                    setHantenEvent( R.id.image_ch_han_on , R.id.image_ch_han_off , mChoseiBalloon[1] );
                }                
                break;

            case 160: // 調整ーパターンー反転
            case 176:
            case 192:
                {
                    createHantenButtonImage( act.getResources() );
                    createPatternButtonImage( act.getResources() );

                    // Types 160, 176 and 192 write a fixed tone pattern (3, 2 and 1) into the flag
                    // at startup, replacing any stored tone pattern; the buttons then show that
                    // choice.
                    if( 160 == eftyp )
                        inputTonePatternState( 3 , mChoseiBalloon[1] );
                    else if( 176 == eftyp )
                        inputTonePatternState( 2 , mChoseiBalloon[1] );
                    else
                        inputTonePatternState( 1 , mChoseiBalloon[1] );
                    setTonePatternEvent( mChoseiBalloon[1] );

                    inputHantenState(   (0x100 ==
                                         (mPhotoDat.getEffectFlag() & 0x100) ) , 
                                            R.id.image_ch_han_on , R.id.image_ch_han_off ,
                                            mChoseiBalloon[2] );
                    setHantenEvent( R.id.image_ch_han_on , R.id.image_ch_han_off , mChoseiBalloon[2] );
                }                
                break;
            default:{ // 調整-反転
                    createHantenButtonImage( act.getResources() );
                    inputHantenState(  (0x100 ==
                                        (mPhotoDat.getEffectFlag() & 0x100) ) ,
                                            R.id.image_ch_han_on , R.id.image_ch_han_off ,
                                            mChoseiBalloon[1] );
                    setHantenEvent( R.id.image_ch_han_on , R.id.image_ch_han_off , mChoseiBalloon[1] );
                }
                break;
            }

            // Types from 208 use the Fuchi pattern balloon, and the stored edge pattern is set to
            // 16 at startup whatever it was before.
            if( 208 <= eftyp ) {      // 縁取り２
                if( 240 != eftyp )    // 240 はパターン画像作成済み
                    createPatternButtonImage( act.getResources() );
                inputEdgePatternState( 16 , mFuchiBalloon[1] );
                setEdgePatternEvent( mFuchiBalloon[1] );
            }
        }
    }
    
    /**
     * Icon pairs for the Chosei buttons, indexed like mChoseiBalloon; layouts with two buttons
     * leave index 2 null.
     */
    private final Bitmap[]           mChoseiIconOFF  = new Bitmap[3];            // 調整のアイコン OFF
    private final Bitmap[]           mChoseiIconON   = new Bitmap[3];            // 調整のアイコン  ON
    private final ImageView[]        mChoseiIconVw   = new ImageView[3];         // 調整のアイコン画像

    /**
     * Chooses the icon pairs by effect type using the same case groups that initChosei uses for
     * its layouts, so icon i matches button i of the layout shown.
     */
    private void createChoseiIcon( Resources res ) {
        int eftyp = mPhotoDat.getEffectType();
        switch( eftyp ) {
        case 32:
        case 128:
            mChoseiIconOFF[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linesampling );
            mChoseiIconON[0]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linesampling_d );

            mChoseiIconOFF[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linewidth );
            mChoseiIconON[1]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linewidth_d );

            mChoseiIconOFF[2] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse );
            mChoseiIconON[2]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse_d );
            break;

        case 48:
        case 144:
        case 224:
            mChoseiIconOFF[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linesampling );
            mChoseiIconON[0]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linesampling_d );

            mChoseiIconOFF[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_gray );
            mChoseiIconON[1]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_gray_d );

            mChoseiIconOFF[2] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse );
            mChoseiIconON[2]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse_d );
            break;

        case 80:
        case 240:
            mChoseiIconOFF[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_pattern );
            mChoseiIconON[0]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_pattern_d );

            mChoseiIconOFF[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse );
            mChoseiIconON[1]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse_d );
            break;

        case 160:
        case 176:
        case 192:
            mChoseiIconOFF[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linesampling );
            mChoseiIconON[0]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_linesampling_d );

            mChoseiIconOFF[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_pattern );
            mChoseiIconON[1]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_pattern_d );

            mChoseiIconOFF[2] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse );
            mChoseiIconON[2]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse_d );
            break;

        default: 
            mChoseiIconOFF[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_contrast );
            mChoseiIconON[0]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_contrast_d );

            mChoseiIconOFF[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse );
            mChoseiIconON[1]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_reverse_d );
            break;
        }
    }

    /**
     * Shows the on or off icon for Chosei button ix, and does nothing when the view or either
     * bitmap is missing for this effect type.
     */
    private void onoffChoseiIconProc( int ix , boolean onoff ) {
        if( mChoseiIconVw[ix] != null &&
            mChoseiIconON[ix] != null &&
            mChoseiIconOFF[ix] != null ) {
            if( onoff ) { mChoseiIconVw[ix].setImageBitmap( mChoseiIconON[ix] ); }
            else        { mChoseiIconVw[ix].setImageBitmap( mChoseiIconOFF[ix] ); }
        }
    }

    /**
     * Wires up to three Chosei buttons. Each click resets the other two icons, then toggles its
     * own balloon, hiding all balloons first when it opens one, and keeps its icon in step.
     * Passing R.id.include1 as id2 marks a layout with no third button.
     */
    private void setChoseiControl( RelativeLayout rl , int id0 , int id1 , int id2 ) {
        RelativeLayout vw = (RelativeLayout)rl.findViewById( id0 );
        vw.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onoffChoseiIconProc(1,false);
                    onoffChoseiIconProc(2,false);
                    if( mChoseiBalloon[0] != null ) {
                        if( mChoseiBalloon[0].getVisibility() == View.VISIBLE ) {
                            mChoseiBalloon[0].setVisibility( View.INVISIBLE );

                            onoffChoseiIconProc(0,false);
                        }
                        else{
                        	hideBalloon();
                            mChoseiBalloon[0].setVisibility( View.VISIBLE );

                            onoffChoseiIconProc(0,true);
                        }
                    }
                }
            });

        RelativeLayout vw1 = (RelativeLayout)rl.findViewById( id1 );
        vw1.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onoffChoseiIconProc(0, false);
                    onoffChoseiIconProc(2, false);
                    if( mChoseiBalloon[1] != null ) {
                        if( mChoseiBalloon[1].getVisibility() == View.VISIBLE ) {
                            mChoseiBalloon[1].setVisibility( View.INVISIBLE );

                            onoffChoseiIconProc(1, false);
                        }
                        else{
                        	hideBalloon();
                            mChoseiBalloon[1].setVisibility( View.VISIBLE );

                            onoffChoseiIconProc(1, true);
                        }
                    }
                }
            });

        if( R.id.include1 != id2 ) {    //---------------------------    reverse ボタン有り
            RelativeLayout vw2 = (RelativeLayout)rl.findViewById( id2 );
            vw2.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onoffChoseiIconProc(0,false);
                    onoffChoseiIconProc(1,false);
                    if( mChoseiBalloon[2] != null ) {
                        if( mChoseiBalloon[2].getVisibility() == View.VISIBLE ) {
                            mChoseiBalloon[2].setVisibility( View.INVISIBLE );

                            onoffChoseiIconProc(2,false);
                        }
                        else{
                        	hideBalloon();
                            mChoseiBalloon[2].setVisibility( View.VISIBLE );

                            onoffChoseiIconProc(2,true);
                        }
                    }
                }
            });
        }
    }

    /**
     * For types 16..240, picks one of five Chosei layouts, stores it as layout 0 and makes it
     * visible, so mCurrLayout 0 agrees with the screen at start. Outside that range, slot 0 stays
     * null. The grey indicator is created only for types 48, 144 and 224.
     */
    private void initChosei( Activity act ) {
        if( act != null && mPhotoDat != null ) {
            int tp = mPhotoDat.getEffectType();
            mChoseiBalloon[2] = mChoseiBalloon[1] = mChoseiBalloon[0] = null;
            mCurrLayout       = 0;
            mUILayouts[0] = null;
            if( 16 <= tp &&
                240 >= tp ) 
            {
                createChoseiIcon( act.getResources() );

                switch( tp ) {
                case 32:
                case 128:
                    {
                        mUILayouts[0] = (RelativeLayout)act.findViewById(R.id.incm2_line_chosei);
                        mChoseiBalloon[0] = (RelativeLayout)mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_line_chu);
                        mChoseiBalloon[1] = (RelativeLayout)mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_line_w);
                        mChoseiBalloon[2] = (RelativeLayout)mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_hanten);

                        mChoseiIconVw[0] = (ImageView)mUILayouts[0].findViewById(R.id.image_line_chu);
                        mChoseiIconVw[1] = (ImageView)mUILayouts[0].findViewById(R.id.image_line_w);
                        mChoseiIconVw[2] = (ImageView)mUILayouts[0].findViewById(R.id.image_hanten);
                        setChoseiControl(   mUILayouts[0],
                                            R.id.rel_lay_pm2_ch_line_chu,
                                            R.id.rel_lay_pm2_ch_line_w,
                                            R.id.rel_lay_pm2_ch_hanten );
                    }
                    break;

                case 48:
                case 144:
                case 224:
                    {
                        // 255 pixels wide, matching the 0..255 range of the black and grey bars
                        // and the bands drawGrayLevel paints. Below API 16 the ARGB_4444 config is
                        // used instead of ARGB_8888.
                        mIndicator_gray = Bitmap.createBitmap(255,
                                                              INDICATER_H , 
                                                              ( Build.VERSION.SDK_INT < 16 ? 
                                                                Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888 )
                                                              );
                        mUILayouts[0] = (RelativeLayout)act.findViewById( R.id.incm2_comic_chosei );
                        mChoseiBalloon[0] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_line_chu);
                        mChoseiBalloon[1] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_gray);
                        mChoseiBalloon[2] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_hanten);

                        mChoseiIconVw[0] = (ImageView)mUILayouts[0].findViewById( R.id.image_line_chu );
                        mChoseiIconVw[1] = (ImageView)mUILayouts[0].findViewById( R.id.image_gray );
                        mChoseiIconVw[2] = (ImageView)mUILayouts[0].findViewById( R.id.image_hanten );
                        setChoseiControl(   mUILayouts[0],
                                            R.id.rel_lay_pm2_ch_line_chu,
                                            R.id.rel_lay_pm2_ch_gray,
                                            R.id.rel_lay_pm2_ch_hanten );
                    }
                    break;

                case 80:
                case 240:
                        mUILayouts[0] = (RelativeLayout)act.findViewById( R.id.incm2_silho_chosei );
                        mChoseiBalloon[0] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_pattern);
                        mChoseiBalloon[1] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_hanten);

                        mChoseiIconVw[0] = (ImageView)mUILayouts[0].findViewById( R.id.image_pattern );
                        mChoseiIconVw[1] = (ImageView)mUILayouts[0].findViewById( R.id.image_hanten );
                        setChoseiControl(   mUILayouts[0],
                                            R.id.rel_lay_pm2_ch_pattern,
                                            R.id.rel_lay_pm2_ch_hanten,
                                            R.id.include1 );
                    break;

                case 160:
                case 176:
                case 192:
                    {
                        mUILayouts[0] = (RelativeLayout)act.findViewById( R.id.incm2_pop_chosei );
                        mChoseiBalloon[0] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_line_chu);
                        mChoseiBalloon[1] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_pattern);
                        mChoseiBalloon[2] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_hanten);

                        mChoseiIconVw[0] = (ImageView)mUILayouts[0].findViewById( R.id.image_line_chu );
                        mChoseiIconVw[1] = (ImageView)mUILayouts[0].findViewById( R.id.image_pattern );
                        mChoseiIconVw[2] = (ImageView)mUILayouts[0].findViewById( R.id.image_hanten );
                        setChoseiControl(   mUILayouts[0],
                                            R.id.rel_lay_pm2_ch_line_chu,
                                            R.id.rel_lay_pm2_ch_pattern,
                                            R.id.rel_lay_pm2_ch_hanten );
                    }
                    break;

                default:
                        mUILayouts[0] = (RelativeLayout)act.findViewById( R.id.incm2_stand_chosei );
                        mChoseiBalloon[0] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_contrast);
                        mChoseiBalloon[1] = (RelativeLayout)   mUILayouts[0].findViewById(R.id.rel_lay_pm2_ch_bal_hanten);

                        mChoseiIconVw[0] = (ImageView)mUILayouts[0].findViewById( R.id.image_ch_contrast );
                        mChoseiIconVw[1] = (ImageView)mUILayouts[0].findViewById( R.id.image_hanten );
                        setChoseiControl(   mUILayouts[0],
                                            R.id.rel_lay_pm2_ch_contrast,
                                            R.id.rel_lay_pm2_ch_hanten,
                                            R.id.include1 );
                    break;
                }

                mUILayouts[ 0 ].setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Icon pairs for the two Hanko buttons, indexed like mHankoBalloon.
     */
    private final Bitmap[] mHankoIconOFF = new Bitmap[2];
    private final Bitmap[] mHankoIconON  = new Bitmap[2];
    private final ImageView[] mHankoIconVw = new ImageView[2];

    private void createHankoIcon( Resources res ) {
        mHankoIconOFF[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_yugami );
        mHankoIconON[0]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_yugami_d );

        mHankoIconOFF[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_kasure );
        mHankoIconON[1]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_kasure_d );
    }

    /**
     * Same rule as onoffChoseiIconProc, applied to the Hanko icons.
     */
    private void onoffHankoIconProc( int ix , boolean onoff ) {
        if( mHankoIconVw[ix] != null &&
            mHankoIconON[ix] != null &&
            mHankoIconOFF[ix] != null ) {
            if( onoff ) mHankoIconVw[ix].setImageBitmap( mHankoIconON[ix] );
            else        mHankoIconVw[ix].setImageBitmap( mHankoIconOFF[ix] );
        }
    }
    
    /**
     * Only types 112..144 get layout 1, its two balloons and their toggle handlers. For every
     * other type, slot 1 and both balloons stay null, so that tab shows nothing and the two Hanko
     * seek bars are not built.
     */
    private void initHankofu( Activity act ) {
        if( act != null && mPhotoDat != null ) {
            int tp = mPhotoDat.getEffectType();
            mHankoBalloon[1] = mHankoBalloon[0] = null;
            mUILayouts[1] = null;
            if( 16 <= tp &&
                240 >= tp ) {
                if( 112 <= tp  &&
                    144 >= tp )
                {    // 版画風
                    createHankoIcon( act.getResources() );

                    mUILayouts[1] = (RelativeLayout)act.findViewById(R.id.incm2_hankofu);
                    mHankoBalloon[0] = (RelativeLayout)mUILayouts[1].findViewById( R.id.rel_lay_pm2_ha_bal_yugami );
                    mHankoBalloon[1] = (RelativeLayout)mUILayouts[1].findViewById( R.id.rel_lay_pm2_ha_bal_kasure );

                    mHankoIconVw[0] = (ImageView)mUILayouts[1].findViewById( R.id.image_yugami );
                    mHankoIconVw[1] = (ImageView)mUILayouts[1].findViewById( R.id.image_kasure );

                    RelativeLayout vw = (RelativeLayout)mUILayouts[1].findViewById(R.id.rel_lay_pm2_ha_yugami);    // 歪み
                    vw.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same toggle pattern as setChoseiControl: reset the other icon,
                                // then open or close this balloon with its icon in step.
                                onoffHankoIconProc(1, false);
                                if( mHankoBalloon[0] != null ) {
                                    if( mHankoBalloon[0].getVisibility() == View.VISIBLE ) {
                                        mHankoBalloon[0].setVisibility( View.INVISIBLE );
                                        onoffHankoIconProc( 0 , false );
                                    }
                                    else{
                                    	hideBalloon();
                                        mHankoBalloon[0].setVisibility( View.VISIBLE );
                                        onoffHankoIconProc( 0 , true );
                                    }
                                }
                            }
                        });

                    RelativeLayout vw1 = (RelativeLayout)mUILayouts[1].findViewById(R.id.rel_lay_pm2_ha_kasure);
                    vw1.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onoffHankoIconProc(0, false);
                                if( mHankoBalloon[1] != null ) {
                                    if( mHankoBalloon[1].getVisibility() == View.VISIBLE ) {
                                        mHankoBalloon[1].setVisibility( View.INVISIBLE );
                                        onoffHankoIconProc( 1 , false );
                                    }
                                    else{
                                    	hideBalloon();
                                        mHankoBalloon[1].setVisibility( View.VISIBLE );
                                        onoffHankoIconProc( 1 , true );
                                    }
                                }
                            }
                        });
                }
            }
        }
    }

    /**
     * Icon pairs for the width and pattern buttons of the second Fuchi layout.
     */
    private final Bitmap[] mKzFuchiIconOFF = new Bitmap[2];
    private final Bitmap[] mKzFuchiIconON  = new Bitmap[2];
    private final ImageView[] mKzFuchiIconVw = new ImageView[2];
    
    /**
     * Each click lights its own icon and dims the other before toggling its balloon, so the icon
     * stays lit even when the click closes the balloon.
     */
    private void setFuchiControl( RelativeLayout rl , int id0 , int id1 ) {
        RelativeLayout vw = (RelativeLayout)rl.findViewById( id0 );
        vw.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onoffKzFuchiIconProc( 0 , true );
                    onoffKzFuchiIconProc( 1 , false );
                    if( mFuchiBalloon[0] != null ) {
                        if( mFuchiBalloon[0].getVisibility() == View.VISIBLE )
                            mFuchiBalloon[0].setVisibility( View.INVISIBLE );
                        else{
                        	hideBalloon();
                            mFuchiBalloon[0].setVisibility( View.VISIBLE );
                        }
                    }
                }
            });

        RelativeLayout vw1 = (RelativeLayout)rl.findViewById( id1 );
        vw1.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onoffKzFuchiIconProc( 0 , false );
                    onoffKzFuchiIconProc( 1 , true );
                    if( mFuchiBalloon[1] != null ) {
                        if( mFuchiBalloon[1].getVisibility() == View.VISIBLE )
                            mFuchiBalloon[1].setVisibility( View.INVISIBLE );
                        else{
                        	hideBalloon();
                            mFuchiBalloon[1].setVisibility( View.VISIBLE );
                        }
                    }
                }
            });
    }

    /**
     * Loads the width and pattern icons; initFuchi calls it only in its branch for types from 208.
     */
    private void createKzFuchiIcon( Resources res ) {
        mKzFuchiIconOFF[0] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_futiwidth );
        mKzFuchiIconON[0]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_futiwidth_d );

        mKzFuchiIconOFF[1] = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_pattern );
        mKzFuchiIconON[1]  = BitmapFactory.decodeResource( res , R.drawable.a_1308_tab2_btn_pattern_d );
    }

    /**
     * Same rule as onoffChoseiIconProc, applied to the Fuchi icons.
     */
    private void onoffKzFuchiIconProc( int ix , boolean onoff ) {
        if( mKzFuchiIconVw[ix] != null &&
            mKzFuchiIconON[ix] != null &&
            mKzFuchiIconOFF[ix] != null ) {
            if( onoff ) mKzFuchiIconVw[ix].setImageBitmap( mKzFuchiIconON[ix] );
            else        mKzFuchiIconVw[ix].setImageBitmap( mKzFuchiIconOFF[ix] );
        }
    }
    
    /**
     * Types 16..207 use the first Fuchi layout as its own balloon. Types 208..240 use the second
     * layout, with separate width and pattern balloons and icon buttons wired by setFuchiControl.
     */
    private void initFuchi( Activity act ) {
        if( act != null && mPhotoDat != null) {
            int tp = mPhotoDat.getEffectType();
            mFuchiBalloon[1] = mFuchiBalloon[0] = null;
            if( 16 <= tp &&
                240 >= tp ) {
                if( 208 > tp ) {    // 縁取り１
                    mUILayouts[2] = (RelativeLayout)act.findViewById(R.id.incm2_fuchi1);
                    mFuchiBalloon[0] = mUILayouts[2];
                }
                else{ // 縁取り２
                    createKzFuchiIcon( act.getResources() );

                    mUILayouts[2] = (RelativeLayout)act.findViewById(R.id.incm2_fuchi2);
                    mFuchiBalloon[0] = (RelativeLayout)mUILayouts[2].findViewById( R.id.rel_lay_pm2_kf_bal_fuchi_w );
                    mFuchiBalloon[1] = (RelativeLayout)mUILayouts[2].findViewById( R.id.rel_lay_pm2_kf_bal_pattern );

                    mKzFuchiIconVw[0] = (ImageView)mUILayouts[2].findViewById( R.id.image_fuchi_w );
                    mKzFuchiIconVw[1] = (ImageView)mUILayouts[2].findViewById( R.id.image_pattern );
                    setFuchiControl(    mUILayouts[2] ,
                                        R.id.rel_lay_pm2_fuchi_w ,
                                        R.id.rel_lay_pm2_fuchi_pat );
                }
            }
        }
    }

//----------------------------------------------------------------------------- 手 書 き--------------

    private void setTegakiPen( final int ixnw , final RelativeLayout  rl ) {
        // Ignores indexes of 3 or more and missing balloons. When the tool changes, the old tool's
        // balloon closes and the images swap: black (0) to eraser (2) puts image 0 on the black
        // view and image 5 on the eraser view. Pressing the same tool again only toggles its
        // balloon. The listener then gets the tool with its remembered width.
        if( 3>ixnw &&
            rl != null && 
            mTegakiBalloon[ixnw] != null )
        {   
            final  int[]  IvIdTbl = { R.id.image_te_bl_pen , R.id.image_te_wh_pen , R.id.image_te_eraser };
            if( ixnw != mCurrPen  ) {
                mTegakiBalloon[mCurrPen].setVisibility( View.INVISIBLE );

                // The old tool goes back to its plain image at index 2*old.
                int          ixbm = mCurrPen << 1;
                ImageView iv      = (ImageView)rl.findViewById( IvIdTbl[mCurrPen] );
                iv.setImageBitmap( mTegakiImg[ ixbm ] );

                iv      = (ImageView)rl.findViewById( IvIdTbl[ixnw] );
                ixbm    = (ixnw << 1) + 1;
                iv.setImageBitmap( mTegakiImg[ ixbm ] );
            }

            // The toggle runs even right after a tool change, so choosing a new tool opens its
            // balloon if it was hidden.
            if( mTegakiBalloon[ixnw].getVisibility() == View.VISIBLE )
                mTegakiBalloon[ixnw].setVisibility( View.INVISIBLE );
            else
                mTegakiBalloon[ixnw].setVisibility( View.VISIBLE );
            // Stored before the callback so the switch below reports the new tool.
            mCurrPen = ixnw;

            if( mCB != null ) {
                switch( mCurrPen ) {
                case 1: mCB.onWhitePen( mPenWidth[ mPenMode[mCurrPen] ] );  break;
                case 2: mCB.onEraser(   mPenWidth[ mPenMode[mCurrPen] ] );  break;
                default:mCB.onBlackPen( mPenWidth[ mPenMode[mCurrPen] ] );  break;
                }
            }
        }
    }
//----------------------------------------------------------------------------------    
    private void createTegakiButtonImage( Resources res ) {
        mUndoIcon[0] = BitmapFactory.decodeResource( res , R.drawable.a_1402_tab2_btn_undo );
        mUndoIcon[1] = BitmapFactory.decodeResource( res , R.drawable.a_1402_tab2_btn_undo_d );
        mUndoIcon[2] = BitmapFactory.decodeResource( res , R.drawable.a_1402_tab2_btn_undo_x );

        mTrashIcon[0] = BitmapFactory.decodeResource( res , R.drawable.a_1402_tab2_btn_dust );
        mTrashIcon[1] = BitmapFactory.decodeResource( res , R.drawable.a_1402_tab2_btn_dust_d );
        mTrashIcon[2] = BitmapFactory.decodeResource( res , R.drawable.a_1402_tab2_btn_dust_x );

        mBmpSmall[0] = BitmapFactory.decodeResource( res , R.drawable.a_width_1 );
        mBmpSmall[1] = BitmapFactory.decodeResource( res , R.drawable.a_width_1_d );

        mBmpMidle[0] = BitmapFactory.decodeResource( res , R.drawable.a_width_2 );
        mBmpMidle[1] = BitmapFactory.decodeResource( res , R.drawable.a_width_2_d );

        mBmpLarge[0] = BitmapFactory.decodeResource( res , R.drawable.a_width_3 );
        mBmpLarge[1] = BitmapFactory.decodeResource( res , R.drawable.a_width_3_d );

        mTegakiImg[0] = BitmapFactory.decodeResource( res , R.drawable.a_1405_tab2_btn2_black );
        mTegakiImg[1] = BitmapFactory.decodeResource( res , R.drawable.a_1405_tab2_btn2_black_d );

        mTegakiImg[2] = BitmapFactory.decodeResource( res , R.drawable.a_1405_tab2_btn3_white );
        mTegakiImg[3] = BitmapFactory.decodeResource( res , R.drawable.a_1405_tab2_btn3_white_d );

        mTegakiImg[4] = BitmapFactory.decodeResource( res , R.drawable.a_1405_tab2_btn4_eraser );
        mTegakiImg[5] = BitmapFactory.decodeResource( res , R.drawable.a_1405_tab2_btn4_eraser_d );
    }

    /**
     * Builds the hand-drawing layout whenever act is non-null, regardless of effect type. It must
     * run before enableUndo, which reads mUILayouts[3].
     */
    private void initTegaki( Activity act ) {
        mTegakiImg[5] = mTegakiImg[4] = mTegakiImg[3] = mTegakiImg[2] = mTegakiImg[1] = mTegakiImg[0] = null;
        if( act != null ) {
            createTegakiButtonImage( act.getResources() );

            mUILayouts[3] = (RelativeLayout)act.findViewById( R.id.incm2_tegaki );
            mTegakiBalloon[0] = (RelativeLayout)   mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_bal_bl_pen);
            mTegakiBalloon[1] = (RelativeLayout)   mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_bal_wh_pen);
            mTegakiBalloon[2] = (RelativeLayout)   mUILayouts[3].findViewById(R.id.rel_lay_pm2_te_bal_eraser);

            final RelativeLayout  bn = (RelativeLayout)mUILayouts[3].findViewById( R.id.rel_lay_pm2_te_undo );
            
            // Undo uses raw touch handling so the pressed image follows the finger. The command
            // fires only on a release that started inside the button and never left it.
            bn.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean bres = false;
                    ImageView iv = (ImageView)v.findViewById( R.id.image_te_undo );
                    if( iv != null ) {
                        // onoffButtonImg returns 1 only for a completed press, so undo runs at
                        // most once per gesture.
                        int rt = onoffButtonImg( event , iv , mUndoIcon );
                        if( 1 == rt && mCB != null ) {
                            mCB.onUndoTegaki();
                        }
                        // Returning true for a down and for moves inside keeps the rest of the
                        // gesture coming to this listener.
                        if( -1 != rt ) bres = true;
                    }
                    
                    return bres;
                }
            });
            // Undo starts disabled, showing its disabled image, until the owner calls
            // enableUndo(true).
            enableUndo( false );
          //-----------------------------------------------------------------
            final RelativeLayout  bn1 = (RelativeLayout)mUILayouts[3].findViewById( R.id.rel_lay_pm2_te_bl_pen );

            ImageView iv = (ImageView)bn1.findViewById( R.id.image_te_bl_pen );
            // The initial images match mCurrPen 0: black is selected, white and eraser are plain.
            iv.setImageBitmap( mTegakiImg[1] );

            bn1.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View relv) {
                    setTegakiPen( 0 , mUILayouts[3] );
                }
            });

            setBlackPenWidthEvent( mTegakiBalloon[0] );
          //-----------------------------------------------------------------
            final RelativeLayout  bn2 = (RelativeLayout)mUILayouts[3].findViewById( R.id.rel_lay_pm2_te_wh_pen );
            ImageView iv1 = (ImageView)bn2.findViewById( R.id.image_te_wh_pen );
            iv1.setImageBitmap( mTegakiImg[2] );

            bn2.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View relv) {
                    setTegakiPen( 1 , mUILayouts[3] );
                }
            });
            setWhitePenWidthEvent( mTegakiBalloon[1] );
          //-----------------------------------------------------------------
            final RelativeLayout  bn3 = (RelativeLayout)mUILayouts[3].findViewById( R.id.rel_lay_pm2_te_eraser );
            ImageView iv2 = (ImageView)bn3.findViewById( R.id.image_te_eraser );
            iv2.setImageBitmap( mTegakiImg[4] );

            bn3.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View relv) {
                    setTegakiPen( 2 , mUILayouts[3] );
                }
            });
            setEraserWidthEvent( mTegakiBalloon[2] );
          //-----------------------------------------------------------------
            final RelativeLayout  bn4 = (RelativeLayout)mUILayouts[3].findViewById( R.id.rel_lay_pm2_te_trash );
            // Same press tracking as the undo button, calling onToTrash on a completed press.
            bn4.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean bres = false;
                    ImageView iv = (ImageView)v.findViewById( R.id.image_te_trash );
                    if( iv != null ) {
                        int rt = onoffButtonImg( event , iv , mTrashIcon );
                        if( 1 == rt && mCB != null ) mCB.onToTrash();
                        if( -1 != rt ) bres = true;
                    }
                    return bres;
                }            
            });
        }
    }

    /**
     * Tracks a press on an image button. Returns 0 on down, 2 on a move inside, and 1 on a release
     * of a press that stayed inside. Returns -1 for a cancel, a move outside, any other action, or
     * a release after the press was abandoned. The view's tag carries the pressed state from down
     * to up; bms[1] is the pressed image and bms[0] the normal one.
     */
    private int onoffButtonImg( MotionEvent evt , ImageView v , Bitmap[] bms ) {
        // Masks off the pointer index bits so multi-touch variants map to the base action codes.
        final int act = evt.getAction()&255;
        int       rt  = -1;
        
        if( 0 == act ) {    // MotionEvent.ACTION_DOWN
            v.setImageBitmap( bms[1] );
            rt = 0;
            v.setTag( true );
        }
        else if( 3 == act ) { // MotionEvent.ACTION_CANCEL
            v.setImageBitmap( bms[0] ); // 画像を戻す
            rt = -1;
            v.setTag( false );
        }
        else if( 2 == act ) { // MotionEvent.ACTION_MOVE
            // getHitRect fills the rect with the view's bounds in parent coordinates, while the
            // event coordinates are relative to the view itself.
            Rect rct = new Rect();
            v.getHitRect( rct );
            // Moving the rect to the origin puts it into the same frame as the event coordinates
            // before the containment test.
            rct.offsetTo(0,0);
            if( !rct.contains( (int)evt.getX(), (int)evt.getY() )) {
                v.setImageBitmap( bms[0] ); // 画像を戻す
                rt = -1;
                v.setTag( false );
            }
            else{   // ボタン内のムーブ
                rt = 2;
            }
        }
        
        if( 1 == act ) { // ACTION_UP
            v.setImageBitmap( bms[0] ); // 画像を戻す
            // A release counts as a completed press only if the tag still says pressed; after a
            // cancel or a move outside, the result stays -1.
            if( (Boolean)v.getTag() ) rt = 1;
        }

        return rt;
    }

//----------------------------------------------------------------------    
    private void setBlackPenWidthEvent( final RelativeLayout rl ) {
        if( rl != null ) {
            ImageView pwv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_spen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onBlackPen Smal");
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_spen );
                    iv.setImageBitmap( mBmpSmall[1] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_mpen );
                    iv.setImageBitmap( mBmpMidle[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_lpen );
                    iv.setImageBitmap( mBmpLarge[0] );
                    mPenMode[ mCurrPen ] = 0;
                    if( mCB != null ) mCB.onBlackPen( mPenWidth[0] );
                }
            });
            // The starting images mark the middle width, matching the default mPenMode of 1.
            pwv.setImageBitmap( mBmpSmall[0] );

            pwv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_mpen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onBlackPen Mid");
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_spen );
                    iv.setImageBitmap( mBmpSmall[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_mpen );
                    iv.setImageBitmap( mBmpMidle[1] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_lpen );
                    iv.setImageBitmap( mBmpLarge[0] );

                    mPenMode[ mCurrPen ] = 1;
                    if( mCB != null ) mCB.onBlackPen( mPenWidth[1] );
                }
            });
            pwv.setImageBitmap( mBmpMidle[1] );

            pwv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_lpen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_spen );
                    iv.setImageBitmap( mBmpSmall[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_mpen );
                    iv.setImageBitmap( mBmpMidle[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_bl_lpen );
                    iv.setImageBitmap( mBmpLarge[1] );

                    mPenMode[ mCurrPen ] = 2;
                    if( mCB != null ) mCB.onBlackPen( mPenWidth[2] );
                }
            });
            pwv.setImageBitmap( mBmpLarge[0] );
        }
    }

    /**
     * Same scheme for the white pen balloon, reporting through onWhitePen.
     */
    private void setWhitePenWidthEvent( final RelativeLayout rl ) {
        if( rl != null ) {
            ImageView pwv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_spen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onBlackPen Smal");
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_spen );
                    iv.setImageBitmap( mBmpSmall[1] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_mpen );
                    iv.setImageBitmap( mBmpMidle[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_lpen );
                    iv.setImageBitmap( mBmpLarge[0] );

                    mPenMode[ mCurrPen ] = 0;
                    if( mCB != null ) mCB.onWhitePen( mPenWidth[0] );
                }
            });
            pwv.setImageBitmap( mBmpSmall[0] );

            pwv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_mpen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onWhitePen Mid");
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_spen );
                    iv.setImageBitmap( mBmpSmall[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_mpen );
                    iv.setImageBitmap( mBmpMidle[1] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_lpen );
                    iv.setImageBitmap( mBmpLarge[0] );

                    mPenMode[ mCurrPen ] = 1;
                    if( mCB != null ) mCB.onWhitePen( mPenWidth[1] );
                }
            });
            pwv.setImageBitmap( mBmpMidle[1] );

            pwv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_lpen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_spen );
                    iv.setImageBitmap( mBmpSmall[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_mpen );
                    iv.setImageBitmap( mBmpMidle[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_wh_lpen );
                    iv.setImageBitmap( mBmpLarge[1] );

                    mPenMode[ mCurrPen] = 2;
                    if( mCB != null ) mCB.onWhitePen( mPenWidth[2] );
                }
            });
            pwv.setImageBitmap( mBmpLarge[0] );
        }
    }

    /**
     * Same scheme for the eraser balloon, reporting through onEraser.
     */
    private void setEraserWidthEvent( final RelativeLayout rl ) {
        if( rl != null ) {
            ImageView pwv = (ImageView)rl.findViewById( R.id.image_te_bal_er_spen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onErasePen Smal");
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_spen );
                    iv.setImageBitmap( mBmpSmall[1] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_mpen );
                    iv.setImageBitmap( mBmpMidle[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_lpen );
                    iv.setImageBitmap( mBmpLarge[0] );

                    mPenMode[ mCurrPen ] = 0;
                    if( mCB != null ) mCB.onEraser( mPenWidth[0] );
                }
            });
            pwv.setImageBitmap( mBmpSmall[0] );

            pwv = (ImageView)rl.findViewById( R.id.image_te_bal_er_mpen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putLogD("onEraser Mid");
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_spen );
                    iv.setImageBitmap( mBmpSmall[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_mpen );
                    iv.setImageBitmap( mBmpMidle[1] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_lpen );
                    iv.setImageBitmap( mBmpLarge[0] );

                    mPenMode[ mCurrPen ] = 1;
                    if( mCB != null ) mCB.onEraser( mPenWidth[1] );
                }
            });
            pwv.setImageBitmap( mBmpMidle[1] );

            pwv = (ImageView)rl.findViewById( R.id.image_te_bal_er_lpen );
            pwv.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_spen );
                    iv.setImageBitmap( mBmpSmall[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_mpen );
                    iv.setImageBitmap( mBmpMidle[0] );

                    iv = (ImageView)rl.findViewById( R.id.image_te_bal_er_lpen );
                    iv.setImageBitmap( mBmpLarge[1] );

                    mPenMode[ mCurrPen] = 2;
                    if( mCB != null ) mCB.onEraser( mPenWidth[2] );
                }
            });
            pwv.setImageBitmap( mBmpLarge[0] );
        }
    }

    /**
     * Logging hooks with empty bodies, so the calls to them in this class have no effect.
     */
    private void putLogE( final String smsg ) {}

    private void putLogD( final String smsg ) {}

    private final String sTag = "EffectMenuPanel2";
    private final boolean D = false;
}
