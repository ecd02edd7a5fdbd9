/*
 * Holds one category entry: a display name, an integer id fixed at construction, a path, and an
 * optional icon bitmap. The icon comes either from a decoded resource or from setICONBitmap.
 * destroy recycles whichever icon is held, so the item's bitmap must not be drawn afterwards.
 */
package jp.co.dradania.vp.stcad10;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CategoryItem
{
	/**
	 * Null until createICON or setICONBitmap runs, so getICONBitmap may return null.
	 */
	private Bitmap mICON = null;
	private String mName = "";
	private String  mPath = "";
	private int mID;

	//--------------------------------------------------------------
	/**	コンストラクタ */
	public CategoryItem(String name, int id)
	{
		mName = name;
		mID = id;
	}

	//--------------------------------------------------------------
	/**	アイコン生成
	 *
	 * @param resource リソース
	 * @param iResId アイコンのリソースID
	 */
	public void createICON(Resources resource, int iResId)
	{
		// Overwrites any held icon without recycling it.
		mICON = BitmapFactory.decodeResource(resource, iResId);
	}

	//--------------------------------------------------------------
	/**	アイコンゲット */
	public Bitmap getICONBitmap()
	{
		return mICON;
	}
	//--------------------------------------------------------------
	/**	アイコンセット */
	public void setICONBitmap(Bitmap bmp)
	{
		// Replaces the reference without recycling the previous bitmap, so releasing the old one
		// stays with the caller.
		mICON = bmp;
	}

	//--------------------------------------------------------------
	/**	アイテム名ゲット */
	public String getName()
	{
		return mName;
	}

	//--------------------------------------------------------------
	/**	アイテム名セット
	 *
	 * @param name 名称
	 */
	public void setName(String name)
	{
		mName = name;
	}

	//--------------------------------------------------------------
	/**	パスセット */
	public void setPath(String sPath)
	{
		mPath = sPath;
	}
	//--------------------------------------------------------------
	/**	パスゲット */
	public String getPath()
	{
		return mPath;
	}

	//--------------------------------------------------------------
	/**	IDゲット */
	public int getID()
	{
		return mID;
	}

	//--------------------------------------------------------------
	/**	破棄処理 */
	public void destroy()
	{
		if(mICON != null)
		{
			mICON.recycle();
			// Nulled after recycle, so a second destroy call does nothing.
			mICON = null;
		}
	}
}
