/*
 * Provides a dialog preference for editing the port/device name or one of two SSIDs in a
 * single-line text field, and saves the text on OK. When the dialog view is created, initTextInput
 * reads the current value and limits from the hosting DeviceSettingActivity and chooses them by
 * preference key. A TextWatcher then checks each edit against a UTF-8 byte limit and an optional
 * regex, and puts the last accepted text back when a check fails. enableOkButton enables OK only
 * for non-empty text, and in SSID mode only when the text has no leading or trailing space.
 */
package jp.co.dradania.vp.stcad10;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class SettingTextPref extends DialogPreference{
//*****************************************************************************
//		Stamp Capture設定画面(テキスト入力)
//*****************************************************************************
	private static final int CH_LEN_HOSTNAME = 31;		//送り先の入力可能文字数
	private static final int CH_LEN_SSID = 32;			//SSIDの入力可能文字数
	
	/**
	 * Handler() binds to the looper of the thread that initialises this class; the revert in
	 * afterTextChanged calls setText through it, so that thread must be the UI thread.
	 */
	private static final Handler mHand = new Handler();

	//メンバー
	private EditText mTxtEdit;			//テキスト入力欄
	private int mMaxLen = 0;			//入力可能文字数
	/**
	 * Set while an edit is being checked. It stays true after a rejected edit until
	 * afterTextChanged has put mstrOldVal back, so the revert's own text change is not checked
	 * again.
	 */
	private boolean mbReplacing = false;//再入力するか
	private int mTextMinLen = 1;		//テキストの最小文字数
	/**
	 * Last text that passed the checks; it is seeded from the edited device data and is what a
	 * rejected edit falls back to.
	 */
	private String mstrOldVal = "";		//前回の値

	private String mRegex = null;		//RegEx
	private boolean mbSSID_mode = false;//SSID入力モードか
	
	public SettingTextPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingTextPref(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void showDialog(Bundle state){
		super.showDialog(state);
			
		Dialog dlg = getDialog();
		if (dlg!=null){
			dlg.setCanceledOnTouchOutside(false);	//ダイアログ外Touchでも閉じない
		}
	}

	@Override
	protected View onCreateDialogView(){
		//レイアウト生成
		LayoutInflater linfl =
				(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// initTextInput and setEditTextListener both need mTxtEdit, so it must be looked up before
		// either is called.
		View view = linfl.inflate(R.layout.device_text_input, null);
		mTxtEdit = (EditText)view.findViewById(R.id.editTextPref);
		
		//テキスト入力領域の初期設定
		initTextInput();
		
		//テキスト入力Listenerの設定
		setEditTextListener();

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		if (positiveResult){
			// Only reached on OK, which enableOkButton keeps disabled while the text is empty or,
			// in SSID mode, starts or ends with a space.
			String textinp = mTxtEdit.getText().toString();
			//対応するListnerがある時*******************************
			if(callChangeListener(textinp)){
				persistString(textinp);		//Preferenceに設定
			}
		}
		super.onDialogClosed(positiveResult);
	}

	//***********************************************************************
	//		テキスト入力領域の初期設定
	//***********************************************************************
	private void initTextInput(){
		mbSSID_mode = false;
		mRegex = null;
		if (mTxtEdit!=null){
			//設定画面Activityの情報を取得
			DeviceSettingActivity pdev = (DeviceSettingActivity)getContext();
			if (pdev==null || pdev.mEditData==null){
				return;
			}
			//キーの設定
			InputFilter[] finp = null;
			// The preference key picks the limit and source value. The name gets 31 characters;
			// both SSIDs get 32 and SSID mode. Only the access point SSID also gets the 0x20 to
			// 0x7f character regex.
			if (getKey().equals(getContext().getString(R.string.dev_set_key_PRTname))){	//Port/Device name
				finp = new InputFilter[]{new InputFilter.LengthFilter(CH_LEN_HOSTNAME)};
				mstrOldVal = pdev.mEditData.getName();
				mMaxLen = CH_LEN_HOSTNAME;
			} else if (getKey().equals(getContext().getString(R.string.dev_set_key_AP_SSID))){	//Access point SSID
				finp = new InputFilter[]{new InputFilter.LengthFilter(CH_LEN_SSID)};
				mstrOldVal = pdev.mEditData.getAP_SSID();
				mMaxLen = CH_LEN_SSID;
				mRegex = "^[\\x20-\\x7f]*$";
				mbSSID_mode = true;
			} else if (getKey().equals(getContext().getString(R.string.dev_set_key_CL_SSID))){	//Client Access point SSID
				finp = new InputFilter[]{new InputFilter.LengthFilter(CH_LEN_SSID)};
				mstrOldVal = pdev.mEditData.getCL_SSID();
				mMaxLen = CH_LEN_SSID;
				mbSSID_mode = true;
			}
			//入力属性の設定
			mTxtEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			//文字列の設定
			mTxtEdit.setText(mstrOldVal);
			//入力文字数の設定
			if (finp!=null){
				mTxtEdit.setFilters(finp);
			}
			//行数設定
			mTxtEdit.setLines(1);
			//OKボタンの設定
			enableOkButton(mstrOldVal);
		}

	}
	
	//***********************************************************************
	//		OKボタンのEnable/Disable制御
	//***********************************************************************
	private void enableOkButton(final String sval){
		boolean btnena = false;
		int ilen = sval.length();
		
		//入力最小文字数との比較
		btnena = (ilen >= mTextMinLen);

		if (mbSSID_mode){
			//SSID専用チェック		先頭/最後にスペースが無いか
			if (ilen>0){	//1文字以上の時
				// Example: " net" or "net " disables OK in SSID mode, while "my net" keeps it
				// enabled.
				String ss = sval.substring(0, 1);
				String se = sval.substring(sval.length()-1, sval.length());
				btnena = btnena && !ss.equals(" ") && !se.equals(" ");
			}
		}

		Dialog dlg = getDialog();
		// The instanceof test also skips a null dialog, which is the case while the view is still
		// being created during initTextInput.
		if (dlg instanceof AlertDialog) {
			Button btn = ((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE);
			btn.setEnabled(btnena);
		}
	}

	//***********************************************************************
	//		テキスト入力Listenerの設定
	//***********************************************************************
	private void setEditTextListener(){
		if (mTxtEdit!=null){
			mTxtEdit.addTextChangedListener(new TextWatcher() {
				//文字の状態を変更される直前に呼びだし
				public void beforeTextChanged(CharSequence s,int start,int count,int after){
				}
				//文字の状態を変更されている最中に呼びだし
				public void onTextChanged(CharSequence s,int start,int before,int count){
					if (!mbReplacing){
						synchronized(this){
							//再入力状態を設定
							mbReplacing = true;
							
							//文字の種類制限
							try {
								String str = s.toString();
								boolean fpattern = true;
								if (mRegex!=null){
									// A null mRegex means any characters are accepted.
									fpattern = str.matches(mRegex);
								}
								byte[] data = str.getBytes("UTF-8");
								//制御コードを許可しない
								//文字列の文字数を確認
								if (fpattern && data.length<=mMaxLen){
									//再入力状態を解除
									mbReplacing = false;
									//前回の文字列を更新
									mstrOldVal = str;
								}

							} catch (UnsupportedEncodingException e) {
								// On an encoding failure the flag is cleared without updating
								// mstrOldVal, so the edit is left in place.
								e.printStackTrace();
								//再入力状態を解除
								mbReplacing = false;
							}
						}
					}
				}
				//文字の状態を変更された直後に呼びだし
				public void afterTextChanged(Editable s){
					if (mTxtEdit!=null){
						//OKボタンの操作
						String str = mTxtEdit.getText().toString();
						// The OK state is recomputed on every change, including rejected text,
						// before any revert is posted.
						enableOkButton(str);
						//以下は再入力時のみ
						if (mbReplacing){
							//文字数を抑制
							if (!mstrOldVal.equals(str)){
								// The revert is posted through mHand instead of calling setText
								// inside this callback, so the EditText is changed after the
								// current text-change dispatch has finished.
								new Thread(new Runnable() {
									//別スレッドによりメインスレッドに処理を予約
									public void run() {
										mHand.post(new Runnable() {
											public void run() {
												mTxtEdit.setText(mstrOldVal);
											}
										});
									}
								}).start();
							}
							else{
								//再入力状態を解除
								mbReplacing = false;
							}
						}
					}
				}
			});
		}
	}


}
