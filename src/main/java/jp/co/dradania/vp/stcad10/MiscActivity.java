package jp.co.dradania.vp.stcad10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiscActivity extends Activity {

    
    /** Dialog IDs */
    private static final int MISC_DLG_VERSION = 22282225;
    private static final int MISC_DLG_PASSWORD = 22282226;

    // *************************************************************************
    // Password type flags and key lengths
    // *************************************************************************
    private static final int FLG_MODE_ASCII = 0x80000000;
    private static final int MASK_ENCTYPE   = 0x0000000F;

    private static final int CH_LEN_WEP64_HEX   = 10;
    private static final int CH_LEN_WEP64_ASCII = 5;
    private static final int CH_LEN_WEP128_HEX   = 26;
    private static final int CH_LEN_WEP128_ASCII = 13;
    /**
     * Matches any single character that is not a hex digit, so a find() means the text cannot be
     * read as hex.
     */
    private static final String CH_LIST_ASCII = "[^0-9a-fA-F]";

    private static final int CH_LEN_WPA_MIN    = 8;
    private static final int CH_LEN_WPA_MAX    = 63;


    /** Application version string */
    private String mVerString;
    private Button mOkBtn = null;
    private EditText mTxtEdit = null;
    /**
     * Holds the type code in the low four bits plus FLG_MODE_ASCII; judgeInput rewrites the flag
     * on every edit.
     */
    private int miPassType = 0;
    /**
     * Starts as the password passed in and is overwritten with the current text after each edit.
     */
    private String mstrOldVal = null;
    /**
     * Stays 1 for unknown type codes; initPasswordText raises it to 5 or 8.
     */
    private int mTextMinLen = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if( extras == null ) {
        	setContentView(R.layout.dialog_version);
        
        	ImageView imgView = (ImageView)findViewById(R.id.hd_right_img);
        	imgView.setVisibility(View.GONE);
        
        	imgView = (ImageView)findViewById(R.id.hd_guidance_bar);
        	if(imgView!=null) imgView.setVisibility(View.GONE);
        
        	WebView webView = (WebView)findViewById(R.id.webView1);
        	webView.setVerticalScrollbarOverlay(false);
        	webView.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        	setVersionInfo();
        }
        else {
        	// With extras present the password dialog replaces the layout; showDialog builds it
        	// through onCreateDialog before updateModeFlag runs, which is fine because the builder
        	// reads only the low nibble.
        	miPassType = extras.getInt(KEY_ENCODE);
            mstrOldVal = extras.getString(KEY_PASSWD);
            showDialog(MISC_DLG_PASSWORD);
    		updateModeFlag(mstrOldVal);
        }
    }
    
    /**
     * Creates the dialog for the given id.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = null;
        
        if( MISC_DLG_VERSION == id ) {
            // no dialog is created for the version info
        }
        else if( MISC_DLG_PASSWORD == id ) {
            dlg = createPasswordDlg();
        }
        
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if( MISC_DLG_PASSWORD == id ) {
            if( dialog instanceof AlertDialog ) {
                // The positive button is fetched here rather than at creation; until this runs,
                // the text watcher does nothing, because it checks mOkBtn for null.
                mOkBtn = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if( mTxtEdit != null )
                	mOkBtn.setEnabled(mTxtEdit.getText().toString().length()>=mTextMinLen);
            }
        }
    }

	private void updateModeFlag(String password) {
		Pattern p = Pattern.compile(CH_LIST_ASCII);
		Matcher m = p.matcher(password);
		// Keeps the type code and clears the old flag, so the flag always reflects the latest
		// text, e.g. "1a2b3" leaves it clear while "pass!" sets it.
		miPassType &= MASK_ENCTYPE;
		miPassType |= m.find()?FLG_MODE_ASCII:0x00;
		return;
	}
	

    private void initPasswordText(View vw) {
    	mTxtEdit = (EditText)vw.findViewById(R.id.editTextPref);
    	if(mTxtEdit!=null) {
    		// The second slot rejects any pasted or typed chunk that contains a character outside
    		// printable ASCII.
    		InputFilter[] filters = { null, new MBcodeFilter()};
    		switch( miPassType & MASK_ENCTYPE ) {
    		// Type codes 1 and 2 allow up to 26 characters (the long hex key) and need at least 5
    		// (the short text key).
    		case 0x01:
    		case 0x02:
    			filters[0] = new InputFilter.LengthFilter(CH_LEN_WEP128_HEX);
        		mTextMinLen = CH_LEN_WEP64_ASCII;
    			break;
    			
    		case 0x03:
    		case 0x04:
    		case 0x05:
    		case 0x06:
    		case 0x07:
    			// Type codes 3 to 7 allow 8 to 63 characters.
    			filters[0] = new InputFilter.LengthFilter(CH_LEN_WPA_MAX);
        		mTextMinLen = CH_LEN_WPA_MIN;
    			break;

    		default:
    			// Unknown codes get no filters at all, so even the printable-ASCII filter is not
    			// applied.
    			filters = null;
    			break;
    		}
    		mTxtEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		mTxtEdit.setText(mstrOldVal);
    		if( filters != null )
    			mTxtEdit.setFilters(filters);
    	}
    }
    
    private boolean judgeInput(String text) {
    	boolean ret = false;
    	updateModeFlag(text);
    	int len = 0;
    	try {
			// Counts UTF-8 bytes; MBcodeFilter admits only printable ASCII when filters are set,
			// so this normally equals the character count.
			byte[] bytes = text.getBytes("UTF-8");
			len = bytes.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if( len >= mTextMinLen ) {
    		switch( miPassType & MASK_ENCTYPE ) {
    		case 0x01:
    		case 0x02:
    			// If any non-hex character is present, only 5 or 13 characters are accepted:
    			// "pass!" passes and "pass!x" fails.
    			if( FLG_MODE_ASCII == (miPassType&FLG_MODE_ASCII) ) {
    				if( CH_LEN_WEP64_ASCII == len || CH_LEN_WEP128_ASCII == len )
    					ret = true;
    			}
    			else {
    				// Hex-only text may be 5, 10, 13 or 26 long, e.g. "12345abcde" (10) passes
    				// while 11 characters fail.
    				if( CH_LEN_WEP64_HEX == len || CH_LEN_WEP64_ASCII == len ||
    						CH_LEN_WEP128_ASCII == len || CH_LEN_WEP128_HEX == len)
    					ret = true;
    			}
    			break;
    			
    		case 0x03:
    		case 0x04:
    		case 0x05:
    		case 0x06:
    		case 0x07:
    			// The 63-character ceiling comes from the length filter, so reaching the minimum
    			// of 8 is enough here.
    			ret = true;
    			break;

    		default:
    			// Unknown type codes never validate, so OK stays disabled after any edit.
    			break;
    		}
    	}
    	return ret;
    }
    
    private void setPassTextListener() {
        if( mTxtEdit != null ) {
        	mTxtEdit.addTextChangedListener(new TextWatcher() {
    			@Override
    			public void onTextChanged(CharSequence s, int start, int before,
    					int count) {
    			}
    			
    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count,
    					int after) {
    			}
    			
    			@Override
    			public void afterTextChanged(Editable s) {
    				if( mTxtEdit != null && mOkBtn != null ) {
    					// Saving the text here keeps mstrOldVal current for later checks.
    					mstrOldVal = mTxtEdit.getText().toString();
        	        	mOkBtn.setEnabled(judgeInput(mstrOldVal));
        			}
    			}
    		});
        }
    }
    
    private AlertDialog createPasswordDlg() {
        // Create the layout inflater
        LayoutInflater inflater = (LayoutInflater)getApplicationContext()
                                        .getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflate the dialog layout
        View view = inflater.inflate(R.layout.device_text_input, null);
        
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(getString(R.string.text_dev_password));
        builder.setPositiveButton(
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        String inptext = null;
                        if( mTxtEdit != null ) {
                            inptext = mTxtEdit.getText().toString();
                        }
                        Intent intent = new Intent();
                        // The text is read when OK is pressed; it is null only if the layout had
                        // no editTextPref field.
                        intent.putExtra(KEY_PASSWD, inptext);
                        setResult(RESULT_OK, intent);
                    }
                });
        builder.setNegativeButton(
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This result is also what the caller gets if the dialog is closed with
                        // Back, since the result is never set in that case.
                        setResult(RESULT_CANCELED, null);
                    }
                });
        
        AlertDialog alert = builder.create();
        // Stops outside taps from closing the dialog, because dismissal finishes the activity.
        alert.setCanceledOnTouchOutside(false);
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ends the activity on OK, Cancel or Back alike, after any setResult call has run.
                finish();
            }
        });

        // Set up the password text field
        initPasswordText(view);
        
        // Enable the OK button only for valid input
        setPassTextListener();
        
        return alert;
    }
    
	
	private void setVersionInfo() {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the lookup fails, mVerString stays null and that null is formatted into the
            // version label.
            mVerString = pi.versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        TextView txtView;
        txtView = (TextView)findViewById(R.id.hd_title);
        txtView.setText(R.string.set_title04);
        txtView = (TextView)findViewById(R.id.text_copyright);
        txtView.setText(getString(R.string.text_copyright));
        txtView.setTextColor(Color.BLACK);
        txtView = (TextView)findViewById(R.id.text_version);
        txtView.setText(getString(R.string.text_ver, mVerString));
        txtView.setTextColor(Color.BLACK);
		WebView webView = (WebView)findViewById(R.id.webView1);
		webView.loadUrl("file:///android_asset/lib_info.htm");
	}
	

    private class MBcodeFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Matches any character outside space through tilde; one such character discards the
			// whole inserted chunk by returning an empty string.
			Pattern p = Pattern.compile("[^\\x20-\\x7E]"); // from space to tilde
			Matcher m = p.matcher(source.toString());
			
			if (m.find()) {
				return "";
			} else {
				return source;
			}
		}
    }
    
    /**
     * Extras keys: KEY_ENCODE carries the int type code in, and KEY_PASSWD carries the password
     * both in and back out in the result.
     */
    public static final String KEY_ENCODE = "Key_Dev_EncodeInp";
    public static final String KEY_PASSWD = "Key_Dev_PasswordInp";
}
