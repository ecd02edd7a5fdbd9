/*
 * Lets the user edit a Wi-Fi unit's settings on a preference screen and write them to the selected
 * printer. onCreate inflates the preferences, then initSettingInfo reads a ServerInfo and
 * DeviceListItem snapshots from the intent and fills in values and summaries, and setEventListener
 * installs change listeners that copy each edit into mEditData through setByKeyString. An
 * encryption choice other than index 0 opens MiscActivity for a password, and the choice is
 * applied only when that screen returns OK in onActivityResult. The update button, or OK in the
 * unsaved-changes dialog, calls writeDeviceSetting, which shows a progress dialog and runs a
 * Gy18xManager whose mOnWrite callback replaces that dialog with a finish or error dialog.
 */
package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import jp.co.dradania.vp.gy18xlib.ServerInfo;

//#################################################################################################
/**
 *   Wi-Fi unit Setting
 */
public class DeviceSettingActivity extends PreferenceActivity {
	//======= class static ref ==================
	private final boolean D = false;	// for DEBUG

	//============= define =======================
	private static final int DHCP_OFF = 0;
	private static final int DHCP_ON = 1;
	/**
	 * Request codes that openPasswordDlg passes to startActivityForResult; onActivityResult
	 * matches them as the literals 1 and 2.
	 */
	private static final int DEV_AP_ENCODE  = 1;
	private static final int DEV_CL_ENCODE  = 2;

	/**
	 * Values stored through setAP_Detail when the AP detail checkbox changes; setEnableAPdetail
	 * reads 1 as detail mode on.
	 */
	private static final int AP_DETAIL_OFF  = 0;
	private static final int AP_DETAIL_ON   = 1;
	/**
	 * Marks mDlgId as tracking no dialog; mOnWrite compares against -1 before calling
	 * dismissDialog.
	 */
	private static final int DIALOG_NO_ID    = -1;

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog, which also treats
	 * R.string.msg_dev_write_error as a dialog id, so these must not equal that resource id.
	 */
	private static final int DIALOG_ID_WRITE_DEV = 25174017;
	private static final int DIALOG_ID_CANCEL       = 25174030;
	private static final int DIALOG_ID_FINISH      = 25174031;

	//============= static ref ====================
	public static final String KEY_SELECT_PRT = "Key_SelPrinter";
	/**
	 * Extra keys read in initSettingInfo: the selected printer, the original device settings, and
	 * an optional in-progress edit that takes precedence for display.
	 */
	public static final String KEY_DEVICE_ALLINFO = "Key_DeviceSettingInfo";
	public static final String KEY_DEVICE_EDITINFO = "Key_DeviceEdittingInfo";

	//============= class global ==================
	private DeviceListItem mOldData = null;
	public DeviceListItem mEditData = null;

	/**
	 * At most one writer is kept; writeDeviceSetting destroys the previous one before creating
	 * another.
	 */
	private Gy18xManager mDevEditor = null;
	private ServerInfo mSelPrinter = null;

	/**
	 * Id of the dialog currently shown for the write, so mOnWrite can dismiss it before showing
	 * the result dialog.
	 */
	int mDlgId = DIALOG_NO_ID;

	/**
	 * Encryption index chosen in the security list, held while the password screen is open and
	 * applied in onActivityResult.
	 */
	private int miInpEnc = 0;

	// =====[Dialog Listener] ==============
	private final Gy18xManager.OnMyDialog mCBcancel = new Gy18xManager.OnMyDialog() {
		@Override
		public void procOK() {
			// OK in the unsaved-changes dialog writes the edits to the device; cancel or back
			// leaves without writing.
			writeDeviceSetting();

		}

		@Override
		public void procCANCEL() {
			finish();
		}

		@Override
		public void procBack() {
			finish();
		}
	};

	/**
	 * to confirm opening the Wi-Fi settings.
	 */
	private final Gy18xManager.OnMyDialog mCBWiFiDlg = new Gy18xManager.OnMyDialog() {
		// Callbacks for the Wi-Fi connection confirmation dialog: OK opens the system Wi-Fi
		// settings screen, cancel or back closes this screen.
		@Override
		public void procOK() {
			startActivityForResult( new Intent(Settings.ACTION_WIFI_SETTINGS), 2);
		}
		@Override
		public void procCANCEL() {
			finish();
		}
		@Override
		public void procBack() {
			finish();
		}
	};

	//===== for Device write =====
	private final Gy18xManager.OnManageEvent mOnWrite = new Gy18xManager.OnManageEvent() {
		@Override
		public void onFinish(int result) {
			// Lgd has an empty body here, so this produces no output.
			Lgd("DeviceSetting","$$$$ onFinish::"+result);

			// The progress dialog is dismissed first; then a result of 0 shows the finish dialog
			// and any other value shows the write error dialog.
			if(-1 != mDlgId){
			       DeviceSettingActivity.this.dismissDialog(mDlgId);
			}
		        if( result == 0 ){
			        mDlgId = DIALOG_ID_FINISH;
		                showDialog(DIALOG_ID_FINISH);
		        }
			else{
		                DeviceSettingActivity.this.showDialog(R.string.msg_dev_write_error);
			}
		}

		@Override
		public void onCancelled() {

			if(-1 != mDlgId){
				DeviceSettingActivity.this.dismissDialog(mDlgId);
			}
			// The error dialog is posted through runOnUiThread so it is shown on the UI thread
			// whichever thread delivers the cancellation.
			DeviceSettingActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					DeviceSettingActivity.this.showDialog(R.string.msg_dev_write_error);
				}
			});
		}
	};

	//================================ override event ================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);
		setTitle(R.string.set_title01);

		// The preferences must exist before initSettingInfo and setEventListener look them up by
		// key, or findPreference would return null.
		addPreferencesFromResource(R.xml.wifi_pref);
		initSettingInfo();
		setEventListener();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// confirm Wi-Fi AP connection
		if( Gy18xManager.DIALOG_ID_WIFI_CONFIRM == id ){
			dlg = Gy18xManager.createConfirmDlg(this, null, R.string.msg_confirm_WiFi_APconnect,
					android.R.string.ok, android.R.string.cancel, true, mCBWiFiDlg);
		}
		else if(DIALOG_ID_WRITE_DEV == id){
			dlg = Gy18xManager.createSearchPrinterDlg(
					this, getString(R.string.dev_set_write), R.string.msg_waiting_search );
		}
		else if(DIALOG_ID_CANCEL == id){
			dlg = Gy18xManager.createConfirmDlg(this, null, R.string.text_dev_wifi_confirm_msg,
					android.R.string.ok, android.R.string.cancel, true, mCBcancel);
		}
		else if(DIALOG_ID_FINISH == id){
			dlg = createFinishDialog();
		}
		else{
			// Any id not matched here yields null, so no dialog is created for it.
			switch( id ){
			// The error message's string resource id doubles as the dialog id.
			case R.string.msg_dev_write_error:
				dlg = Gy18xManager.createPrintErrDlg( this, id, null, true );
				break;
			default:
				break;
			}
		}
		return dlg;
	}

	/**
	 *  push Back Key
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean bRet = true;
		// Back is intercepted only when both snapshots exist and differ; otherwise every key goes
		// to the default handling.
		if( (null != mOldData) && (null != mEditData) ){
			if(mEditData.sameAs(mOldData)) {
				bRet = super.dispatchKeyEvent(event);
			}
			else{
				// ---(add Filter)---
				if(event.getAction()== KeyEvent.ACTION_DOWN){
					// The Back key-down is consumed so default Back handling never starts; the
					// confirmation appears on key-up.
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					{
						return bRet;
					}
				}
				else if(event.getAction()== KeyEvent.ACTION_UP){
					if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					{// add dlg
						showDialog(DIALOG_ID_CANCEL);
						return bRet;
					}
				}
				// --------------------------------
				bRet = super.dispatchKeyEvent(event);
			}
		}
		else{
			bRet = super.dispatchKeyEvent(event);
		}
		return bRet;
	}

	protected void onPause(){
		super.onPause();
	}
	protected void onResume(){
		super.onResume();
	}

	//== activity return ==
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK applies a choice; requestCode 1 is the AP password screen and 2 the CL
		// one, and miInpEnc still holds the index picked before the screen opened.
		if( Activity.RESULT_OK == resultCode ){
			Bundle ext = data.getExtras();
			switch( requestCode ){
			case 1:
				//AP
				setListPrefValue(R.string.dev_set_key_AP_enc,miInpEnc);
				setSummaryValue(R.string.dev_set_key_AP_enc,
						getResources().getStringArray(R.array.list_dev_set_enc_type)[miInpEnc]);
				if(null != mEditData){
					mEditData.setAP_EncIdx(miInpEnc);
					// The password comes back in the result extras under the same key
					// openPasswordDlg used to pre-fill it.
					if(null != ext) mEditData.setAP_Password(ext.getString("Key_Dev_PasswordInp"));
				}
				break;
			case 2:
				//CL
				setListPrefValue(R.string.dev_set_key_CL_enc,miInpEnc);
				setSummaryValue(R.string.dev_set_key_CL_enc,
						getResources().getStringArray(R.array.list_dev_set_cl_enc_type)[miInpEnc]);
				if(null != mEditData){
					mEditData.setCL_EncIdx(miInpEnc);
					if(null != ext) mEditData.setCL_Password(ext.getString("Key_Dev_PasswordInp"));
				}
				break;

			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// =====[Create Finish Dialog] ================================
	/**
	 * message dialog finished Write device Information
	 */
	private Dialog createFinishDialog() {
		// OK or cancel both close the activity, while a touch outside the dialog does not dismiss
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dev_set_saved));
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		Dialog dlg = builder.create();
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(false);

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});

		return dlg;
	}

	//================================ Loc Func ====================
	//------(Set Summary Filed)----------
	private void setSummaryValue(int ikey,String sval) {
		// Null or empty values leave the existing summary unchanged, e.g. an empty SSID keeps
		// whatever summary the XML gave.
		if(null == sval || sval.length() < 1){
			return;
		}
		Preference tmpPref = findPreference(getString(ikey));
		if(null != tmpPref){
			tmpPref.setSummary(sval);
		}
	}

	//------(Set latest Applied Value （text field）)----------
	private void setTextPrefValue(int ikey,String sval) {
		// Only the preference's default value is set; empty strings are accepted here, unlike in
		// setSummaryValue.
		if(null == sval ){
			return;
		}
		Preference Pref = findPreference(getString(ikey));
		if(null != Pref){
			Pref.setDefaultValue(sval);
		}
	}

	//------(Set latest Applied Value （pull down list）)----------
	private void setListPrefValue(int ikey,int idx) {
		// The cast requires the key to belong to a ListPreference, and idx must be a valid entry
		// index.
		ListPreference list = (ListPreference)findPreference(getString(ikey));
		if(null != list){
			list.setValueIndex(idx);
		}
	}

	//------(Initialization Setting value)----------
	/**
	 * read the selected printer and device information from the intent
	 * and set the values to the preferences
	 */
	private void initSettingInfo() {

		//--get from Activity--
		Bundle ext = this.getIntent().getExtras();
		// Without extras or a selected printer both snapshots stay null, so Back is never
		// intercepted and listeners that check mEditData skip their updates.
		if( null == ext ){
			return;
		}

		// get Set-Printer
		mSelPrinter = (ServerInfo)ext.getSerializable(KEY_SELECT_PRT);
		if (null == mSelPrinter) {
			return;
		}

		// get device information (original / editing)
		DeviceListItem iniData = (DeviceListItem)ext.getSerializable(KEY_DEVICE_ALLINFO);
		mOldData = iniData;
		// When an in-progress edit is passed, the screen shows it while mOldData stays the
		// original, so Back still prompts if they differ; otherwise mEditData starts as a copy
		// built from mOldData.
		mEditData = (DeviceListItem)ext.getSerializable(KEY_DEVICE_EDITINFO);
		if(null == mEditData){
			mEditData = new DeviceListItem(mOldData);
		}
		else{
			iniData = mEditData;
		}

		//-- set latest Applied Value （text field）--
		setSummaryValue(R.string.dev_set_key_PRTname,iniData.getName());
		setTextPrefValue(R.string.dev_set_key_PRTname,iniData.getName());

		setSummaryValue(R.string.dev_set_key_MAC,iniData.getMacAddress());

		//--set Initialization Setting value to lists--
		//--directly set init value to pref vals--

		//-- IEEE802.11a/g/n/ac : CH
		setSummaryValue(R.string.dev_set_key_AP_channel,
				getResources().getStringArray(R.array.list_dev_set_channel_values)[iniData.getAP_ChanIdx()]);
		// The stored channel index selects both the summary text from the channel array and the
		// list's current entry.
		setListPrefValue(R.string.dev_set_key_AP_channel,iniData.getAP_ChanIdx());

		// -- SSID
		setSummaryValue(R.string.dev_set_key_AP_SSID,iniData.getAP_SSID());
		setTextPrefValue(R.string.dev_set_key_AP_SSID,iniData.getAP_SSID());

		//-- security mode(security encrypt)
		setSummaryValue(R.string.dev_set_key_AP_enc,getResources().getStringArray(R.array.list_dev_set_enc_type)[iniData.getAP_EncIdx()]);
		setListPrefValue(R.string.dev_set_key_AP_enc,iniData.getAP_EncIdx());


		//--- the setting of details changes the state of Enable
		setEnableAPdetail(null);

		// -- CL SSID
		setSummaryValue(R.string.dev_set_key_CL_SSID,iniData.getCL_SSID());
		setTextPrefValue(R.string.dev_set_key_CL_SSID,iniData.getCL_SSID());

		//-- security mode(security encrypt)
		setSummaryValue(R.string.dev_set_key_CL_enc,getResources().getStringArray(R.array.list_dev_set_cl_enc_type)[iniData.getCL_EncIdx()]);
		setListPrefValue(R.string.dev_set_key_CL_enc,iniData.getCL_EncIdx());

		//-- the setting of details changes the state of Enable
		CheckBoxPreference getIPMode = (CheckBoxPreference)findPreference(getString(R.string.dev_set_key_getIP_mode));
		if(null != getIPMode){
			// IP mode 1 means automatic addressing; when checked, the manual IP fields are
			// disabled.
			boolean bAutoSet = (iniData.getIPMode() == 1);
			getIPMode.setChecked(bAutoSet);
			setEnableCL_IPsetting(bAutoSet);

			if(bAutoSet){
				setSummaryValue(R.string.dev_set_key_getIP_mode,getString(R.string.text_dev_summary_getIP_auto));
			}
			else{
				setSummaryValue(R.string.dev_set_key_getIP_mode,getString(R.string.text_dev_summary_getIP_fix));
			}
		}

	}

	/**
	 * Enable/disable the AP detail preferences and update their summaries
	 */
	private void setEnableAPdetail(Object newval) {

		DialogPreference IPaddr = (DialogPreference)findPreference(getString(R.string.dev_set_key_AP_IPAddr));
		DialogPreference IPsbnt = (DialogPreference)findPreference(getString(R.string.dev_set_key_AP_SbNtMsk));
		DialogPreference DHCP = (DialogPreference)findPreference(getString(R.string.dev_set_key_AP_DHCP));
		CheckBoxPreference cbdetail = (CheckBoxPreference)findPreference(getString(R.string.dev_set_key_chkAP_detail) );
		if( null == cbdetail || null == IPaddr || null == IPsbnt || null == DHCP ){
			return;
		}
		// When called from the checkbox listener, the clicked value is stored into mEditData; with
		// null, the stored value drives the checkbox. The address fields are enabled only in
		// detail mode, and their summaries show the stored addresses when it is on and placeholder
		// texts when it is off.
		boolean bdetail = (1 == mEditData.getAP_Detail());
		if( null != newval ){
			bdetail =(Boolean)newval;
			if(bdetail) mEditData.setAP_Detail(AP_DETAIL_ON);
			else        mEditData.setAP_Detail(AP_DETAIL_OFF);
		}
		else cbdetail.setChecked(bdetail);

		IPaddr.setEnabled(bdetail);
		IPsbnt.setEnabled(bdetail);
		DHCP.setEnabled(bdetail);

		if(bdetail){
			setSummaryValue(R.string.dev_set_key_chkAP_detail,getString(R.string.text_dev_summary_detail_ON));
			setSummaryValue(R.string.dev_set_key_AP_IPAddr,mEditData.getAP_IPAddr());
			setSummaryValue(R.string.dev_set_key_AP_SbNtMsk,mEditData.getAP_SbNtMsk());
			setSummaryValue(R.string.dev_set_key_AP_DHCP,mEditData.getAP_DHCPAddr());
		}
		else{
			setSummaryValue(R.string.dev_set_key_chkAP_detail,getString(R.string.text_dev_summary_detail));
			setSummaryValue(R.string.dev_set_key_AP_IPAddr,getString(R.string.text_dev_summary_AP_IPAddr));
			setSummaryValue(R.string.dev_set_key_AP_SbNtMsk,getString(R.string.text_dev_summary_AP_SbNtMsk));
			setSummaryValue(R.string.dev_set_key_AP_DHCP,getString(R.string.text_dev_summary_AP_DHCP));
		}
	}

	/**
	 * Setting IP Addess,Subnet Mask
	 */
	private void setEnableCL_IPsetting(boolean bAutoSet) {

		DialogPreference IPaddr = (DialogPreference)findPreference(getString(R.string.dev_set_key_IPaddr));
		DialogPreference IPsbnt = (DialogPreference)findPreference(getString(R.string.dev_set_key_IPsubnet));
		// The manual address fields are editable only when automatic IP is off.
		if(null != IPaddr )	IPaddr.setEnabled(!bAutoSet);
		if(null != IPsbnt )	IPsbnt.setEnabled(!bAutoSet);

		//summary
		if(null == mEditData){
			setSummaryValue(R.string.dev_set_key_IPaddr,getString(R.string.text_dev_summary_IPaddr));
			setSummaryValue(R.string.dev_set_key_IPsubnet,getString(R.string.text_dev_summary_IPsubnet));
		}
		else if(bAutoSet){
			setSummaryValue(R.string.dev_set_key_getIP_mode,getString(R.string.text_dev_summary_getIP_auto));
			setSummaryValue(R.string.dev_set_key_IPaddr,getString(R.string.text_dev_summary_IPaddr));
			setSummaryValue(R.string.dev_set_key_IPsubnet,getString(R.string.text_dev_summary_IPsubnet));
		}
		else{
			setSummaryValue(R.string.dev_set_key_getIP_mode,getString(R.string.text_dev_summary_getIP_fix));
			setSummaryValue(R.string.dev_set_key_IPaddr,mEditData.getIPAddress());
			setSummaryValue(R.string.dev_set_key_IPsubnet,mEditData.getSubnetMsk());
		}

	}

	/**
	 * open the password input screen for the selected encryption type
	 */
	private void openPasswordDlg(String skey,int idx){
		// Index 0 is the no-security choice and needs no password, so nothing opens for it or when
		// there is no edit data.
		if(null == mEditData || idx <= 0){
			return;
		}

		Intent intent = new Intent(this, MiscActivity.class);
		intent.putExtra("Key_Dev_EncodeInp",idx);
		// The stored password is pre-filled only if the chosen type matches the stored one. For
		// example, if the stored AP index is 2, choosing 2 pre-fills the password, while choosing
		// 1 starts from an empty string.
		if(skey.equals(getString(R.string.dev_set_key_AP_enc)) ){
			//AP
			if(mEditData.getAP_EncIdx() != idx){
				intent.putExtra("Key_Dev_PasswordInp", "");
			}
			else{ intent.putExtra("Key_Dev_PasswordInp", mEditData.getAP_Password()); }
			startActivityForResult(intent,DEV_AP_ENCODE);
		}
		else{
			//CL
			if(mEditData.getCL_EncIdx() != idx){
				intent.putExtra("Key_Dev_PasswordInp", "");
			}
			else{ intent.putExtra("Key_Dev_PasswordInp", mEditData.getCL_Password()); }
			startActivityForResult(intent,DEV_CL_ENCODE);
		}

	}

	//------(Event Listener Function)----------
	/**
	 * Setting security mode
	 */
	private void setSecurityPrefListner(int ienkey) {
		if( R.string.dev_set_key_AP_enc == ienkey ||  R.string.dev_set_key_CL_enc == ienkey ){

			ListPreference List = ((ListPreference)findPreference(getString(ienkey)));
			List.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newVal) {
					String sval = newVal.toString();

					// findIndexOfValue gives -1 for an unknown value; openPasswordDlg then returns
					// early because idx <= 0, and the change is rejected.
					miInpEnc = ((ListPreference)pref).findIndexOfValue(sval);

					boolean bRet = false;
					// Index 0 is accepted at once. Other indexes return false so the list keeps
					// its old value until onActivityResult applies the choice.
					if(miInpEnc == 0)
					{//ノンセキュリティ
						pref.setSummary(((ListPreference)pref).getEntries()[0]);
						// Any key other than the AP encryption key is treated as the CL encryption
						// key.
						if( null != mEditData && pref.getKey().equals(getString(R.string.dev_set_key_AP_enc)) ){
							mEditData.setAP_EncIdx(0);
						}
						else if(null != mEditData){
							mEditData.setCL_EncIdx(0);
						}
						bRet = true;
					}
					else
					{//パスワード設定へ遷移
						openPasswordDlg(pref.getKey(),miInpEnc);
					}

					return bRet;
				}
			});
		}
	}

	/**
	 * Setting text input
	 */
	private void setTextPrefListner(int ikey) {

		DialogPreference Text = (DialogPreference)findPreference(getString(ikey));
		Text.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				String sval = newVal.toString();
				boolean bRet = false;
				if(null != sval){
					// Returning true lets the preference store the text after the summary and
					// mEditData are updated.
					pref.setSummary(sval);
					setByKeyString(pref.getKey(),sval);
					bRet = true;
				}
				return bRet;
			}
		});
	}

	/**
	 * Setting listener function
	 *
	 * @param ikey
	 */
	private void setPrefListListner(int ikey) {
		ListPreference List = ((ListPreference)findPreference(getString(ikey)));
		List.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String sval = newValue.toString();
				int idx = ((ListPreference)pref).findIndexOfValue(sval);
				boolean bRet = false;
				// A value not found among the list's entry values gives -1 and is rejected, so the
				// preference keeps its old value.
				if(idx >= 0){
					pref.setSummary(((ListPreference)pref).getEntries()[idx]);
					setByKeyString(pref.getKey(),sval);
					bRet = true;
				}
				return bRet;
			}
		});
	}

	/**
	 * Set/Change Edit prf data
	 *
	 * @param ikey
	 */
	private void setIP_DialogListner(int ikey) {

		DialogPreference IPdlg = (DialogPreference)findPreference(getString(ikey));
		IPdlg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				String sval = newVal.toString();
				boolean bRet = false;
				if(null != sval){
					pref.setSummary(sval);
					setByKeyString(pref.getKey(),sval);
					bRet = true;
				}
				return bRet;
			}
		});
	}

	/**
	 * Setting listener function
	 */
	private void setIP_PrefListListner() {

		//-- Setting AP detail --
		CheckBoxPreference pDetail = (CheckBoxPreference)findPreference(getString(R.string.dev_set_key_chkAP_detail));
		pDetail.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				// Without edit data the checkbox still toggles, but the detail fields are neither
				// enabled nor disabled.
				if(null == mEditData) return true;
				setEnableAPdetail(newVal);
				return true;
			}
		});

		//-- Setting AP IP addr --
		setIP_DialogListner(R.string.dev_set_key_AP_IPAddr);

		//-- Setting AP SubNetMask --
		setIP_DialogListner(R.string.dev_set_key_AP_SbNtMsk);

		//-- Setting DHCP addr --
		setIP_DialogListner(R.string.dev_set_key_AP_DHCP);

		//-- get AutoIPMode --
		CheckBoxPreference pCheck = (CheckBoxPreference)findPreference(getString(R.string.dev_set_key_getIP_mode));
		pCheck.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newVal) {
				// The field enabling follows the checkbox even without edit data; only the mode
				// stored in mEditData depends on it.
				boolean bAutoSet = (boolean)newVal;
				setEnableCL_IPsetting(bAutoSet);
				if(null == mEditData) return true;
				if(bAutoSet) mEditData.setIPMode(1);
				else         mEditData.setIPMode(0);
				return true;
			}
		});

		//-- Setting each IP-addr --
		setIP_DialogListner(R.string.dev_set_key_IPaddr);
		setIP_DialogListner(R.string.dev_set_key_IPsubnet);
	}

	/**
	 * Setting ok button
	 */
	private void setUpdateButtonEvent(){
		// The update button comes from the device_setting layout rather than from the preference
		// XML.
		final Button btn = (Button)findViewById(R.id.button_device_set);
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				writeDeviceSetting();
			}
		});
	}

	/**
	 * Setting listener function
	 */
	private void setEventListener() {
		//--EditText--
		setTextPrefListner(R.string.dev_set_key_PRTname);

		//--DropDown List--
		setPrefListListner(R.string.dev_set_key_AP_channel);

		//--EditText--
		setTextPrefListner(R.string.dev_set_key_AP_SSID);

		setSecurityPrefListner(R.string.dev_set_key_AP_enc);

		setTextPrefListner(R.string.dev_set_key_CL_SSID);
		setSecurityPrefListner(R.string.dev_set_key_CL_enc);

		//-- Setting each IP-addr --
		setIP_PrefListListner();

		//--OK button--
		setUpdateButtonEvent();
	}

	/**
	 * Set/Change Edit prf data
	 */
	private void setByKeyString(String skey,String sval) {
		// Each preference key is routed to its setter; unmatched keys are ignored. Encryption keys
		// are handled through miInpEnc and onActivityResult instead. Channel and IP-mode strings
		// are parsed as integers, e.g. "36" becomes 36.
		if(null != mEditData){
			if(skey.equals(getString(R.string.dev_set_key_PRTname))){
				//Device Name
				mEditData.setName(sval);
			}
			else if(skey.equals(getString(R.string.dev_set_key_AP_channel))){
				//AP Channel
				mEditData.setAP_Channel(Integer.valueOf(sval));
			}
			else if(skey.equals(getString(R.string.dev_set_key_AP_SSID))){
				//AP SSID
				mEditData.setAP_SSID(sval);
			}
			//AP ENC  use stack val[miInpEnc]
			// Password
			else if(skey.equals(getString(R.string.dev_set_key_AP_IPAddr))){
				//AP IP Addres
				mEditData.setAP_IPAddr(sval);
			}
			else if(skey.equals(getString(R.string.dev_set_key_AP_SbNtMsk))){
				//AP Subnet Mask
				mEditData.setAP_SbNtMsk(sval);
			}
			else if(skey.equals(getString(R.string.dev_set_key_AP_DHCP))){
				//AP DHCP
				mEditData.setAP_DHCPAddr(sval);
			}
			else if(skey.equals(getString(R.string.dev_set_key_CL_SSID))){
				//CL SSID
				mEditData.setCL_SSID(sval);
			}
			//CL ENC  use stack val[miInpEnc]
			// Password
			else if(skey.equals(getString(R.string.dev_set_key_getIP_mode))){
				//CL Get-IP-mode
				mEditData.setIPMode(Integer.valueOf(sval));
			}

			else if(skey.equals(getString(R.string.dev_set_key_IPaddr))){
				//CL IP Address
				mEditData.setIPAddress(sval);
			}
			else if(skey.equals(getString(R.string.dev_set_key_IPsubnet))){
				//CL Subnet mask
				mEditData.setSubnetMsk(sval);
			}
		}
	}

	/**
	 * send request to write printer configuration
	 */
	private void writeDeviceSetting() {
		// The write starts only when isWiFiOk returns true. mDlgId is set before showDialog so
		// mOnWrite can dismiss the progress dialog, and setCallBackForWrite must come before
		// execute so the edits and callback are in place.
		if(Gy18xManager.isWiFiOk(this,true)){
			if(null != mDevEditor){
				mDevEditor.destory();
				mDevEditor = null;
			}

			//通信前のインジケーターを表示
			mDlgId = DIALOG_ID_WRITE_DEV;
			showDialog(DIALOG_ID_WRITE_DEV);

			//マネージャクラスのインスタンス化
			mDevEditor = new Gy18xManager(this.mSelPrinter);

			//mEditData保持
			//リスナーを登録　mOnWrite
			mDevEditor.setCallBackForWrite(mEditData, mOnWrite);

			//マネージャの実行
			mDevEditor.execute();
		}
	}

	/**
	 * Empty logging hook, so calls to it have no effect.
	 */
	public void Lgd(String st, String sm) {}

}
