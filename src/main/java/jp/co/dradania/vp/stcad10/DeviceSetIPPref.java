/*
 * Edits a dotted four-part value, such as an IPv4 address or netmask, as a dialog preference with
 * four EditText fields. When the dialog view is created, the layout is inflated and the fields are
 * filled from the hosting DeviceSettingActivity's edit data, chosen by this preference's key.
 * Focus and text listeners are then attached that cap each field at 255 and strip leading zeros.
 * The listeners share the focused index and the replacement flags. On a positive close, the fields
 * are joined with dots and persisted if the change listener allows it.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * IPv4イメージのEditText指定の実装カスタムクラス
 */
public class DeviceSetIPPref extends DialogPreference{

	/**
	 * Used to resolve the preference-key strings that initIPvalue compares against getKey().
	 */
	private Resources mR;

	public DeviceSetIPPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		mR = context.getResources();
	}

	public DeviceSetIPPref(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mR = context.getResources();
	}


	//Focus判定に用いるフィールド値
	private int mipos = 0;

	//入力値制限可能エリアをEditText(4つ)で配列確保
	private EditText[] mTxtEdit = new EditText[4];

	/**
	 * True from the moment onTextChanged decides a field needs rewriting until afterTextChanged
	 * sees the field equal to mstrChange.
	 */
	private boolean mbReplacing = false;
	private String mstrChange = "0";
	private int mRepcnt = 0;
	/**
	 * Static, so every instance posts its replacements through this one handler.
	 */
	private static final Handler mHand = new Handler();


	/**
	 * DialogPreference に備わっているオリジナルのメソッド
	 * 		showDialog()をオーバーライドして、表示したダイアログの属性値を変更する
	 * 		ダイアログ枠の外側をタッチしてもダイアログが閉じない
	 */
	@Override
	protected void showDialog(Bundle state){
		super.showDialog(state);
		Dialog dlg = getDialog();
		if(dlg != null){
			// Keeps an outside tap from closing the dialog, so the value is only lost through the
			// dialog's own buttons.
			dlg.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	protected View onCreateDialogView(){
		View view;
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must hold the four editText_IP ids looked up below; a missing id leaves that
		// slot null, and later loops skip it.
		view = li.inflate(R.layout.device_ip_input, null);

        //IPが入力されるEditText
		mTxtEdit[0] = (EditText)view.findViewById(R.id.editText_IP1);
		mTxtEdit[1] = (EditText)view.findViewById(R.id.editText_IP2);
		mTxtEdit[2] = (EditText)view.findViewById(R.id.editText_IP3);
		mTxtEdit[3] = (EditText)view.findViewById(R.id.editText_IP4);

		//DeviceSettingActivityからの情報により適正なIPAddress値入力
		initIPvalue();
		//入力制限処理登録
		setTextLimit();

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		if(positiveResult){
			//入力値をドット区切りで連結して保存
			String resIP = "";
			for (int i=0; i<mTxtEdit.length; i++){
				if(mTxtEdit[i] != null){
					resIP += mTxtEdit[i].getText().toString();
					if(i<(mTxtEdit.length-1)){
						resIP += ".";
					}
				}
			}
			// Persisting only when the change listener returns true lets a listener reject the new
			// value.
			if (callChangeListener(resIP)){
				// 変更が許可された場合のみ永続処理
				persistString(resIP);
			}
		}

		super.onDialogClosed(positiveResult);
	}


	/**
	 * Preferenceによって表示される対象のIP値を割り当てする
	 * DeviceSettingActivityインスタンスにアクセスして、mEditDataのうち
	 * 該当するIP値かNetmask値を抜き出し、各Viewに割り当て
	 */
	private void initIPvalue(){
		// The cast requires the preference to be hosted directly by DeviceSettingActivity.
		DeviceSettingActivity pdev = (DeviceSettingActivity)this.getContext();
		if((pdev != null)&&(pdev.mEditData) != null&&(mR != null)){
			String str;

			//AP_IPAddressの編集ダイアログの場合のIPアドレス値
			if(mR.getString(R.string.dev_set_key_AP_IPAddr).equals(getKey())){
				str = pdev.mEditData.getAP_IPAddr();
			}
			//AP_Netmaskのときのサブネットマスク値
			else if (mR.getString(R.string.dev_set_key_AP_SbNtMsk).equals(getKey())){
				str = pdev.mEditData.getAP_SbNtMsk();
			}
			//AP_DHCPアドレスのときのDHCPアドレス値
			else if (mR.getString(R.string.dev_set_key_AP_DHCP).equals(getKey())){
				str = pdev.mEditData.getAP_DHCPAddr();
			}
			//Station_IPAddressのときのIPアドレス値
			else if(mR.getString(R.string.dev_set_key_IPaddr).equals(getKey())){
				str = pdev.mEditData.getIPAddress();
			}
			//Station_IPsubnetのときのサブネットマスク値
			else if(mR.getString(R.string.dev_set_key_IPsubnet).equals(getKey())){
				str = pdev.mEditData.getSubnetMsk();
			}
			else{
				//該当するキーがない場合は何もしない
				return;
			}

			// The dot must be escaped because split takes a regular expression.
			String[] strIP = str.split("\\.");
			if (strIP != null) {
				// The smaller of the two counts is used, so "10.0.0" fills only the first three
				// fields and extra parts beyond four are ignored.
				int i = (mTxtEdit.length < strIP.length)? mTxtEdit.length : strIP.length;
				for(int j=0; j<i; j++){
					if (mTxtEdit[j] != null){
						mTxtEdit[j].setText(strIP[j]);
					}
				}
			}
		}
		return;
	}

	//FocusChangeListenerにセットでTextChanging用配列リストから選択を反映させる
	private void setTextChangedListener(EditText editTxt){
		editTxt.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					for(int i=0; i<mTxtEdit.length; i++){
						if(mTxtEdit[i] == v){
							// This index selects which field afterTextChanged reads and rewrites.
							mipos = i;
						}
					}
				}
			}
		});

		//TextChangedListener管理
		editTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The guard skips the check while a replacement is pending, including the callback
				// raised by that replacement's own setText.
				if(!mbReplacing){
					synchronized (this) {
						// onTextChangedフラグを立てる（メソッド再帰呼び出し防止）
						mbReplacing = true;
						String sval = s.toString();
						if(sval.length() < 1){
							//値無しの場合は0に変換
							mstrChange = "0";
						}
						else{
							//値入力があり、変換可か判断
							int val = Integer.parseInt(s.toString());
							if(val > 255){
								// For example, typing "300" queues "255", and "012" queues "12".
								mstrChange = "255";
							}
							else if((sval.length() > 1)&&(sval.charAt(0) == '0')){
								//もし0が先頭にある場合、0始まりの数字除去
								mstrChange = Integer.toString(val);
							}
							else{
								//変換不要なのでフラグを戻す
								mbReplacing = false;
							}
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(mbReplacing){
					String sval = mTxtEdit[mipos].getText().toString();
					//置換回数が上限を超えた場合は何もしない
					if(mRepcnt <= 5){
						if(!mstrChange.equals(sval)){
							mRepcnt++;

							// The setText is deferred through mHand, so the rewrite happens after
							// the current text callbacks return rather than inside them.
							new Thread(new Runnable() {
								@Override
								public void run() {
									mHand.post(new Runnable() {
										@Override
										public void run() {
											//スレッド経由で置換し、textChangedメソッドの再帰呼び出しを非同期にする
											mTxtEdit[mipos].setText(mstrChange);
										}
									});
								}
							}).start();
						}
						else{
							// Once the field matches the queued value, the counter and flag reset
							// so the next edit is checked again.
							mRepcnt = 0;
							mbReplacing = false;
						}
					}
				}
			}
		});

	}

	private void setTextLimit(){
		// Null fields get no listeners.
		for (int i=0; i<mTxtEdit.length; i++){
			if(mTxtEdit[i] != null){
				setTextChangedListener(mTxtEdit[i]);
			}
		}
	}

}
