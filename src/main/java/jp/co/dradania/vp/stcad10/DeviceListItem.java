/*
 * Serializable holder for a device's network settings: access-point SSID, channel, encryption,
 * password and addresses, client-side SSID, encryption and password, plus name, IP mode, address,
 * MAC and port. Channel and client encryption setters force out-of-range input to defaults. Any
 * setter that leaves an encryption type of 0 also sets the matching password to a fixed default.
 * Paired tables map stored encryption values 0, 1, 2, 6, 7 to list positions 0 to 4 and back. A
 * copy constructor and sameAs let callers duplicate an item and detect edits.
 */
package jp.co.dradania.vp.stcad10;

import java.io.Serializable;

public class DeviceListItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int TYPE_AP = 0;
	public static final int TYPE_STA = 1;
	//暗号化なしの時に設定する固定パスワード
	private static final String DEFAULT_PASS = "0000000000";
	public static final int ENCODE_DEFALT_VALUE = 0;
	/**
	 * Maps a stored encryption value to its list position; values 3 to 5 have no entry of their
	 * own and fall back to position 0.
	 */
	public static final byte AP_ENC_TO_INDEX[]= {0,1,2,0,0,0,3,4};
	public static final int AP_CHANNEL_DEF =11;
	public static final int AP_CHANNEL_MAX =13;
	public static final int AP_CHANNEL_MIN =1;

	/**
	 * Inverse of the index table, e.g. position 3 gives value 6 and AP_ENC_TO_INDEX[6] gives 3
	 * back.
	 */
	public static final byte AP_ENC_TO_VALUE[]= {0,1,2,6,7};

	public static final byte CL_ENC_TO_INDEX[]= {0,1,2,0,0,0,3,4};
	public static final byte CL_ENC_TO_VALUE[]= {0,1,2,6,7};

	private int miChannel = AP_CHANNEL_DEF;//デフォルトは11
	private int miAP_EncType;
	private String mAP_Password;
	private int miAP_Detail;
	private String mAP_IPAddr;
	private String mAP_SubnetMsk;
	private String mAP_DHCPAddr;
	private String mAP_SSID;

	private String mCL_SSID;
	private int miCL_EncType;
	private String mCL_Password;

	private int miAPO = 0;

	private int mGotIPMode;
	private String mSubnetMsk;
	private String mIPAddress;
	private String mName;
	private String mMacAddress;
	private int mPort;
	public DeviceListItem() {
	}

	public DeviceListItem(String strName, String strAddress, int iPort ) {
		this.mName = strName;
		this.mIPAddress = strAddress;
		// Items built from a name, address and port start with IP mode 0; all other settings stay
		// null or zero.
		mGotIPMode=0;
		mPort=iPort;
	}

	public DeviceListItem(DeviceListItem inp) {
		// A null source leaves the defaults, channel 11 and everything else null or zero.
		if (null != inp) {
			mAP_SSID = inp.getAP_SSID();
			miChannel = inp.getAP_Channel();
			miAP_EncType = inp.getAP_EncodeType();
			mAP_Password = inp.getAP_Password();
			miAP_Detail = inp.getAP_Detail();
			mAP_IPAddr = inp.getAP_IPAddr();
			mAP_SubnetMsk = inp.getAP_SbNtMsk();
			mAP_DHCPAddr = inp.getAP_DHCPAddr();
			mCL_SSID = inp.getCL_SSID();
			miCL_EncType = inp.getCL_EncodeType();
			mCL_Password = inp.getCL_Password();
			mGotIPMode = inp.getIPMode();
			mIPAddress = inp.getIPAddress();
			mSubnetMsk = inp.getSubnetMsk();
			mName = inp.getName();
			mMacAddress = inp.getMacAddress();
			miAPO = inp.getAPO();
			mPort = inp.getPort();
		}
	}


	public boolean sameAs(DeviceListItem inp) {
		boolean be = false;
		if (null != inp) {
			// Every field except mMacAddress and mPort takes part, so two items differing only in
			// those count as the same.
			if (strEq(mAP_SSID, inp.getAP_SSID()) &&
					miChannel== (inp.getAP_Channel())&&
					miAP_EncType == (inp.getAP_EncodeType()) &&
					strEq(mAP_Password, inp.getAP_Password()) &&
					miAP_Detail == (inp.getAP_Detail()) &&
					strEq(mAP_IPAddr, inp.getAP_IPAddr()) &&
					strEq(mAP_SubnetMsk, inp.getAP_SbNtMsk()) &&
					strEq(mAP_DHCPAddr, inp.getAP_DHCPAddr()) &&
					strEq(mCL_SSID, inp.getCL_SSID()) &&
					miCL_EncType == (inp.getCL_EncodeType()) &&
					strEq(mCL_Password, inp.getCL_Password()) &&
					mGotIPMode == (inp.getIPMode()) &&
					strEq(mIPAddress, inp.getIPAddress()) &&
					strEq(mSubnetMsk, inp.getSubnetMsk()) &&
					strEq(mName, inp.getName()) &&
					miAPO == (inp.getAPO())){
				be = true;
			}
		}
		return be;
	}

	private static boolean strEq(String a, String b) {
		// Null-safe string equality, where two nulls are equal and null never equals a non-null
		// string.
		return (a == null) ? (b == null) : a.equals(b);
	}

	public String getAP_SSID() {
		return mAP_SSID;
	}

	public int getAP_Channel() {
		return miChannel;
	}

	public int getAP_ChanIdx() {
		// Channels start at 1 and list positions at 0, e.g. channel 11 is position 10.
		return miChannel-1;
	}

	public int getAP_EncodeType() {
		return miAP_EncType;
	}

	public int getAP_EncIdx() {
		// Values at or beyond the table length give position 0.
		return (AP_ENC_TO_INDEX.length>miAP_EncType)?AP_ENC_TO_INDEX[miAP_EncType]:0;
	}


	public String getAP_Password() {
		return mAP_Password;
	}

	public int getAP_Detail() {
		return miAP_Detail;
	}

	public String getAP_IPAddr() {
		return mAP_IPAddr;
	}

	public String getAP_SbNtMsk() {
		return mAP_SubnetMsk;
	}

	public String getAP_DHCPAddr() {
		return mAP_DHCPAddr;
	}

	public String getCL_SSID() {
		return mCL_SSID;
	}

	public int getCL_EncodeType() {
		return miCL_EncType;
	}

	public int getCL_EncIdx() {
		return (CL_ENC_TO_INDEX.length>miCL_EncType)?CL_ENC_TO_INDEX[miCL_EncType]:0;
	}

	public String getCL_Password() {
		return mCL_Password;
	}

	public int getIPMode() {
		return mGotIPMode;
	}

	public String getIPAddress() {
		return mIPAddress;
	}

	public String getSubnetMsk() {
		return mSubnetMsk;
	}

	public String getName() {
		return mName;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public int getAPO() {
		return miAPO;
	}

	public int getPort() {
		return mPort;
	}

	public void setAP_SSID(String ssid) {
		mAP_SSID = ssid;
	}

	public void setAP_Channel(int ichan) {
		// Anything outside 1..13 becomes channel 11, e.g. 14 or 0 both give 11.
		miChannel = ((AP_CHANNEL_MIN>ichan)
					   ||(ichan>AP_CHANNEL_MAX))?AP_CHANNEL_DEF:ichan;
	}


	public void setAP_ChanIdx(int idx) {
		// Positions 0..12 map to channels 1..13; any other position, such as -1, gives channel 11.
		miChannel = ((0<=idx)&&(idx<(AP_CHANNEL_MAX-AP_CHANNEL_MIN+1)))?(idx+AP_CHANNEL_MIN):AP_CHANNEL_DEF;
	}

	public void setAP_EncodeType(int itype) {
		// The value is stored unchecked; only a value of 0 also replaces the access-point password
		// with the fixed default.
		miAP_EncType = itype;
		if(itype == ENCODE_DEFALT_VALUE){
			mAP_Password = DEFAULT_PASS;
		}
	}

	public void setAP_EncIdx(int itype) {
		// Positions 5 and above give value 0, which also resets the password below.
		miAP_EncType = (AP_ENC_TO_VALUE.length>itype) ? AP_ENC_TO_VALUE[itype]:0;
		if(miAP_EncType == ENCODE_DEFALT_VALUE){
			mAP_Password = DEFAULT_PASS;
		}
	}

	public void setAP_Password(String pass) {
		mAP_Password = pass;
	}

	public void setAP_Detail(int idetail) {
		miAP_Detail = idetail;
	}

	public void setAP_IPAddr(String sip) {
		mAP_IPAddr = sip;
	}

	public void setAP_SbNtMsk(String sntmsk) {
		mAP_SubnetMsk = sntmsk;
	}

	public void setAP_DHCPAddr(String sdhcp) {
		mAP_DHCPAddr = sdhcp;
	}

	public void setCL_SSID(String ssid) {
		mCL_SSID = ssid;
	}

	public void setCL_EncodeType(int itype) {
		// Values outside 0..7 are stored as 0, which then resets the client password.
		miCL_EncType = ( (0<=itype)&&(CL_ENC_TO_INDEX.length>itype)) ?itype  : 0;
		if(miCL_EncType == ENCODE_DEFALT_VALUE){
			mCL_Password = DEFAULT_PASS;
		}
	}

	public void setCL_EncIdx(int itype) {
		// Positions 5 and above give value 0 and so also reset the client password.
		miCL_EncType = (CL_ENC_TO_VALUE.length>itype) ? CL_ENC_TO_VALUE[itype]:0;
		if(miCL_EncType == ENCODE_DEFALT_VALUE){
			mCL_Password = DEFAULT_PASS;
		}
	}


	public void setCL_Password(String pass) {
		mCL_Password = pass;
	}

	public void setIPMode(int ipmode) {
		mGotIPMode = ipmode;
	}

	public void setIPAddress(String address) {
		mIPAddress = address;
	}

	public void setSubnetMsk(String sbmsk) {
		mSubnetMsk = sbmsk;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setMacAddress(String address) {
		mMacAddress = address;
	}

	public void setAPO(int iapo) {
		miAPO = iapo;
	}

	public void setPort(int iport) {
		mPort = iport;
	}
}
