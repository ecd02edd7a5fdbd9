/*
 * Lets the user type a text stamp and, unless started in the no-property mode, choose horizontal
 * or vertical writing, black or white colour, and one of three positions, then returns the result
 * to the caller. onCreate reads the mode and an optional StampItemData from the intent extras,
 * fills the EditText and the toggle buttons from that data, and wires their listeners. Each toggle
 * group acts as a radio group: a click listener forces its own button on and switches the other
 * buttons in the group off. When the touch handler of the header's right button gets 1 from
 * onoffButtonImg, it builds a DataText from the current widget states, wraps it in a StampItemData
 * under DATKEY_ITEM, sets RESULT_OK and finishes.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * <pre>
 * テキスト入力可能なアクティビティ。
 * 文字入力したテキストを編集・プロパティ設定し、出力データとして確定した際の処理を行う。
 * </pre>
 *
 */

public class InputTextActivity extends GuidanceActivity {

	// {{ Data

	// 呼び出し側へ返すスタンプアイテム
	public static final String DATKEY_ITEM = "TextItemInput";

	// 動作モード
	public static final String DATKEY_INP_MD = "TextInputMode";

	// 動作モード定数：不明
	public static final int TX_INP_UNKNOWN = -1;

	// 動作モード定数：プロパティなし
	public static final int TX_INP_NOPROP = 0;

	// 動作モード
	private int mMode = TX_INP_UNKNOWN;

	// 完了アイコン
	private Bitmap[] mFinishIcon = new Bitmap[2];

	// 「クリア」アイコン
	private Drawable mIconInputInit = null;

	// }}

	/**
	 * 画面内の各種コントローラのリソースIDを設定する。
	 */
	public InputTextActivity() {
		// The layout and title ids go into fields inherited from GuidanceActivity; set in the
		// constructor, they are in place before onCreate runs.
		idLayout = R.layout.input_text;
		idTitle = R.string.hd_title_txtinput;
	}

	/** {@inheritDoc} */
	@Override
	protected void initHeaderView() {

		super.initHeaderView();

		// ガイダンスバー
		ImageView btn = (ImageView) findViewById(R.id.hd_guidance_bar);
		// GONE rather than INVISIBLE, so the hidden guidance bar takes no room in the header.
		if (btn != null)
			btn.setVisibility(View.GONE);
	}

	/** {@inheritDoc} */
	@Override
	protected void initButtons() {

		// 右ボタン
		mImgR_Btn = (ImageView) findViewById(R.id.hd_right_img);
		if (mImgR_Btn != null) {

			// 右ボタンを「完了」として出力データを生成し前画面へ遷移する
			mImgR_Btn.setImageBitmap(mEditIcon[0]);
			mImgR_Btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean next = true;
					// The return code of onoffButtonImg decides both whether the input is
					// confirmed and whether the touch is consumed.
					int rt = onoffButtonImg(event, (ImageView) view, mEditIcon);

					// 文字入力内容確定から前画面へ遷移する場合、アクティビティの処理を完了する
					if (1 == rt) {
						// The item is built from the widget states at the moment of confirmation,
						// not from the data passed in, so every change made on screen is
						// reflected.
						DataText dt = inputDataText();
						StampItemData dat = new StampItemData(dt);
						Intent intent = new Intent();
						// onCreate reads the incoming item under this same key, so the caller gets
						// the edited item back under the key it sent.
						intent.putExtra(DATKEY_ITEM, dat);
						setResult(RESULT_OK, intent);
						finish();
					}

					// Only a return code of -1 flips the result to false and leaves the touch
					// unconsumed; a code of 0 or 1 returns true.
					next = (-1 == rt) ? !next : next;
					return next;
				}
			});

			// 右ボタンテキスト
			TextView txt = (TextView) findViewById(R.id.hd_right_txt);
			if (txt != null)
				txt.setText(getString(R.string.hd_btn_complete));

		}

	}

	/**
	 * Activityの生成
	 * <p>
	 * 各EditTextボックス毎にTextChangedEvent(テキスト追加時、変更時、削除時)を設定
	 * </p>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		DataText dat = null;
		if (extras != null) {
			// 動作モード設定
			mMode = extras.getInt(DATKEY_INP_MD, TX_INP_UNKNOWN);

			StampItemData item;
			item = (StampItemData) extras.getSerializable(DATKEY_ITEM);
			if (null != item) {
				// dat stays null when no item was sent, and both setup methods then fall back to
				// horizontal, black and the middle position.
				dat = item.getDataText();
			}

		}

		// テキスト入力欄のイベント設定
		setEditTextEvent(dat);

		// 編集・プロパティ設定ボタン押下時のイベント
		setButtonEvent(dat);
	}

	/**
	 * OnDestroyイベント処理 Activity破棄時に呼び出される
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// ボタンアイコンを解放
		for (int i = 0; i < mFinishIcon.length; i++) {
			if (null != mFinishIcon[i]) {
				mFinishIcon[i].recycle();
				mFinishIcon[i] = null;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// ハードキー動作を許可
		return super.dispatchKeyEvent(event);
	}

	/**
	 * <pre>
	 * 縦書き/横書きのON/OFF状態により
	 * トグルボタンの左右/上下位置のアイコンを切り替える
	 * 
	 * 縦→アイコン：上、真ん中、下
	 * 横→アイコン：左、真ん中、右
	 * </pre>
	 */
	private void initToggleBackground(int vid, int resid) {
		// Besides setting the icon, this always unchecks the button, so callers must restore the
		// position selection afterwards with setLocation.
		ToggleButton btn = (ToggleButton) findViewById(vid);
		if (null != btn) {
			btn.setBackgroundResource(resid);
			btn.setChecked(false);
		}
	}

	// レイアウト設定
	private void setLocation(byte val) {
		ToggleButton left_up = (ToggleButton) findViewById(R.id.togglePosLT);
		ToggleButton  mid = (ToggleButton) findViewById(R.id.togglePosCC);
		ToggleButton right_down = (ToggleButton) findViewById(R.id.togglePosRB);
		// Nothing changes unless all three position toggles are found.
		if (null != left_up && null != mid && null != right_down) {
			// 0 selects the left/top button and 2 the right/bottom button. Any other value falls
			// to the middle, so a layout of 5 checks the middle button.
			switch(val) {
			case 0:
				left_up.setChecked(true);
				mid.setChecked(false);
				right_down.setChecked(false);
				break;
			case 2:
				right_down.setChecked(true);
				left_up.setChecked(false);
				mid.setChecked(false);
				break;
			default:
				mid.setChecked(true);
				left_up.setChecked(false);
				right_down.setChecked(false);
				break;
			}
		}
	}

	/**
	 * プロパティ設定ボタン押下時イベント
	 * <p>
	 * 編集・プロパティ設定時の処理設定
	 * 各トグルボタン押下時のイベントを設定
	 * </p>
	 */
	private void setButtonEvent(DataText dt) {

		// プロパティなしモード
		if (mMode == TX_INP_NOPROP) {

			// プロパティ設定レイアウトは表示しない
			RelativeLayout layTxProp = (RelativeLayout) findViewById(R.id.rel_lay_tx_prop);
			// The panel is only hidden. Its toggles keep whatever checked states the layout gives
			// them, and inputDataText still reads them.
			if (null != layTxProp) {
				layTxProp.setVisibility(View.GONE);
			}

		} else {

			// プロパティありモード
			// 横書きボタン押下時のイベント
			ToggleButton H_ToggleButton = (ToggleButton) findViewById(R.id.toggleDirH);
			if (H_ToggleButton != null) {
				// With no incoming item, horizontal is the default direction.
				if (null == dt) {
					H_ToggleButton.setChecked(true);
				}else{
					H_ToggleButton.setChecked(!dt.isVertical());
				}
				H_ToggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ToggleButton V_ToggleButton = (ToggleButton) findViewById(R.id.toggleDirV);
						if (null != V_ToggleButton) {
							((ToggleButton) arg0).setChecked(true);
							// Icons and position are reset only on an actual switch from vertical;
							// clicking horizontal while it is already on changes nothing else.
							if (V_ToggleButton.isChecked()) {
								V_ToggleButton.setChecked(false);
								initToggleBackground(R.id.togglePosLT,
										R.drawable.togle_btn_ps_lef);
								initToggleBackground(R.id.togglePosCC,
										R.drawable.togle_btn_ps_mdh);
								initToggleBackground(R.id.togglePosRB,
										R.drawable.togle_btn_ps_rig);
								// Switching direction resets the position to the middle, value 1.
								setLocation((byte) 1);
							}
						}
					}
				});
			}

			// 縦書きボタン押下時のイベント
			ToggleButton V_ToggleButton = (ToggleButton) findViewById(R.id.toggleDirV);
			if (V_ToggleButton != null) {
				if (null == dt) {
					V_ToggleButton.setChecked(false);
				}else{
					V_ToggleButton.setChecked(dt.isVertical());
				}
				V_ToggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ToggleButton H_ToggleButton = (ToggleButton) findViewById(R.id.toggleDirH);
						if (null != H_ToggleButton) {
							((ToggleButton) arg0).setChecked(true);
							// Mirror of the horizontal handler: the position icons become top,
							// middle and bottom, and the position resets to the middle.
							if (H_ToggleButton.isChecked()) {
								H_ToggleButton.setChecked(false);
								initToggleBackground(R.id.togglePosLT,
										R.drawable.togle_btn_ps_top);
								initToggleBackground(R.id.togglePosCC,
										R.drawable.togle_btn_ps_mdv);
								initToggleBackground(R.id.togglePosRB,
										R.drawable.togle_btn_ps_bot);
								setLocation((byte) 1);
							}
						}
					}
				});
			}

			// 編集・プロパティ設定の「色」ボタンを黒色に設定する
			ToggleButton colorToggleButton = (ToggleButton) findViewById(R.id.toggleBlack);
			if (colorToggleButton != null) {
				// With no incoming item, black is the default colour.
				if (null == dt) {
					colorToggleButton.setChecked(true);
				}else{
					colorToggleButton.setChecked(dt.isBlack());
				}
				colorToggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						((ToggleButton) arg0).setChecked(true);
						// With the clicked black button forced on, the white button is switched
						// off so a single colour stays selected; the white handler does the
						// reverse.
						ToggleButton ColorToggleButton = (ToggleButton) findViewById(R.id.toggleWhite);
						if (null != ColorToggleButton) {
							ColorToggleButton.setChecked(false);
						}
					}
				});
			}

			// 編集・プロパティ設定の「色」ボタンを白色に設定する
			ToggleButton ColorToggleButton = (ToggleButton) findViewById(R.id.toggleWhite);
			if (ColorToggleButton != null) {
				if (null == dt) {
					ColorToggleButton.setChecked(false);
				}else{
					ColorToggleButton.setChecked(!dt.isBlack());
				}
				ColorToggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						((ToggleButton) arg0).setChecked(true);
						ToggleButton colorToggleButton = (ToggleButton) findViewById(R.id.toggleBlack);
						if (null != colorToggleButton) {
							colorToggleButton.setChecked(false);
						}
					}
				});
			}

			// トグルボタンの左/右/上/下アイコンの初期化
			if (null != dt) {
				// The icon set follows the incoming direction, so the position buttons read
				// top/middle/bottom for vertical text and left/middle/right for horizontal text.
				boolean isVertical = dt.isVertical();
				if (isVertical) {
					// 縦書き
					initToggleBackground(R.id.togglePosLT,
							R.drawable.togle_btn_ps_top);
					initToggleBackground(R.id.togglePosCC,
							R.drawable.togle_btn_ps_mdv);
					initToggleBackground(R.id.togglePosRB,
							R.drawable.togle_btn_ps_bot);
				} else {
					// 横書き
					initToggleBackground(R.id.togglePosLT,
							R.drawable.togle_btn_ps_lef);
					initToggleBackground(R.id.togglePosCC,
							R.drawable.togle_btn_ps_mdh);
					initToggleBackground(R.id.togglePosRB,
							R.drawable.togle_btn_ps_rig);
				}
				
				// レイアウトボタンのオン/オフ設定
				setLocation(dt.getLayout());
			} else {
				initToggleBackground(R.id.togglePosLT,
						R.drawable.togle_btn_ps_lef);
				initToggleBackground(R.id.togglePosCC,
						R.drawable.togle_btn_ps_mdh);
				initToggleBackground(R.id.togglePosRB,
						R.drawable.togle_btn_ps_rig);
				// With no item, the buttons get horizontal icons and the middle position.
				setLocation((byte) 1);
			}

			// 中央ボタン押下時のイベント
			ToggleButton MiddleToggleButton = (ToggleButton) findViewById(R.id.togglePosCC);
			if (MiddleToggleButton != null) {
				if (null == dt) {
					MiddleToggleButton.setChecked(true);
				}else{
					// The stored layout value is re-applied, with 1 meaning middle, 0 left/top and
					// 2 right/bottom, matching the values inputDataText writes back.
					MiddleToggleButton.setChecked(1 == dt.getLayout());
				}
				MiddleToggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						((ToggleButton) arg0).setChecked(true);
						// After the middle button is forced on, the other two position buttons are
						// switched off so only the middle stays selected.
						ToggleButton LeftToggleButton = (ToggleButton) findViewById(R.id.togglePosLT);
						if (null != LeftToggleButton) {
							LeftToggleButton.setChecked(false);
						}
						ToggleButton RightToggleButton = (ToggleButton) findViewById(R.id.togglePosRB);
						if (null != RightToggleButton) {
							RightToggleButton.setChecked(false);
						}
					}
				});
			}

			// 左上ボタン押下時のイベント
			ToggleButton LeftToggleButton = (ToggleButton) findViewById(R.id.togglePosLT);
			if (LeftToggleButton != null) {
				if (null == dt) {
					LeftToggleButton.setChecked(false);
				}else{
					LeftToggleButton.setChecked(0 == dt.getLayout());
				}
				LeftToggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						((ToggleButton) arg0).setChecked(true);
						ToggleButton MiddleToggleButton = (ToggleButton) findViewById(R.id.togglePosCC);
						if (null != MiddleToggleButton) {
							MiddleToggleButton.setChecked(false);
						}
						ToggleButton RightToggleButton = (ToggleButton) findViewById(R.id.togglePosRB);
						if (null != RightToggleButton) {
							RightToggleButton.setChecked(false);
						}
					}
				});
			}

			// 右下ボタン押下時のイベントを設定
			ToggleButton RightToggleButton = (ToggleButton) findViewById(R.id.togglePosRB);
			if (RightToggleButton != null) {
				if (null == dt) {
					RightToggleButton.setChecked(false);
				}else{
					RightToggleButton.setChecked(2 == dt.getLayout());
				}
				RightToggleButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						((ToggleButton) arg0).setChecked(true);
						ToggleButton MiddleToggleButton = (ToggleButton) findViewById(R.id.togglePosCC);
						if (null != MiddleToggleButton) {
							MiddleToggleButton.setChecked(false);
						}
						ToggleButton LeftToggleButton = (ToggleButton) findViewById(R.id.togglePosLT);
						if (null != LeftToggleButton) {
							LeftToggleButton.setChecked(false);
						}
					}
				});
			}
		}
	}

	/**
	 * EditText用のTextChangedEvent(テキスト追加時、変更時、削除時)
	 */
	private void setEditTextEvent(DataText dt) {

		// 「クリア」アイコン
		mIconInputInit = getResources().getDrawable(
				android.R.drawable.presence_offline);
		// setCompoundDrawables draws the drawable within its own bounds, so without these
		// intrinsic-size bounds the clear icon would not appear.
		mIconInputInit.setBounds(0, 0, mIconInputInit.getIntrinsicWidth(),
				mIconInputInit.getIntrinsicHeight());

		final EditText editText = (EditText) findViewById(R.id.inp_text);
		if (editText != null) {

			// テキストが存在する場合は入力したテキストを編集・プロパティ画面に表示する
			if (dt != null) {
				editText.setText(dt.getText());

				// At start the clear icon is shown only for non-empty text; after that,
				// afterTextChanged keeps it in step with the content.
				if (!TextUtils.isEmpty(dt.getText())) {
					// クリアアイコンを表示
					editText.setCompoundDrawables(null, null, mIconInputInit,
							null);
				}
			}

			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					// The text is read from the EditText itself rather than the Editable argument.
					// An empty string removes all compound drawables; anything else shows the
					// clear icon on the right.
					String s = editText.getText().toString();
					if (TextUtils.isEmpty(s))
						editText.setCompoundDrawables(null, null, null, null);
					else
						// クリアアイコンを表示する
						editText.setCompoundDrawables(null, null,
								mIconInputInit, null);
				}
			});
			// クリアボタン押下時のイベントを設定
			editText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// This always returns false, so the EditText still handles the touch itself
					// (cursor placement, keyboard), and the clear check runs only on finger
					// release.
					boolean resultFlg = false;
					if (event.getAction() == MotionEvent.ACTION_UP)
						ClearInputText(event, editText);
					return resultFlg;
				}
			});
		}
	}

	/**
	 * 現在入力しているテキストをクリアする
	 */
	private void ClearInputText(MotionEvent event, EditText editText) {
		// クリアアイコンの領域
		final int nTextEnd = editText.getWidth() - editText.getPaddingRight()
				- mIconInputInit.getIntrinsicWidth();
		// エディットボックスのセンター位置
		final int nEditCenter = editText.getHeight() / 2;
		// 画像の半分のサイズ
		final int nIconCenter = mIconInputInit.getIntrinsicHeight() / 2;
		// クリアアイコンの上下位置
		final int nBtnTop = nEditCenter - nIconCenter;
		// The hit area is everything right of the icon's left edge, within a band of icon height
		// centred vertically. For example, width 400, right padding 10, a 32×32 icon and height 80
		// give nTextEnd 358 and a y band of 24 to 56, so a release at (370, 40) clears and one at
		// (370, 60) does not. The check runs even when the icon is hidden, but the text is then
		// already empty.
		final int nBtnBottom = nEditCenter + nIconCenter;

		// クリアアイコンのタッチチェック
		if (event.getX() > nTextEnd && event.getY() > nBtnTop
				&& event.getY() < nBtnBottom)
			editText.setText("");
	}

	/**
	 * 生成したテキストアイテムを返す
	 * 
	 * @return 生成テキストアイテムデータ
	 */
	private DataText inputDataText() {
		DataText txt = new DataText();
		EditText editText = (EditText) findViewById(R.id.inp_text);
		txt.setText(editText.getText().toString());

		// 縦書き/横書き
		ToggleButton tb = (ToggleButton) findViewById(R.id.toggleDirV);
		// Vertical mode comes from the vertical toggle alone; the horizontal toggle is never read.
		if (null != tb) {
			txt.setVerticalMode(tb.isChecked());
		}

		// 文字色
		tb = (ToggleButton) findViewById(R.id.toggleBlack);
		// Likewise only the black toggle is read, and an unchecked black button means white.
		if (null != tb) {
			txt.setBlackMode(tb.isChecked());
		}

		// レイアウト
		byte lmd = 1;
		// Layout starts at 1 (middle). The left/top button overrides it with 0 and then the
		// right/bottom button with 2, so if both were checked 2 wins, and if none is checked the
		// value stays 1.
		tb = (ToggleButton) findViewById(R.id.togglePosLT);
		if (null != tb && tb.isChecked()) {
			lmd = 0;
		} 
		tb = (ToggleButton) findViewById(R.id.togglePosRB);
		if (null != tb && tb.isChecked()) {
			lmd = 2;
		}
		txt.setLayout(lmd);

		// Font type 0 and the first entry of SelectFontActivity.FONT_NAMES are always written,
		// since this screen offers no font choice.
		txt.setFontType(0);
		txt.setTypeName( SelectFontActivity.FONT_NAMES[0] ,false );

		return txt;
	}

}
