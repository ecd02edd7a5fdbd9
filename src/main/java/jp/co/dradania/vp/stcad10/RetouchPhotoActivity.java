/*
 * Runs the hand-retouch screen that follows clipping. The clipped photo is shown in a
 * ClipPhotoView, with a HandDrawView stacked in the same frame for strokes, and the user switches
 * between a restore pen and an eraser whose widths come from a PenWidth balloon. onCreate must
 * first receive the PhotoEditData, then build the background view and the draw layer, then load
 * saved work; the flags in that load result choose the first pen and whether undo is enabled. The
 * execute button saves the strokes, scans the mask on a worker thread and forwards the data to the
 * effect screen, while Back deletes the strokes and returns to the clipping screen.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

//==============================================================================
/**
 * 写真画像の手書き修正を行うクラス
 * <p>
 * クリップ画像に対して加える手書き修正を行う
 */
public class RetouchPhotoActivity extends GuidanceActivity {
    //変数宣言部-------------------------------------------------------------------------------------------------------------
    /** 写真編集データ */
    private PhotoEditData mPhotoDat = null;
    /** 写真画像を表示するクラスの変数 */
    private ClipPhotoView mBmpView = null;
    /** 線描画可能モード ON/OFF時切り替えスイッチ */
    private ToggleButton mDrawScroll = null;

    /** ドローイングビュークラス */
    private HandDrawView mDrawView = null;

	/** 手書き修正のためのボタンアイコン */
    private Bitmap[] mTegakiImg = new Bitmap[6];
    /** ペンの太さ [0] 復元ペン  [1] 消しゴム  の幅が記録される */
    private float[] mPenWid = {18.0f, 18.0f};
    /** 現在選択されているツール 0:復元ペン 1:消しゴム */
    private byte mCurrPen = 1;
	/** アンドゥボタンのアイコン */
	private Bitmap[] mUndoIcon = new Bitmap[3];
	/** この画面のActivity */
	private final Activity mine = this;

	/** テキストカラー */
	private int[] mTextColor = new int[3];
	
    /** 実行ダブルクリック対応 true=実行した */
    private boolean bExe = false;
    /** ペン太さ変更バルーン */
    private PenWidth mPenWBalloon;

	/** description
	 * コンストラクタ
	 */
	public RetouchPhotoActivity() {
		// These fields are inherited from GuidanceActivity and are assigned in the constructor, so
		// they already hold these values when onCreate runs.
		idLayout = R.layout.edit_stamp;				//レイアウトリソースID
		idTitle = R.string.txt_photo0004;			//画面タイトルのID
		idGuidTxt = R.string.txt_guid0001_4;		//ガイドメッセージ
		iGuidProgress = 3;							//ガイドメッセージのバー
	}
    
	//------------------------------------------------------------------
	/**
	 * ボタンの初期化
	 * @return なし
	 */
	@Override
	protected void initButtons() {
		// Button bitmaps are decoded before the balloon is built; the balloon starts hidden and
		// reports width changes through mCBPenWidth.
		createTegakiButtonImage(getResources());		//ボタン画像の生成
		mPenWBalloon = new PenWidth(this, true);		//ツールの幅変更を行うクラス
		mPenWBalloon.visible(false, 0);					//バルーンを消す
		mPenWBalloon.setCallBack(mCBPenWidth);			//コールバック
	}
	
    //==============================================================================
    //							Android関連イベント
    //==============================================================================
	/** description
	 * 画面の表示処理。
	 * 画面の生成、各ボタンの機能設定を行う。
	 * 
	 * @param savedInstanceState 
	 * @return なし
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared on every creation so that both Back and the execute button work again until
        // execute is pressed.
        bExe = false;		//実行ボタンイベント防止

        // Order matters: initview reads the clip mask from mPhotoDat and returns early if mBmpView
        // is null, so the intent data and the background view must exist first.
        recieveClipPhotoInfo();		//クリップ画像から引き継いだインテントデータの受信処理
        createTargetBitmap();		//背景となるビットマップを生成
        initview();					//手書きレイヤーの生成
        
        //テキストカラー
        mTextColor[0] = getResources().getColor(R.color.txt_pp1_off);
        mTextColor[1] = Color.WHITE;
        mTextColor[2] = getResources().getColor(R.color.txt_pp1_disabled);

        //アンドゥアイコン
        mUndoIcon[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.a_1306_navi_tenaosi_undo);		//undo
        mUndoIcon[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.a_1306_navi_tenaosi_undo_d);	//undo down
        mUndoIcon[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.a_1306_navi_tenaosi_undo_x);	//undo non

        // The load result pid drives both setClipPenWidth and setButtons: 0 means no saved work,
        // its low four bits choose the pen, and bit 0x10000 allows undo.
        int pid = mDrawView.loadOperateData();		//作業データ読み込み
        
        int ityp = mPhotoDat.getSizetype();		//メディアサイズの種類
        // The size type indexes the MEDIA_WID_E and MEDIA_HEI_E tables, so it must be a valid
        // index into both.
        setZoomParam(mBmpView, SelectMediaSizeActivity.MEDIA_WID_E[ityp], SelectMediaSizeActivity.MEDIA_HEI_E[ityp], ityp);  //写真を表示するために必要なパラメータを設定
        setClipPenWidth(ityp, pid);	//クリップ時のペンの太さを設定する
        setButtons(pid);

        setDrawScrollButtonEvent();	//上下線描画可能モードON,OFFスイッチの登録
    }
    
    /**
     * 画面が終了する場合のメソッド
     *
     * @return なし
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Lgd("RetouchPhotoActivity", "destory");
        // Views and decoded bitmaps are released here because they are owned only by this
        // activity; each slot is nulled so it is not reused after recycling.
        if (mBmpView != null) {
            mBmpView.destroy();
            mBmpView = null;
        }
        for (int i=0; i<mUndoIcon.length; i++) {
        	if (mUndoIcon[i] != null) {
        		mUndoIcon[i].recycle();
        		mUndoIcon[i] = null;
        	}        	
        }        
        for (int i=0; i<mTegakiImg.length; i++) {
        	if (mTegakiImg[i] != null) {
        		mTegakiImg[i].recycle();
        		mTegakiImg[i] = null;
        	}        	
        }
        
        if (mPenWBalloon != null) {
            mPenWBalloon.destroy();
        }

    }

    //==============================================================================
    //							このクラスで使用されるローカルメソッド
    //==============================================================================
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both DOWN and UP so the default handling never finishes the activity
		// on its own; only the UP event performs the return.
		boolean bret = true;		// 処理済み
		
		int act = event.getAction();
		if (KeyEvent.ACTION_DOWN == act) {
			
			//DOWN
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return bret;
			}
		} else if (KeyEvent.ACTION_UP == act) {
			//UP
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				returnClipPhotoActivity();
				return bret;
			}
		}
		
		bret = super.dispatchKeyEvent(event);
		return bret;
	}
    
	//------------------------------------------------------------------
	/**
	 * 復元ペン・消しゴムのボタン画像を生成する
	 * @param res リソース
	 */
	private void createTegakiButtonImage(Resources res) {
		// Even slots hold the normal icons and odd slots hold the pressed ones; changePenIcon uses
		// the pressed image to mark the selected tool.
		mTegakiImg[0] = BitmapFactory.decodeResource(res, R.drawable.a_1306_navi_tenaosi_hukugen);		//復元ブラシ
		mTegakiImg[1] = BitmapFactory.decodeResource(res, R.drawable.a_1306_navi_tenaosi_hukugen_d);	//復元ブラシ down
		mTegakiImg[2] = BitmapFactory.decodeResource(res, R.drawable.a_1306_navi_tenaosi_eraser);		//消しゴム
		mTegakiImg[3] = BitmapFactory.decodeResource(res, R.drawable.a_1306_navi_tenaosi_eraser_d);		//消しゴム down
	}

	/**     
     * 線描画モードを有効無効にするスイッチのイベント処理をセットする
     */
    private void setDrawScrollButtonEvent() {
    	mDrawScroll = (ToggleButton)findViewById(R.id.toggle_drawonoff);
        if (mDrawScroll != null) {
        	// The switch starts on; turning it off disables touch on the draw layer and hides the
        	// balloon for the current pen.
        	mDrawScroll.setChecked(true);
        	mDrawScroll.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			if (mDrawScroll.isChecked()) {
        				//Draw on
        				if (mDrawView != null) {
        					mDrawView.enableTouch(true);
        				}
        			} else {
        				//  Draw off,  ペン設定のバルーンを消す
    					if (mDrawView  != null) {
    						mDrawView.enableTouch(false);
    					}
    					if (mPenWBalloon != null) {
    						mPenWBalloon.visible(false, mCurrPen);
    					}
        			}
        		}
            } );
        }
    }
    
    //------------------------------------------------------------------
    /**
     * クリップ画像から引き継いだインテントデータの受信処理
     * @return なし
     */
    private void recieveClipPhotoInfo() {
    	//クリップ画像から引き継いだインテントデータを受信
    	Bundle ex = this.getIntent().getExtras();
    	if (ex != null) {
    		// If there are no extras, mPhotoDat stays null; the key matches the one this activity
    		// sends to the next and previous screens.
    		mPhotoDat = (PhotoEditData)ex.getSerializable("PhotoEditData");
    	}
    }
    //------------------------------------------------------------------
    /**
     * クリップ画像編集画面へ戻る
     *
     * @return なし
     */
    private void returnClipPhotoActivity() {
    	// Once execute has set bExe, Back does nothing, so the strokes just saved for the effect
    	// screen are not deleted and no second screen is started.
    	if (bExe) {
    		return;
    	}
    	
		//作業データの破棄
		if (mDrawView != null) {
			// Going back discards the saved stroke data instead of keeping it.
			mDrawView.deleteOperateData();
		}
    	Intent in = new Intent(getApplicationContext(), ClipPhotoActivity.class);		//位置合わせ拡大縮小画面
    	if (in != null) {
    		in.putExtra("PhotoEditData", mPhotoDat);
    		// The clipping screen receives the same PhotoEditData it passed in and opens without a
    		// transition animation.
    		in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    		startActivity(in);
    	}    	
    	// Finishing removes this screen, so the clipping screen does not stack on top of it.
    	finish();
    }
    
   
    //------------------------------------------------------------------
    /**
     * 背景画像を生成する
     *
     * @param なし
     * @return なし
     */
    private void createTargetBitmap() {
    	Bitmap btmp = StampFileManager.loadRectPhotoTemporary(this);		//保存された写真ファイルを読み込む（加工度なし）
		mBmpView = new ClipPhotoView(this, btmp, Bitmap.Config.ARGB_8888);	//選択された四角形で「クリップ」された写真を背景にセットして表示
		// The source bitmap is recycled as soon as the view has been built from it.
		btmp.recycle();														// 画像データの削除
    }
    
    //------------------------------------------------------------------
    /**
     * 手書き修正用のビューを画面上に配置する
     *
     * @param なし
     * @return なし
     */
    private void initview() {
		//ドローイングビューの初期化
		mDrawView = new HandDrawView(this, false);
		// The class name is used as the drawing name, so strokes saved under another name are
		// treated as different data.
		mDrawView.setNameOfDraw(getLocalClassName());	//線画保存ファイルの名前（これが異なると別モノのデータ）
    	FrameLayout frm = (FrameLayout)findViewById(R.id.frm_lay_center);		//レイアウトXMLから表示エリア部(画面中央)のフレームレイアウトを取得

    	if ( (mBmpView == null) || (mDrawView == null) || frm == null) {
    		return;
    	}

		mDrawView.setOnMyEvent(mCBDrawArea);		//コールバック
    	// Both views are inserted at index 0: the draw layer goes in first, and the photo view is
    	// then inserted below it, so strokes are drawn over the photo.
    	frm.addView(
    			mDrawView,
    			0,
    			new ViewGroup.LayoutParams(
    					ViewGroup.LayoutParams.MATCH_PARENT,
    					ViewGroup.LayoutParams.MATCH_PARENT
    			)
    	);

    	//手書き修正画面
		mBmpView.setHandDrawView(mDrawView, mPhotoDat.getClipMaskData());			//手書きビューとクリップマスクを設定
		mBmpView.setShadowLength(0.0f, Color.argb(255, 255, 255, 255));				//影の長さと色の設定
		frm.addView(mBmpView, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
    }

	/** description
	 * クリップ時のペンの太さ設定。
	 * サイズ種類が0,1以外のとき、サイズ0との拡大率の比からペンの幅を計算して設定する。
	 * @param ityp 選択されたサイズの種類
	 * @param pid  作業データの読み込み結果
     * @return なし
	 */
	private void setClipPenWidth(int ityp, int pid) {
		// Sizes 0 and 1 keep the default widths; for other sizes the width is scaled by the ratio
		// of the size-0 zoom to the current zoom.
		if ((mPenWBalloon == null) || (mDrawView == null) || ityp == 0 || 1 == ityp) {
			return;
		}

		//サイズ0の拡大率を取得
		float zm15 = calcZoomVlue(
				SelectMediaSizeActivity.MEDIA_WID_E[0],
				SelectMediaSizeActivity.MEDIA_HEI_E[0],
				0);
		//現状の拡大率を取得
		float zm = calcZoomVlue(
				SelectMediaSizeActivity.MEDIA_WID_E[ityp],
				SelectMediaSizeActivity.MEDIA_HEI_E[ityp],
				ityp);
		//ペン幅を変換
		float t = 18.0f * zm15/zm;
		// The balloon receives both zoom factors, and the callbacks apply its getZoomVal to the
		// view rather than the raw width.
		mPenWBalloon.setZoomParam(zm15, zm);

		// The stored widths stay in size-0 units. For example, with zm15 = 1.5 and zm = 0.75, t =
		// 18 × 1.5 / 0.75 = 36.
		mPenWid[0] = mPenWid[1] = 18.0f;
		
		// Only a fresh session (pid 0) pushes the scaled width t to the view here; after a reload,
		// widths reach the view only when a tool is tapped or the balloon changes.
		if (pid == 0) {
			//初めてのときは、消しゴムが選択状態なので、ここで幅をセットする。
	        mBmpView.setRetouchEraser(t);
		}
	}
	
    //==============================================================================
    //							イベントリスナー
    //==============================================================================
    //------------------------------------------------------------------
    /**
     * ドローイングビューの割り込みコールバック
     **/
    private final HandDrawView.OnMyEvent mCBDrawArea = new HandDrawView.OnMyEvent() {
      	/**
    	 * DRAW STATE TOUCH処理
    	 * @param なし
    	 * @return なし
    	 */
 		public void TouchDraw() {
 			// Any stroke hides the balloon; -1 is passed instead of a pen index.
 			if (mPenWBalloon != null)
 				mPenWBalloon.visible(false, -1);
 			mBmpView.invalidate();		//再描画
    	}
    	
 		public void onAddPath(int size) {
			// size is the path count after the addition, so size-1 is the index of the new path; a
			// new path always re-enables the undo icon and its text.
			mBmpView.AddEditLogHnd(size-1);
			ImageView iv = (ImageView)findViewById(R.id.ft_left_img);
			if (iv != null) {
				iv.setImageBitmap(mUndoIcon[0]);
				iv.setEnabled(true);
				TextView tv = (TextView)findViewById(R.id.text_ft_left);
				if (tv != null) {
					tv.setTextColor(mTextColor[0]);
				}
			}
    	}

		public void onMacroUndo() {
			// A macro undo in the draw layer drops the matching last entry from the photo view's
			// edit log, keeping the two in step.
			mBmpView.removeLastLog();
		}

	};
	
 	/**
	 * 復元・消しゴムペンの幅変更バルーンのコールバック
	 * @param なし
	 * @return なし
	 */
   final private PenWidth.OnCallBack mCBPenWidth = new PenWidth.OnCallBack() {
		public void onChange(float w) {
			// mCurrPen (0 for the restore pen, 1 for the eraser) selects which stored width is
			// updated and which view setter receives the zoomed width.
			mPenWid[mCurrPen] = w;
			
			float zmw = mPenWBalloon.getZoomVal();
			if (mCurrPen == 0) {
				//復元ペン
				mBmpView.setRetouchRestorablePen(zmw);
			} else {
				//消しゴム
				mBmpView.setRetouchEraser(zmw);
			}
		}
	};
    
	//------------------------------------------------------------------
	/**
	 * ペンのアイコン画像差し替え
	 * @param bbkpen 復元ペンが選択された時, true
	 * @return なし
	 */
	private void changePenIcon(boolean bbkpen) {
		ImageView bk = (ImageView)findViewById(R.id.ft_rc_img);		// back(復元)
		ImageView er = (ImageView)findViewById(R.id.ft_right_img);	// eraser
		if (bk == null || er == null) {
			return;
		}
		// The selected tool shows its pressed image and the other tool its normal image.
		if (bbkpen) {
			bk.setImageBitmap(mTegakiImg[1]);
			er.setImageBitmap(mTegakiImg[2]);
		} else {
			bk.setImageBitmap(mTegakiImg[0]);
			er.setImageBitmap(mTegakiImg[3]);
		}
	}
	

	/** description
	 * 各ボタンの設定
	 * @param pid 作業データの読み込み結果
	 */
	private void setButtons(int pid) {
		// For example, pid 0x10001 selects the restore pen with undo enabled, while pid 0 selects
		// the eraser with undo disabled.
		boolean recover = ((pid&0xf) == 1);		//true=復元ペン選択 false=消しゴム選択

		// 左ボタン (Undo)
		ImageView iv = (ImageView)findViewById(R.id.ft_left_img);
		if (iv != null) {
			iv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean z = true;
					ImageView iv = (ImageView)v;
					TextView txrt = (TextView)findViewById(R.id.text_ft_left);		//left
					// The helper swaps the icon by touch state; a result of 1 runs the undo, and
					// -1 makes the listener return false.
					int rt = onoffButtonImg(event, (ImageView)v, mUndoIcon);
					onoffButtonTxt(rt, txrt, mTextColor);							//テキストも追従する
					if (1 == rt ) {
						//undo処理
						int lg = mBmpView.undo();
						mBmpView.invalidate();	//再描画
						// A result below 1 means no log entries are left, so the button and its
						// text switch to the disabled look.
						if (lg < 1) {
							//Undo無し
							iv.setImageBitmap(mUndoIcon[2]);
							iv.setEnabled(false);
							if (txrt != null) {
								txrt.setTextColor(mTextColor[2]);
							}
						}
					}
					
					z = (-1 == rt) ? false : z;
					return z;
				}
			});
			//Undo可？
			if ((pid&0x10000) == 0) {
				// Without bit 0x10000 there is nothing to undo, so the button starts disabled;
				// onAddPath enables it again.
				iv.setImageBitmap(mUndoIcon[2]);
				iv.setEnabled(false);
			}
		}
		
		// 左下のテキスト
		TextView tv = (TextView)findViewById(R.id.text_ft_left);
		if (tv != null) {
			tv.setText(getString(R.string.txt_pem2_undo));
			if ((pid&0x10000) == 0) {
				tv.setTextColor(mTextColor[2]);	//Undo無
			}
		}
		
		// 右下のテキスト (復元)
		mCurrPen = (byte)(recover ? 0 : 1);
		// mCurrPen is set before the tap handlers run, so a balloon change before any tap goes to
		// the pen chosen from pid.
		changePenIcon(recover);	//選択中のペンのアイコンにする
		TextView tv1 = (TextView)findViewById(R.id.text_ft_rc);
		if (tv1 != null) {
			tv1.setText(getString(R.string.txt_pem1_recover));
			tv1.setVisibility(View.VISIBLE);
			tv1.setTextColor(mTextColor[0]);
		}
		
		RelativeLayout rcb = (RelativeLayout)findViewById(R.id.rel_lay_rc);
        if(rcb != null){
            rcb.setOnClickListener( new View.OnClickListener(){
                //ボタンを押したときの処理
                public void onClick( View view ){
                	TextView txrc = (TextView)findViewById(R.id.text_ft_rc);		//復元(rc)
                	if (txrc != null) {
                		txrc.setTextColor(mTextColor[1]);
                	}
                	TextView txes = (TextView)findViewById(R.id.text_ft_right);		//消しゴム(right)
                	if (txes != null) {
                		txes.setTextColor(mTextColor[0]);
                	}
                    //ペンの幅を設定
                	mPenWBalloon.setWidth(mPenWid[0], false);
                	mBmpView.setRetouchRestorablePen(mPenWBalloon.getZoomVal());
                	changePenIcon(true);
                	// Tapping the already selected tool again toggles its balloon; switching tools
                	// shows the balloon for the new tool if it was hidden for that index.
                	mPenWBalloon.visible(!mPenWBalloon.IsVisible(0), 0);	//反転した値でセット
                    mCurrPen = 0;
                    //線描画モードをONにする
                    if (mDrawScroll != null) {
                    	// Choosing a tool always turns drawing back on, even if the switch was
                    	// off.
                    	mDrawScroll.setChecked(true);
                    }
    				if (mDrawView  != null) {
    					mDrawView.enableTouch(true);
    				}
                }
            });
        }
        // 右下のテキスト (消しゴム)
		TextView tv2 = (TextView)findViewById(R.id.text_ft_right);
		if (tv2 != null) {
			tv2.setText(getString(R.string.txt_pem2_eraser));
			tv2.setTextColor(mTextColor[1]);
		}
		RelativeLayout rrb = (RelativeLayout)findViewById(R.id.rel_lay_right);
        if(rrb != null){
            rrb.setOnClickListener( new View.OnClickListener(){
                //ボタンを押したときの処理
                public void onClick( View view ){
                	TextView txrc = (TextView)findViewById(R.id.text_ft_rc);		//復元(rc)
                	if (txrc != null) {
                		txrc.setTextColor(mTextColor[0]);
                	}
                	TextView txes = (TextView)findViewById(R.id.text_ft_right);		//消しゴム(right)
                	if (txes != null) {
                		txes.setTextColor(mTextColor[1]);
                	}
                    //消しゴムの幅を設定
                	mPenWBalloon.setWidth(mPenWid[1], false);
                	// Same steps as the restore handler, using the eraser's stored width and
                	// balloon index 1.
                	mBmpView.setRetouchEraser(mPenWBalloon.getZoomVal());
                	changePenIcon(false);
                	mPenWBalloon.visible(!mPenWBalloon.IsVisible(1), 1);	//反転した値でセット
                	mCurrPen = 1;
                    //線描画モードをONにする
                    if (mDrawScroll != null) {
                    	mDrawScroll.setChecked(true);
                    }
    				if (mDrawView  != null) {
    					mDrawView.enableTouch(true);
    				}
                }
            });
        } 
        
		// 中央ボタン (決定,実行)
        ImageView iv1 = (ImageView)findViewById(R.id.ft_center_img);		//center
        if (iv1 != null) {
        	//実行ボタン
			TextView tv3 = (TextView)findViewById(R.id.text_ft_center);		//center
			if (tv3 != null) {
				tv3.setText(getString(R.string.txt_pem1_kettei));
				tv3.setTextColor(Color.WHITE);
				tv3.setVisibility(View.VISIBLE);
			}
        	// mExeIcon is not declared in this class; it supplies the normal and pressed execute
        	// images for onoffButtonImg.
        	iv1.setImageBitmap(mExeIcon[0]);		//決定ボタン
        	iv1.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean z = true;
					if ((mPhotoDat != null) && (mBmpView != null)) {
						int rt = onoffButtonImg(event, (ImageView)v, mExeIcon);
						if (1 == rt) {
							//ダブル実行プロテクト
							bExe = true;
							v.setEnabled(false);
							
							startSelectEffectActivity();	//エフェクト画面
						}						
						z = (-1 == rt) ? false : z;
					} else {
						// Without edit data or a photo view, the touch is refused and the button
						// does not react.
						z = false;
					}
					return z;
				}
			});
        }
	}
	
    //------------------------------------------------------------------
    /**
     * 
     * エフェクト選択画面(SelectEffectTypeActivity)を起動する
     *
     * @return なし
     */
	private void startSelectEffectActivity() {
    	if (mPhotoDat != null) {
        	//処理中の表示
    		RelativeLayout rl = (RelativeLayout)findViewById(R.id.include2);
        	if (rl != null) {
        		// The overlay stays visible while the worker thread saves and scans, and is hidden
        		// on the UI thread just before this activity finishes.
        		rl.setVisibility(View.VISIBLE);		//処理中表示を見えるようにする

        		//ここで手描き線画を保存、一度だけ
        		new Thread(
        				new Runnable() {
        					public void run() {
        				        if (mDrawView != null) {
        				            // Strokes are saved first so the stored work data matches the
        				            // mask that is built next.
        				            mDrawView.saveOperateData();
        				        }
        				        
        				        //１：実際のマスク画像として使用されるデータの生成
    							Bitmap bm = mBmpView.getHandImage();
    							if (bm != null) {
    								//ここで背景が消されたかを調べてセットする。
    								//
    								int res = 0;
    					    		int px, w, h, x, y;
    					    		//
    								w = bm.getWidth();
    								h = bm.getHeight();
    								//
    								for (y=0; y<h; y++) {
    									for (x=0; x<w; x++) {
    										px = bm.getPixel(x, y);
    										// A pixel whose alpha is not 0xff counts as masked.
    										// For example, 0x80FFFFFF has alpha 0x80, so res
    										// becomes 1; a fully opaque image leaves res at 0.
    										if (0xff000000 != (px&0xff000000)) {
    											//マスクが有効のデータがでてくると消された
    											res = 1;
    											break;
    										}
    									}
    								}
    								// The result (1 if any part was erased, 0 otherwise) is stored
    								// in the edit data before it is passed to the effect screen.
    								mPhotoDat.setClipResult(res);	//消された？

    								//写真の一時ファイルを保存
    								StampFileManager.saveMaskPhotoTemporary(bm, RetouchPhotoActivity.this);
    								//UIスレッドで次の画面を起動
    								((Activity)RetouchPhotoActivity.this).runOnUiThread(
    										new Runnable() {
    								           	// Activities are started and views changed only on
    								           	// the UI thread, so the handoff is posted after the
    								           	// file has been saved.
    								           	public void run() {
    								        		Intent in = new Intent(getApplicationContext(), SelectEffectTypeActivity.class);
    								        		in.putExtra("PhotoEditData", mPhotoDat);
    								        		
    								        		startActivity(in);	//SelectEffectTypeActivity
    								        		
    								        		//処理中表示が見えないようにする
    								        		rl.setVisibility(View.INVISIBLE);
    							    	
    								        		// mine refers to this activity; finishing removes
    								        		// the retouch screen once the effect screen has been
    								        		// started.
    								        		mine.finish();
    								        	}
    								        }
    								    );
    							}

        					}
        				}
        		).start();
    		}
    	}
	}
}
