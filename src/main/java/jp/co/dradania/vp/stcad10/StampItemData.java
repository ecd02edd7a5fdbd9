/*
 * Holds one stamp list entry as a Serializable value: a content type and count, a database offset,
 * file and print paths, a size type, a category, the fields of a text stamp, and a confirmation
 * step. The three constructors each fill a different subset and leave the rest at their defaults.
 * getDataText rebuilds a DataText from the stored text fields, so text settings survive
 * serialization.
 */
package jp.co.dradania.vp.stcad10;

import java.io.Serializable;

public class StampItemData implements Serializable{
//*****************************************************************************
//		スタンプ項目データ
//*****************************************************************************
	private static final long serialVersionUID = 1L;

	public static final byte ITEM = 0;
	public static final byte TXT_CONTENTS = 1;
	public static final byte IMG_CONTENTS = 2;
	public static final byte FREE_SAVE = 4;
	
	/**
	 * Not set by any constructor; it stays 0 until setDBOffset is called.
	 */
	private int moffset;
	private int mContentCnt = 1;
	private byte mContentType = ITEM;
	private String mContntPath = "";
	private String mPrintPath;
	private byte mbSizeTyp;
	private int miCategory;
	//文字列データ
	private String mText = "";
	private boolean mVertical = false;
	private boolean mBlack = false;
	private byte mLayMode = 0;
	private String mFontName = null;
	private int mFontType = 0;
	//保存データ
	private byte mConfirmStep;
	
	public StampItemData(byte typ,int num){
		mContentType = typ;
		mContentCnt = num;
	}
	public StampItemData(String path, int iCat){
		mContntPath = path;
		miCategory = iCat;
	}
	/**
	 * A null DataText leaves the text defaults: empty text, horizontal, not black, layout 0, no
	 * font name and font type 0.
	 */
	public StampItemData(DataText dtx){
		if (dtx!=null){
			mText = dtx.getText();
			mVertical = dtx.isVertical();
			mBlack = dtx.isBlack();
			mLayMode = dtx.getLayout();
			mFontName = dtx.getTypeName();
			mFontType = dtx.getFontType();
		}
	}

	public void setContentType(byte ctyp){
		mContentType = ctyp;
	}
	public byte getContentType(){
		return mContentType;
	}
	
	public void setContentCount(int cnt){
		mContentCnt = cnt;
	}
	public int getContentCount(){
		return mContentCnt;
	}
	
	public void setDBOffset(int ofst){
		moffset = ofst;
	}
	public int getDBOffset(){
		return moffset;
	}
	
	public void setBmpSizeType(int sztyp){
		// Only the low seven bits are kept, so stored sizes range from 0 to 127. For example, 130
		// is stored and returned as 2.
		mbSizeTyp = (byte) (sztyp & 0x7f);
	}
	public int getBmpSizeType(){
		return mbSizeTyp & 0x7f;
	}
	
	public void setFilePath(String path){
		mContntPath = path;
	}
	public String getFilePath(){
		return mContntPath;
	}
	
	public void setPrintImagePath(String path){
		mPrintPath = path;
	}
	public String getPrintImagePath(){
		return mPrintPath;
	}
	
	public void setCategory(int iCat){
		miCategory = iCat;
	}
	public int getCategory(){
		return miCategory;
	}
	
	public DataText getDataText(){
		DataText rdt = new DataText();
		rdt.setText(mText);
		rdt.setVerticalMode(mVertical);
		rdt.setBlackMode(mBlack);
		rdt.setLayout(mLayMode);
		// A negative font type takes the branch that passes only the name with true; otherwise the
		// type is set first and the name follows with false.
		if (mFontType<0){
			rdt.setTypeName(mFontName, true);
		}
		else{
			rdt.setFontType(mFontType);
			rdt.setTypeName(mFontName, false);
		}
		// Called after every field is set, so the character info reflects the final text and font.
		rdt.updateCharInfo();
		return rdt;
	}
	
	public void setEndStep(int i){
		// The value is narrowed to a byte, so only -128 to 127 survive unchanged.
		mConfirmStep = (byte)i;
	}
	public byte getEndStep(){
		return mConfirmStep;
	}

}
