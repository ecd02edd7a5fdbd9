/*
 * Shows the app's top menu of five fixed entries in the category list layout, each leading to
 * another screen. initButtons builds the entries with resource icons, and selectApp maps the
 * tapped row position to the screen to start before finishing this one. onDestroy recycles the
 * icons.
 */
package jp.co.dradania.vp.stcad10;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SelectEditorActivity extends GuidanceActivity{
    // フィールドメンバー
    ArrayList<CategoryItem> mList = new ArrayList<CategoryItem>(); // カテゴリーリスト
    
    /**
     * Reuses the category screen's layout; its tab bar and header buttons are hidden in
     * initButtons.
     */
    public SelectEditorActivity() {super();idLayout = R.layout.select_category;}
    
    @Override
    protected void initHeaderView(){
        idTitle = R.string.txt_main0001;
        idGuidTxt = R.string.txt_guid0000;
        iGuidProgress = 0;
        super.initHeaderView();
    }
    
    /**
     * All entries get id 0 because selectApp uses only the row position, so the order of the adds
     * below fixes what each row opens.
     */
    @Override
    protected void initButtons(){
        // Header の再利用は隠す
        ((RelativeLayout)findViewById(R.id.rel_lay_type_btns)).setVisibility(View.GONE);
        ImageView lbtn = (ImageView)findViewById(R.id.hd_left_img);
        if(lbtn != null){
        	lbtn.setVisibility(View.GONE);
        }
        lbtn = (ImageView)findViewById(R.id.hd_right_img);
        if(lbtn != null){
        	lbtn.setVisibility(View.GONE);
        }
        // メニュー項目生成
        CategoryItem tmp;
        tmp = new CategoryItem(getString(R.string.txt_menu0000_1), 0);
        tmp.createICON(getResources(), R.drawable.a_100001_thumb_basic);
        mList.add(tmp);
        
        tmp = new CategoryItem(getString(R.string.txt_menu0000_2), 0);
        tmp.createICON(getResources(), R.drawable.a_100001_thumb_dl);
        mList.add(tmp);
        
        tmp = new CategoryItem(getString(R.string.txt_menu0000_3), 0);
        tmp.createICON(getResources(), R.drawable.a_100001_thumb_picture);
        mList.add(tmp);

        tmp = new CategoryItem(getString(R.string.txt_menu0000_4), 0);
        tmp.createICON(getResources(), R.drawable.a_100001_thumb_free);
        mList.add(tmp);
        // 保存画像
        tmp = new CategoryItem(getString(R.string.txt_menu0000_5), 0);
        tmp.createICON(getResources(), R.drawable.a_100001_thumb_save);
        mList.add(tmp);
        
        // アダプター
        ListCategoryAdapter adpt = new ListCategoryAdapter(getApplicationContext(), mList);    
        ListView lstv = new ListView(this);
        lstv.setScrollingCacheEnabled(false);
        lstv.setDividerHeight(2); 
        LinearLayout lay = (LinearLayout)findViewById(R.id.li_lay_list);
        // 表示レイアウトに追加
        lay.addView(lstv);
        lstv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        lstv.setAdapter(adpt);
        adpt.notifyDataSetChanged();
        lstv.invalidateViews();
        lstv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,int i, long arg3) {
                selectApp(i);
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle bndl)
    {
        super.onCreate(bndl);
    }
    
    /**
     * Recycles each entry's icon, clears its reference and empties the list.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        CategoryItem tmp;
        for(int i= 0; i < mList.size(); i++){
            tmp = mList.get(i);
            if(tmp != null && tmp.getICONBitmap() != null){
                tmp.getICONBitmap().recycle();
                tmp.setICONBitmap(null);
            }
        }
        mList.clear();
    }
    
    // 各カテゴリー から遷移するアクティビティーに命令
    private void selectApp(int idx){
        Intent in = null;
        switch(idx){
        case 0: 
            in = new Intent(getApplicationContext(), SelectCategoryActivity.class);
            in.putExtra(SelectCategoryActivity.KEY_SEL_TYPE, SelectCategoryActivity.BEASY);
            break;
        case 1:
            in = new Intent(getApplicationContext(), SelectCategoryActivity.class);
            in.putExtra(SelectCategoryActivity.KEY_SEL_TYPE, SelectCategoryActivity.DEASY);
            break;
        case 2:
            in = new Intent(getApplicationContext(), CameraMenuActivity.class);
            break;
        case 4:
            in = new Intent(getApplicationContext(), SelectImageItemActivity.class);
            in.putExtra("ImageType", (byte)48);
            in.putExtra("ImageCategory", 0x10000000);
            break;
        case 3:
        default:
            in = new Intent(getApplicationContext(), SelectMediaSizeActivity.class);
            break;
        }
        if(in != null){
            // The menu finishes itself; SelectCategoryActivity's Back handler starts it again.
            startActivity(in);
            finish();
        }
    }
}
