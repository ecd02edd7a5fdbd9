package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * <pre>
 * カテゴリ選択画面の一覧アイテム(カテゴリアイテム群)
 * </pre>
 *
 */
public class ListCategoryAdapter extends BaseAdapter {

	// レイアウトインフレータ
	private LayoutInflater mItemLayout = null;

	// データ配列
	private ArrayList<CategoryItem> mDatArray = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト参照
	 * @param lst
	 *            アイテムデータの配列
	 */
	public ListCategoryAdapter( Context context, ArrayList<CategoryItem> lst ) {
		mItemLayout = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The list is held by reference, not copied, and must not be null, since getCount calls
		// size on it.
		mDatArray = lst;
	}

	/**
	 * 項目数を取得
	 * @return 項目数
	 */
	@Override
	public int getCount() {	return mDatArray.size(); }

	/**
	 * 指定位置のデータを取得
	 * 
	 * @param position 位置
	 * @return カテゴリデータを返す(CategoryItem)
	 */
	@Override
	public Object getItem( int position) { return mDatArray.get( position ); }

	/**
	 * 指定位置のIDを取得
	 * 
	 * @param position 位置
	 * @return index値を返す(long)
	 */
	@Override
	public long getItemId( int position) { return (long) position; }

	/**
	 * 指定位置のViewを取得
	 * <p>
	 * view:指定インデックスのView<br />
	 * CategoryItem:カテゴリ名、アイコンをセット
	 * </p>
	 * 
	 * @param position 位置
	 * @param convertView 対象View(流用)
	 * @param parent 対象ViewGroup
	 * @return 指定位置Viewを返す(View)
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent) {

		CategoryItem item = (CategoryItem) getItem( position);
		View view = convertView;

		// 空ならばレイアウトインフレータからViewを生成する
		// 空でければ流用する
		if( view == null) view = mItemLayout.inflate( R.layout.category_item, null);	
		// Icon and name are always written. A null value clears the recycled view's previous
		// icon or name.
		if( item != null) {

			// アイコン
			ImageView img = (ImageView) view.findViewById( R.id.image_ItemIcon);
			if( img != null) img.setImageBitmap( item.getICONBitmap());

			// 項目名
			TextView txt = (TextView) view.findViewById( R.id.text_ItemName);
			if( txt != null) txt.setText( item.getName());
		}

		return view;
	}

}
