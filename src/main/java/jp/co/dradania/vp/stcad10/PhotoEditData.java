/*
 * Carries a photo's file path, size type, zoom, orientation, crop edges and effect settings as one
 * serializable object, with DATKEY_PHOTO_EDIT as the key string to store it under. The two
 * constructors record where the edit came from: the path-and-size one sets the external flag, and
 * the boolean one sets the menu-gallery flag from its argument, so each leaves the other flag
 * false. Crop edges are set one at a time and read back together through getCutRect. clearDat
 * resets only the effect type and the mask, leaving thresholds, crop and clip result as they were.
 */
package jp.co.dradania.vp.stcad10;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

public class PhotoEditData implements Serializable {
	/**
	 * Fixed so that Java serialization accepts instances written and read by this class; changing
	 * it makes earlier serialized instances fail to load.
	 */
	private static final long serialVersionUID = 6255752248513019027L;

	public static final String DATKEY_PHOTO_EDIT = "PhotoEditData";	
	
	private String mFilePath;
	private boolean mbExternal = false;
	private boolean mbMenuGallery = false;	// ギャラリーからのメニュー呼び出しか？

	private int mSizeTyep = 0;
	private float mZoom=1.0f;
	private byte mOrient;

	/**
	 * Package-visible and defaulting to 0, so getCutRect returns an empty rect at the origin until
	 * the setters are called.
	 */
	float mCutLeft;
	float mCutTop;
	float mCutRight;
	float mCutBottom;

	private int mClipResult = 0;	//マスク生成失敗コード格納用
	
	//エフェクト処理関連
	private int mEffectType;
	private int mThVal = 128;		//閾値
	private int mThVal2 = 128;		//閾値2
	private int mThVal3 = 128;		//閾値3
	private int mEdge_W = 0;		//エッジ幅
	private int mEff_Flg = 0;		// モザイクエフェクト用専用フラグ
	private int mHankofuVal = 25;
	private int mHankofuVal2 = 0;
	
	//エフェクトトリミング
	private byte[] mMaskDat = null;

	/**
	 * Leaves mbMenuGallery false.
	 */
	public PhotoEditData(String filePath, int sizeTyp) {
		mFilePath = filePath;
		mSizeTyep = sizeTyp;
		mbExternal = true;
	}

	/**
	 * Leaves the file path null and the size type 0 until their setters are called.
	 */
	public PhotoEditData(boolean bfrombtn) {
		mbMenuGallery = bfrombtn;
	}

	public boolean IsFromExternal(){
		return mbExternal;
	}

	public boolean IsFromMenuGallery(){
		return mbMenuGallery;
	}

	public void setSizeType(int type) {
		mSizeTyep = type;
	}

	public int getSizetype() {
		return mSizeTyep;
	}

	public void setFilePath(String path) {
		mFilePath = path;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setOrientation(byte orientation) {
		mOrient = orientation;
	}

	public byte getOrientation() {
		return mOrient;
	}

	public void setCutLef(float fLeft) {
		mCutLeft = fLeft;
	}

	public void setCutTop(float fTop) {
		mCutTop = fTop;
	}

	public void setCutRight(float fRight) {
		mCutRight = fRight;
	}

	public void setCutBottom(float fBottom) {
		mCutBottom = fBottom;
	}

	/**
	 * Each float edge is rounded to the nearest int by RectF.round, e.g. left 10.4 and right 99.6
	 * give 10 and 100; edges are not reordered, so a left greater than right stays inverted.
	 */
	public Rect getCutRect() {
		RectF rectF = new RectF(mCutLeft,mCutTop,mCutRight,mCutBottom);
		Rect cutRect = new Rect();
		rectF.round(cutRect);
		return cutRect;
	}
	
	public void setClipMaskData(byte[] buf){
		mMaskDat = buf;
	}
	public byte[] getClipMaskData(){
		return mMaskDat;
	}
	public void setClipResult(int ret){
		mClipResult = ret;
	}
	public int getClipResult(){
		return mClipResult;
	}
	/**
	 * Uses -1 for the effect type, which differs from the field's initial 0.
	 */
	public void clearDat(){
		mEffectType = -1;
		mMaskDat = null;
	}

	public void setEffectType(int type) {
		mEffectType = type;
	}

	public int getEffectType() {
		return mEffectType;
	}
	public void setThVal(int val){
		mThVal = val;
	}
	public int getThVal() {
		return mThVal;
	}
	public void setThVal2(int val){
		mThVal2 = val;
	}
	public int getThVal2() {
		return mThVal2;
	}
	public void setThVal3(int val){
		mThVal3 = val;
	}
	public int getThVal3() {
		return mThVal3;
	}
	public void setEffectFlag(int val){
		mEff_Flg = val;
	}
	public int getEffectFlag() {
		return mEff_Flg;
	}
	public void setHankofuVal(int val){
		mHankofuVal = val;
	}
	public int getHankofuVal() {
		return mHankofuVal;
	}
	public void setHankofuVal2(int val){
		mHankofuVal2 = val;
	}
	public int getHankofuVal2() {
		return mHankofuVal2;
	}
	public void setEdgeWidth(int width) {
		mEdge_W = width;
	}
	public int getEdgeWidth() {
		return mEdge_W;
	}
}
