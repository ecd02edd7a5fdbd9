/*
 * Shows a processed photo stamp for editing, lets the user draw over it by hand, and sends the
 * photo to ProcessImageActivity for effect processing. onCreate builds the effect parameters, from
 * saved state or the calling intent, into EffectMenuPanel2. It then stacks a HandDrawView over a
 * MakeFreeEditView sized to the chosen media. onResume starts processing once; the result either
 * redraws the stamp from the temp image or, when the effect type carries 0x0001 in its upper 16
 * bits, opens ConfirmSaveActivity. Bitmaps pass to other screens through the static fields, which
 * are cleared whenever any child screen returns, and menu callbacks switch between drawing and
 * non-drawing edit modes.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

/**
 * 写真スタンプ加工画面
 * 
 */
public class EffectPhotoActivity extends GuidanceActivity {

	/**
	 * Static handoff fields. The photo is loaded just before processing starts, and the hand
	 * drawing is captured when the menu reports status 4. Both are nulled in onActivityResult.
	 */
	public static Bitmap mBmProcImage = null; /* 写真加工用のイメージを受け渡す */
	public static Bitmap mBmTegaki = null; /* 手書きのイメージを受け渡す */

	/**
	 * Bundle key for mbproc, so a recreated screen does not start processing again.
	 */
	private final String FIRST_PROCESSFLG = "first_proc";
	/**
	 * Request code for ConfirmSaveActivity. It must differ from 0x0FFFFFFF, the processing request
	 * code, because onActivityResult tells the two apart by value.
	 */
	private static final int MYID_CONFIRM = 2004318064;

	/**
	 * Stamp image currently shown in the edit view. It is replaced and recycled in
	 * redrawResultImage and recycled in onDestroy.
	 */
	private Bitmap mBmPhotoStamp = null;
	private MakeFreeEditView mEditView = null;
	private MenuPanel1 mMenuPanel1 = null;
	private EffectMenuPanel2 mMenuPanel2 = null;

	/**
	 * True once processing has been launched. It is saved and restored so that onResume launches
	 * processing only on the first start.
	 */
	private boolean mbproc = false;
	/**
	 * Gate for reprocessing. It stays false until a child screen returns and is cleared again when
	 * a retry starts, so only one retry runs at a time.
	 */
	private boolean mbEnaOperate = false;

	/*
	 * 手書きON/OFFトグルボタン
	 */
	private ToggleButton mDrawScroll = null;

	/*
	 * 手書き機能用Viewクラス
	 */
	private HandDrawView mDrawView = null;

	/**
	 * Values read by GuidanceActivity: layout, title, guidance text and guidance progress step 4.
	 */
	public EffectPhotoActivity() {
		idLayout = R.layout.photo_effect;
		idTitle = R.string.txt_photo0006;
		idGuidTxt = R.string.txt_guid0001_6;
		iGuidProgress = 4;
	}

	@Override
	protected void initButtons() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 前画面から、変数受け取り
		recieveSelectTypeInfo(savedInstanceState);

		// mMenuPanel2 stays null when neither saved state nor intent extras exist, and then no
		// views are built.
		if (mMenuPanel2 != null) {
			Lgi(getLocalClassName(), "^^^ onCreate");
			int itp;
			PhotoEditData dat = mMenuPanel2.getPhotoData();
			itp = dat.getSizetype();
			// The edit area is the media size chosen by the size index, MEDIA_WIDTH[itp] by
			// MEDIA_HEIGHT[itp] pixels.
			mEditView = new MakeFreeEditView(this, new Rect(0, 0,
					SelectMediaSizeActivity.MEDIA_WIDTH[itp],
					SelectMediaSizeActivity.MEDIA_HEIGHT[itp]));
			mDrawView = new HandDrawView(this, true);
			mDrawView.setNameOfDraw(getLocalClassName());
			mDrawView.setOnMyEvent(mCBDrawArea);
			// くっつけようとしている先
			FrameLayout frame = (FrameLayout) findViewById(R.id.frm_lay_center);
			if (mEditView != null && frame != null) {
				mEditView.setHandDrawView(mDrawView, null);
				mEditView.setEditMode(4);
				mEditView.setOnMyEvent(mViewArea); // 移動、拡大、回転
				// Both views are inserted at index 0, so mEditView, added second, ends up beneath
				// mDrawView and the draw view sits on top.
				frame.addView(mDrawView, 0, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				frame.addView(mEditView, 0, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				if (mBmPhotoStamp == null) {
					mMenuPanel1 = new MenuPanel1(this, dat.getEffectType(),
							((dat.getClipResult() != 0) ? true : false));
					mMenuPanel1.setOnEventCallBack(mMenuPanel2
							.getOnEventCallBack());
					setZoomParam(mEditView,
							SelectMediaSizeActivity.MEDIA_WIDTH[itp],
							SelectMediaSizeActivity.MEDIA_HEIGHT[itp], itp);
					setDrawScrollButtonEvent();
					//////// 加工後のイメージを更新 ////////////////////
					if (savedInstanceState != null) {
						// On a fresh start the stamp arrives with the processing result instead;
						// after recreation it is reloaded from the temp file here.
						redrawResultImage(dat.getSizetype());
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Lge("EffectPhAct", "*******onResume******************** proc:" + mbproc);

		if (!mbproc) {
			mbproc = true;
			processImage();
		}
		if (mMenuPanel2 != null) {
			PhotoEditData dat = mMenuPanel2.getPhotoData();
			// This runs after processImage has been called and drops any flag held in the upper 16
			// bits. For example, 0x000200A0 becomes 0x00A0.
			dat.setEffectType(0xffff&dat.getEffectType()); // 上位16ビットを落とす
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//////// restore ////////////////////////
		mbproc = savedInstanceState.getBoolean(FIRST_PROCESSFLG, false);
		mbEnaOperate = savedInstanceState.getBoolean("ena_operate", false);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//////// save ////////////////////////
		outState.putBoolean(FIRST_PROCESSFLG, mbproc);
		outState.putBoolean("ena_operate", mbEnaOperate);
		if (mMenuPanel2 != null) {
			PhotoEditData dat = mMenuPanel2.getPhotoData();
			if (dat != null) {
				// Saved so that recieveSelectTypeInfo can rebuild the panel from it instead of
				// resetting the parameters from the intent.
				outState.putSerializable("PhotoEditData", dat);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs for every result, OK or not, so the handed-off bitmaps are released and input
		// is re-enabled before the outcome is checked.
		mBmProcImage = null;
		mBmTegaki = null;
		mbEnaOperate = true;
		if (mMenuPanel2 != null) {
			mMenuPanel2.enableInput(true);
		}
		// If the child was cancelled or failed, enableKettei is called on mMenuPanel1 and the
		// current image stays.
		if (RESULT_OK != resultCode) {
			if (mMenuPanel1 != null) {
				mMenuPanel1.enableKettei(true);
			}
			return;
		}
		// When the confirm screen returns OK, this screen also returns OK and closes.
		if (MYID_CONFIRM == requestCode) {
			Lge("EffectPhotoAct", "onActivityResult 確認OK!!");
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			finish();
		}

		if (0x0FFFFFFF == requestCode) {
			recieveProcessResult(data);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Lge("EffectPhAct", "onDestroy---xxx---");
		if (mBmPhotoStamp != null) {
			mBmPhotoStamp.recycle();
			mBmPhotoStamp = null;
		}
		if (mMenuPanel1 != null) {
			mMenuPanel1.destroy();
		}
		if (mMenuPanel2 != null) {
			mMenuPanel2.destroy();
		}
	}

	/*
	 * キーイベントのフック
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is swallowed on key down and acted on at key up. One press therefore leaves the
		// screen once, going back to effect selection with the current data instead of the default
		// finish.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				returnSelectEffectTypeActivity();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 画像加工完了後の処理
	 * 
	 * @param data
	 */
	private void recieveProcessResult(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			PhotoEditData res = (PhotoEditData) extras
					.getSerializable("PhotoEditData");
			if (res != null) {
				// 加工後教授データで画面更新
				int eftyp = res.getEffectType();
				// Upper bits equal to 0x0001 lead to saving. For example, 0x000100A0 opens
				// ConfirmSaveActivity, while 0x000000A0 updates the panel's effect type and
				// redraws.
				if (0x00010000 == (eftyp & 0xffff0000)) {
					startConfirmSaveActivity();
				} else {
					//////// 写真合成用コードセット
					mMenuPanel2.updateEffectType(eftyp);

					//////// 加工後のイメージを更新 ////////////////////
					redrawResultImage(res.getSizetype());
				}
			}
		}
	}

	/**
	 * 結果のイメージを更新し表示
	 */
	private void redrawResultImage(int sizeType) {
		int w = SelectMediaSizeActivity.MEDIA_WIDTH[sizeType];
		int h = SelectMediaSizeActivity.MEDIA_HEIGHT[sizeType];
		// The old bitmap is kept until the new one is assigned and is recycled only after the
		// swap, so mBmPhotoStamp never refers to the recycled one.
		Bitmap bmold = mBmPhotoStamp;
		mBmPhotoStamp = StampFileManager.loadEditResultTemp(this);
		if (mBmPhotoStamp == null) {
			Lge("EffectPhAct", "***** ResultBmp Null");
			// With no temp result, a blank media-sized bitmap is shown instead. It uses ARGB_4444
			// below API 13 and ARGB_8888 from API 13 on.
			mBmPhotoStamp = Bitmap
					.createBitmap(
							w,
							h,
							(Build.VERSION.SDK_INT < 13) ? Bitmap.Config.ARGB_4444
									: Bitmap.Config.ARGB_8888);
		}

		if (bmold != null)
			bmold.recycle();
		if (mEditView != null) {
			mEditView.addFrame(mBmPhotoStamp, false);
		}
	}

	/**
	 * 前画面から受け取ったデータ
	 */
	private void recieveSelectTypeInfo(Bundle sv) {
		PhotoEditData save = null;
		if (sv != null) {
			save = (PhotoEditData) sv.getSerializable("PhotoEditData");
		}
		// Saved state wins over intent extras, so a recreated screen keeps its adjusted
		// parameters.
		if (save != null) {
			mMenuPanel2 = new EffectMenuPanel2(this, save);
			mMenuPanel2.setOnPhotoMenuCallBack(mFooter);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				/*
				 * 前画面から、変数受け取り
				 */
				PhotoEditData dat = (PhotoEditData) extras
						.getSerializable("PhotoEditData");
				// Without passed data, effect type 0x0010 is used, and the switch below gives it
				// ThVal 128.
				if (dat == null) {
					dat = new PhotoEditData(false);
					dat.setEffectType(0x0010);
				}
				// Every parameter except ThVal is cleared first. The range rules and the switch
				// then set only what each type needs, and a type set nowhere below, such as
				// 0x0050, keeps the incoming ThVal.
				int eftyp = dat.getEffectType();
				//////// 加工パラメータを定義
				dat.setThVal2(0);
				dat.setThVal3(0);
				dat.setEdgeWidth(0);
				dat.setEffectFlag(0);
				dat.setHankofuVal(0);
				dat.setHankofuVal2(0);

				if (0x0070 <= eftyp && eftyp <= 0x0090)
					dat.setHankofuVal(25);
				if (0x00A0 <= eftyp && eftyp <= 0x00c0) {
					dat.setThVal(236);
					dat.setThVal2(0);
					dat.setThVal3(255);
				}
				// For codes from 0x00d0 up, the edge width depends on whether the photo was cut.
				// The flag is 16 unless the switch replaces it.
				if (0x00d0 <= eftyp) {
					if (dat.getClipResult() > 0 /* カットされたとき */) {
						dat.setEdgeWidth(40);
					} else {
						dat.setEdgeWidth(0);
					}
					dat.setEffectFlag(16);
				}
				//////// 効果別に加工用変数を定義
				switch (dat.getEffectType()) {
				// The switch runs after the range rules and can override them. For example, 0x00e0
				// with a cut photo gets edge width 40 and flag 16 above, then flag 4, ThVal 236,
				// ThVal2 0x38 and ThVal3 0x70 here. 0x0090 also keeps HankofuVal 25 from the range
				// rule.
				case 0x0010:
				case 0x00d0:
					dat.setThVal(128);
					break;
				case 0x0020:
				case 0x0080:
					dat.setThVal(242);
					dat.setThVal2(0);
					dat.setEdgeWidth(0);
					break;
				case 0x0030:
				case 0x0090:
				case 0x00e0:
					dat.setEffectFlag(4);
					dat.setThVal(236);
					dat.setThVal2(0x38);
					dat.setThVal3(0x70);
					break;
				case 0x0040:
					dat.setThVal(104);
					break;
				case 0x0060:
					dat.setThVal(168);
					break;
				case 0x0070:
					dat.setHankofuVal(25);
					dat.setHankofuVal2(0);
					dat.setThVal(128);
					dat.setEdgeWidth(0);
					break;
				case 0x0000:
				case 0x0050:
				case 0x00b0:
				default:
					break;
				}
				//////// 写真合成用コードセット
				mMenuPanel2 = new EffectMenuPanel2(this, dat);
				mMenuPanel2.setOnPhotoMenuCallBack(mFooter);
			}
		}
	}

	/**
	 * Passes the current parameters to SelectEffectTypeActivity and finishes, rather than
	 * returning a result.
	 */
	private void returnSelectEffectTypeActivity() {
		Intent intent = new Intent(getApplicationContext(),
				SelectEffectTypeActivity.class);
		if (intent != null) {
			PhotoEditData dat = mMenuPanel2.getPhotoData();
			intent.putExtra("PhotoEditData", dat);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * 保存確認画面へ遷移
	 */
	private void startConfirmSaveActivity() {
		Intent intent = new Intent(getApplicationContext(),
				ConfirmSaveActivity.class);
		if (intent != null) {
			StampItemData content = new StampItemData((byte) 2,
					1);
			PhotoEditData dat = mMenuPanel2.getPhotoData();
			content.setBmpSizeType(dat.getSizetype());
			content.setEndStep(6);
			intent.putExtra("ViewContents", content);
			// The result comes back as MYID_CONFIRM, and on OK this screen finishes with OK.
			startActivityForResult(intent, MYID_CONFIRM);
		}
	}

	/*
	 * 手書きオンオフ
	 */
	private void setDrawScrollButtonEvent() {
		mDrawScroll = (ToggleButton) findViewById(R.id.toggle_drawonoff);

		if (mDrawScroll != null) {
			// The toggle starts checked but hidden. The pen and eraser callbacks show it, and
			// onExitHandDraw hides it again. Unchecking it turns off drawing touches and closes
			// the balloon.
			mDrawScroll.setChecked(true);
			mDrawScroll.setVisibility(View.INVISIBLE);
			mDrawScroll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mDrawScroll.isChecked()) {
						if (mDrawView != null) {
							mDrawView.enableTouch(true);
						}
					} else {
						if (mDrawView != null) {
							mDrawView.enableTouch(false);
						}
						if (mMenuPanel2 != null) {
							mMenuPanel2.hideBalloon();
						}
					}
				}
			});
		}
	}

	/**
	 * ガイダンス文言を再設定
	 * 
	 * @param flg
	 *            true:手書きガイダンス false:編集ガイダンス
	 */
	private void resetGuidance(boolean flg) {
		// flg picks the guidance text, then changeGuidText shows it.
		if (flg) {
			idGuidTxt = R.string.txt_guid0001_6te;
		} else {
			idGuidTxt = R.string.txt_guid0001_6;
		}
		changeGuidText();
	}

	/**
	 * 加工処理開始
	 */
	private void processImage() {
		if (mMenuPanel2 != null) {
			Intent intent = new Intent(this, ProcessImageActivity.class);
			if (intent != null) {
				PhotoEditData dat = mMenuPanel2.getPhotoData();
				intent.putExtra("PhotoEditData", dat);
				//////// イメージを読み込み
				mBmProcImage = StampFileManager.loadRectPhotoTemporary(this);
				// The photo is loaded into the static field before launch. The result returns with
				// request code 0x0FFFFFFF.
				startActivityForResult(intent, 0x0FFFFFFF);
			}
		}

	}

	/*
	 * 移動、拡大、回転のViewのハンドラ
	 */
	private final MakeFreeEditView.OnMyEvent mViewArea = new MakeFreeEditView.OnMyEvent() {

		/**
		 * ダブルタップしたとき
		 * 
		 * @param item
		 * @param index
		 */
		@Override
		public void DoubleTap(MakeFreeEditView.ItemInfo item, int index) {
			Lgd("EffectPhoto", "DoubleTap");
		}

		/**
		 * スクロールを拡大縮小/移動/回転したとき
		 */
		@Override
		public void TouchScroll() {
			// Any move, scale or rotate closes the balloon and turns all menu icons off.
			if (mMenuPanel2 != null) {
				mMenuPanel2.hideBalloon();
				mMenuPanel2.setAllOffIcon();
			}
		}

		@Override
		public void ModifyItem(int mode) {
		}

	};

	/*
	 * 手書きのハンドラ
	 */
	private final HandDrawView.OnMyEvent mCBDrawArea = new HandDrawView.OnMyEvent() {

		/**
		 * タッチして描画したとき
		 */
		@Override
		public void TouchDraw() {
			mMenuPanel2.hideBalloon();
		}

		// A finished stroke is logged with -2 at destIndex - 1. undo(true) is used here only for
		// its count, which decides whether the undo button is enabled.
		@Override
		public void onAddPath(int destIndex) {
			//描いた線をUndo履歴に登録
			mEditView.AddEditLogHnd(-2, destIndex - 1);
			boolean enable = (mEditView.undo(true) > 0) ? true : false;
			mMenuPanel2.enableUndo(enable);
		}

		@Override
		public void onMacroUndo() {

		}

	};

	/*
	 * メニューのハンドラ
	 */
	private final EffectMenuPanel2.OnCallBack mFooter = new EffectMenuPanel2.OnCallBack() {

		@Override
		public void onChangeStatus(int status, boolean retry) {
			Lge("EffectPhAct", "onChangeStatus:" + status);
			// Status 4 captures the current hand drawing into mBmTegaki for handoff.
			if (4 == status) {
				mBmTegaki = mEditView.getHandImage();
			}
			// A retry starts only when mbEnaOperate is set. It disables input until
			// onActivityResult turns input back on.
			if (mbEnaOperate && retry) {
				mbEnaOperate = false;
				if (mMenuPanel2 != null) {
					mMenuPanel2.enableInput(false);
				}
				processImage();
			}
		}

		@Override
		public void onUndoTegaki() {
			/*
			 * 一度の実行による戻す操作を1個分実施する．
			 *
			 */
			boolean enable = (mEditView.undo(false) > 0) ? true
					: false;
			// undo(false) performs one step, and the returned count then enables or disables the
			// button.
			mMenuPanel2.enableUndo(enable);
		}

		@Override
		public void onBlackPen(float width) {
			resetGuidance(true);
			// Black pen, white pen and eraser all switch the edit view to mode 8, show the toggle
			// checked and enable drawing touches.
			mEditView.setEditMode(8);
			mEditView.selectBlackPen();
			mEditView.setPenWidth(width);

			if (mDrawScroll != null) {
				mDrawScroll.setChecked(true);
				mDrawScroll.setVisibility(View.VISIBLE);
			}
			if (mDrawView != null) {
				mDrawView.enableTouch(true);
			}

		}

		@Override
		public void onWhitePen(float width) {
			resetGuidance(true);
			mEditView.setEditMode(8);
			mEditView.selectWhitePen();
			mEditView.setPenWidth(width);

			if (mDrawScroll != null) {
				mDrawScroll.setChecked(true);
				mDrawScroll.setVisibility(View.VISIBLE);
			}
			if (mDrawView != null) {
				mDrawView.enableTouch(true);
			}
		}

		@Override
		public void onEraser(float width) {
			resetGuidance(true);
			mEditView.setEditMode(8);
			mEditView.selectEraser();
			mEditView.setPenWidth(width);

			if (mDrawScroll != null) {
				mDrawScroll.setChecked(true);
				mDrawScroll.setVisibility(View.VISIBLE);
			}
			if (mDrawView != null) {
				mDrawView.enableTouch(true);
			}
		}

		@Override
		public void onToTrash() {
			// Clearing all drawing is logged like a stroke but with index -1. The button state
			// then follows the undo(true) count.
			mEditView.eraseAllHandDraw();
			int destIndex = -1;
			mEditView.AddEditLogHnd(-2, destIndex);
			if (mMenuPanel2 != null) {
				boolean enable = (mEditView.undo( true) > 0) ? true : false;
				mMenuPanel2.enableUndo(enable);
			}

		}

		@Override
		public void onExitHandDraw() {
			// Restores the editing guidance and mode 4. The drawing view's touch state is left as
			// it was.
			resetGuidance(false);
			mEditView.setEditMode(4);
			mDrawScroll.setVisibility(View.INVISIBLE);
		}

	};

};
