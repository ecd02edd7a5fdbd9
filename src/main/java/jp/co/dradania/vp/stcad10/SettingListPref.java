/*
 * A list preference whose dialog gets a replacement title for one setting and cannot be dismissed
 * by touching outside it.
 */
package jp.co.dradania.vp.stcad10;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class SettingListPref extends ListPreference {

	public SettingListPref(Context context) {
		super(context);
	}

	public SettingListPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence title = this.getTitle();
		String textEnc = getContext().getString(R.string.text_dev_menu_secure);
		// The title is swapped only when the preference title equals text_dev_menu_secure.
		if(title.equals(textEnc)){
			builder.setTitle(getContext().getString(R.string.text_dev_encodingtype));
		}
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// The dialog exists only after super.showDialog has built it.
		Dialog dlg = this.getDialog();
		if(dlg != null){
			dlg.setCanceledOnTouchOutside(false);
		}
	}
}
