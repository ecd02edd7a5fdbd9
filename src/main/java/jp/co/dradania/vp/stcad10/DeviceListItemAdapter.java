/*
 * Adapter that shows ServerInfo entries in a list by inflating the given row layout and putting
 * each entry's host name into its text_device_name view. A row view passed back for reuse is kept
 * instead of inflated again.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.dradania.vp.gy18xlib.ServerInfo;

/**
 * サーバ情報リスト表示用のアダプタクラス
 */
public class DeviceListItemAdapter extends ArrayAdapter<ServerInfo> {
    private int mTextViewResourceId;
    private LayoutInflater mLayoutInflater;

    public DeviceListItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        mTextViewResourceId = textViewResourceId;
        mLayoutInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is offered.
            convertView = mLayoutInflater.inflate(mTextViewResourceId, null);
        }

        // 対象となるアイテムを取得する
        ServerInfo item = getItem(position);
        // A null item leaves whatever text the reused row already held.
        if (item != null) {
            // ホスト名をセットする
            TextView textViewTop = (TextView)convertView.findViewById(R.id.text_device_name);
            textViewTop.setText(item.getHostname());
        }
        return convertView;
    }
}
