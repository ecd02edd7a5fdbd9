/*
 * Shows the settings screen: the title comes from the menu_setting string and the entries are
 * built from the setting preference XML resource, so adding a setting means editing that XML.
 */
package jp.co.dradania.vp.stcad10;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingPrefActivity extends PreferenceActivity {
//*****************************************************************************
//		Stamp Capture創作スタンプ設定画面
//*****************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//タイトルを設定画面に設定
		setTitle(R.string.menu_setting);
		
		//PreferenceScreenからPreferenceを生成
		addPreferencesFromResource(R.xml.setting);

	}
	
}
