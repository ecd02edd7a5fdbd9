/*
 * Drives the settings screens: the guidance checkbox, the printer list and a printer's Wi-Fi
 * settings served by a StandInPrinter on loopback, the input filters on name, SSID, address and
 * password entries, the version screen, and the manager's MAC check. setUp gives every test the
 * device state from device(). Rows are picked by key or title through click, each entry dialog is
 * reached through dialog() and confirmed through ok(). Tests that start a printer keep it in
 * printer, so tearDown closes its sockets even when an assertion fails.
 */
package jp.co.dradania.vp.stcad10;

import static jp.co.dradania.vp.stcad10.Screens.*;
import static jp.co.dradania.vp.stcad10.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import jp.co.dradania.vp.gy18xlib.ServerInfo;
import jp.co.dradania.vp.gy18xlib.WifiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInPrinter;

/** Settings, the printer's Wi-Fi set-up on the stand-in printer (stubs/StandInPrinter.java) and the version screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set only by tests that need a printer; otherwise null, which tearDown checks.
	 */
	private StandInPrinter printer;

	@Before
	public void setUp() {
		// Mounted external storage with free space and a connected Wi-Fi network, before each
		// test.
		device();
	}

	@After
	public void tearDown() {
		// Frees the fixed UDP search port 49167, so the next test's printer can bind it again.
		if (printer != null) printer.stop();
	}

	/** Taps the row of the preference with this key or title. */
	private static Preference click(PreferenceActivity a, String keyOrTitle) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			// getKey may be null; equals then gives false, and String.valueOf turns a null title
			// into "null", so no row throws.
			Preference p = (Preference)lv.getItemAtPosition(i);
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				// The view is null; the row is picked by its position.
				lv.performItemClick(null, i, i);
				// Lets the dialog or started screen the click brings up settle before the caller
				// looks for it.
				idle();
				return p;
			}
		}
		// A missing row fails the test instead of returning null.
		throw new AssertionError("no row " + keyOrTitle);
	}

	/** Opens a text entry of the printer screen and gives its field. */
	private static EditText open(PreferenceActivity a, int key) {
		click(a, a.getString(key));
		// Reads the latest alert dialog, so this must follow the click that shows it.
		return (EditText)dialog().findViewById(R.id.editTextPref);
	}

	private static void ok() {
		// Presses the positive button of whatever dialog is latest, then idles so its listener
		// runs.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void guidanceOffHidesTheGuidanceBar() {
		assertEquals(View.VISIBLE, build(SelectEditorActivity.class, null).findViewById(R.id.inc_Guid).getVisibility());
		SettingPrefActivity set = build(SettingPrefActivity.class, null);
		// A newly built editor screen is compared before and after, so the setting is read when
		// that screen is created.
		assertFalse(((CheckBoxPreference)click(set, set.getString(R.string.set_key01))).isChecked());
		assertEquals(View.GONE, build(SelectEditorActivity.class, null).findViewById(R.id.inc_Guid).getVisibility());
	}

	@Test
	public void printerSettingsAreReadChangedAndWrittenBack() throws Exception {
		// Port 0 lets the system choose a free TCP port; the search reply carries it to the app.
		printer = new StandInPrinter(0).start();
		SettingPrefActivity set = build(SettingPrefActivity.class, null);
		click(set, set.getString(R.string.set_key03));
		Intent in = next(set, DeviceSettingListActivity.class);
		DeviceSettingListActivity list = build(DeviceSettingListActivity.class, in);
		ListView lv = (ListView)list.findViewById(R.id.listView);
		// Polls, idling the main looper, until the screen has set its adapter.
		until("printer list", () -> lv.getAdapter() != null);
		// The hostname is the first 31 bytes of the printer's config, which its constructor sets
		// to "standin-printer".
		assertEquals("standin-printer", ((ServerInfo)lv.getItemAtPosition(0)).getHostname());
		lv.performItemClick(null, 0, 0);
		Intent[] next = new Intent[1];
		// The next screen starts only after the read, so it is polled; the one-element array lets
		// the lambda keep the intent.
		until("settings read", () -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);

		DeviceSettingActivity dev = build(DeviceSettingActivity.class, next[0]);
		// Name and MAC as the printer holds them at start; the MAC is its mac field, 02 00 00 00
		// 01 80.
		assertEquals("standin-printer 02:00:00:00:01:80",
				dev.findPreference(dev.getString(R.string.dev_set_key_PRTname)).getSummary() + " "
				+ dev.findPreference(dev.getString(R.string.dev_set_key_MAC)).getSummary());
		open(dev, R.string.dev_set_key_PRTname).setText("desk-printer");
		ok();
		open(dev, R.string.dev_set_key_CL_SSID).setText("home-net");
		ok();
		dev.findViewById(R.id.button_device_set).performClick();
		String saved = dev.getString(R.string.dev_set_saved);
		// The write ends by showing a dialog whose message is dev_set_saved; until polls for it.
		until("saved", () -> saved.equals(String.valueOf(shadowOf(dialog()).getMessage())));
		WifiConfig cfg = WifiConfig.decode(printer.config.clone());
		assertEquals("desk-printer home-net standin-ap 11 10.0.0.1",
				cfg.hostname + " " + cfg.sta_ssid + " " + cfg.ap_ssid + " " + cfg.ap_channel + " " + cfg.ap_ip);
		ok();
		assertTrue(dev.isFinishing());
		// A cancelled result handed back to the list screen closes it as well.
		shadowOf(list).receiveResult(next[0], Activity.RESULT_CANCELED, null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void versionEntryShowsTheAppVersionAndLicences() throws Exception {
		SettingPrefActivity set = build(SettingPrefActivity.class, null);
		click(set, set.getString(R.string.set_title04));
		Intent in = next(set, MiscActivity.class);
		MiscActivity misc = build(MiscActivity.class, in);
		String ver = misc.getPackageManager().getPackageInfo(misc.getPackageName(), 0).versionName;
		assertEquals(misc.getString(R.string.text_ver, ver), ((TextView)misc.findViewById(R.id.text_version)).getText().toString());
		// The licences come from a page bundled in the app's assets.
		assertEquals("file:///android_asset/lib_info.htm", shadowOf((WebView)misc.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	/** The printer screen as the list screen opens it for a printer read before. */
	private static DeviceSettingActivity deviceScreen() {
		// The item the list screen would pass, with empty passwords; no printer runs for these
		// screens.
		DeviceListItem it = new DeviceListItem();
		it.setName("p");
		it.setAP_SSID("ap");
		it.setAP_Password("");
		it.setAP_IPAddr("10.0.0.1");
		it.setAP_SbNtMsk("255.255.255.0");
		it.setAP_DHCPAddr("10.0.0.2");
		it.setCL_SSID("cl");
		it.setCL_Password("");
		it.setIPAddress("192.168.1.20");
		it.setSubnetMsk("255.255.255.0");
		return build(DeviceSettingActivity.class, new Intent()
				.putExtra("Key_SelPrinter", new ServerInfo("p", "127.0.0.1", 1, 0)).putExtra("Key_DeviceSettingInfo", it));
	}

	@Test
	public void nameAndSsidEntriesKeepToTheirBytesAndCharacters() throws Exception {
		DeviceSettingActivity dev = deviceScreen();
		// name: 31 UTF-8 bytes; 11 three-byte characters pass the 31-character filter but are taken back
		EditText ed = open(dev, R.string.dev_set_key_PRTname);
		// 10 three-byte characters are 30 bytes, within 31; the 11th makes 33.
		ed.setText("あいうえおかきくけこ");
		ed.setText("あいうえおかきくけこさ");
		// Polled, so a taking back that is posted rather than done at once is seen too.
		until("name taken back", () -> ed.getText().toString().equals("あいうえおかきくけこ"));
		ok();
		// access-point SSID: printable ASCII, no space at either end
		EditText ap = open(dev, R.string.dev_set_key_AP_SSID);
		ap.setText("café");
		// "café" holds a non-ASCII letter, so the field returns to "ap", the item's value.
		until("SSID taken back", () -> ap.getText().toString().equals("ap"));
		Button okBtn = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
		ap.setText("ap 2 ");
		// The trailing space keeps the text but disables OK.
		assertFalse(okBtn.isEnabled());
		ap.setText("ap 2");
		assertTrue(okBtn.isEnabled());
		ok();
		// client SSID: any characters within 32 bytes
		open(dev, R.string.dev_set_key_CL_SSID).setText("café");
		ok();
		assertEquals("あいうえおかきくけこ|ap 2|café",
				dev.mEditData.getName() + "|" + dev.mEditData.getAP_SSID() + "|" + dev.mEditData.getCL_SSID());
	}

	@Test
	public void addressPartsAreKeptWithin0To255() throws Exception {
		DeviceSettingActivity dev = deviceScreen();
		click(dev, dev.getString(R.string.dev_set_key_IPaddr));
		AlertDialog d = dialog();
		EditText[] f = { (EditText)d.findViewById(R.id.editText_IP1), (EditText)d.findViewById(R.id.editText_IP2),
				(EditText)d.findViewById(R.id.editText_IP3), (EditText)d.findViewById(R.id.editText_IP4) };
		// The four fields split the item's address 192.168.1.20.
		assertEquals("192.168.1.20", f[0].getText() + "." + f[1].getText() + "." + f[2].getText() + "." + f[3].getText());
		// Typed text and what the field ends with: empty becomes 0, leading zeros go, 300 is cut
		// to 255.
		String[][] typed = { { "", "0" }, { "007", "7" }, { "300", "255" } };
		for (int i = 0; i < 3; i++) {
			EditText e = f[i + 1];
			String want = typed[i][1];
			// Each field gets focus first, as typing into it would.
			e.requestFocus();
			e.setText(typed[i][0]);
			until(typed[i][0] + " -> " + want, () -> e.getText().toString().equals(want));
		}
		ok();
		assertEquals("192.0.7.255", dev.mEditData.getIPAddress());
		assertEquals("192.0.7.255", dev.findPreference(dev.getString(R.string.dev_set_key_IPaddr)).getSummary());
	}

	/**
	 * The password screen as the printer screen opens it for a security list index. Its dialog is shown as
	 * Activity.showDialog does on a device: Robolectric's ShadowActivity.showDialog calls only onCreateDialog(int).
	 */
	private static MiscActivity passwordScreen(int idx) {
		MiscActivity m = build(MiscActivity.class, new Intent().putExtra("Key_Dev_EncodeInp", idx).putExtra("Key_Dev_PasswordInp", ""));
		// Create, prepare and show run in the order a device uses, so onPrepareDialog works on a
		// built dialog.
		Dialog d = m.onCreateDialog(22282226, null);
		d.create();
		m.onPrepareDialog(22282226, d, null);
		d.show();
		return m;
	}

	@Test
	public void passwordsFitTheirSecurityType() {
		MiscActivity wep = passwordScreen(1);
		EditText ed = (EditText)dialog().findViewById(R.id.editTextPref);
		Button okBtn = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
		// The empty starting password leaves OK disabled.
		assertFalse(okBtn.isEnabled());
		// WEP: 5 or 13 characters, or 10 or 26 hex digits
		for (String s : new String[] { "abcde", "0123456789", "abcdefghijklm", "0123456789abcdef0123456789" }) {
			ed.setText(s);
			assertTrue(s, okBtn.isEnabled());
		}
		// 4 characters is too short, "abc12345!x" has 10 characters but not all hex, and 14
		// characters match no allowed length.
		for (String s : new String[] { "abcd", "abc12345!x", "0123456789abc0" }) {
			ed.setText(s);
			assertFalse(s, okBtn.isEnabled());
		}
		// Text outside the allowed characters is dropped entirely, leaving the field empty.
		ed.setText("パスワード");
		assertEquals("", ed.getText().toString());
		ed.setText("abcde");
		// OK ends the screen with RESULT_OK and the password under Key_Dev_PasswordInp.
		ok();
		assertTrue(wep.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wep).getResultCode());
		assertEquals("abcde", shadowOf(wep).getResultIntent().getStringExtra("Key_Dev_PasswordInp"));

		// WPA: 8 to 63 characters
		passwordScreen(3);
		ed = (EditText)dialog().findViewById(R.id.editTextPref);
		okBtn = dialog().getButton(AlertDialog.BUTTON_POSITIVE);
		ed.setText("1234567");
		assertFalse(okBtn.isEnabled());
		ed.setText("12345678");
		assertTrue(okBtn.isEnabled());
		ed.setText("x".repeat(64));
		// 64 characters are cut to the field's 63.
		assertEquals(63, ed.getText().length());
	}

	@Test
	public void aPrinterWhoseMacDiffersIsNeitherReadNorWritten() throws Exception {
		printer = new StandInPrinter(0).start();
		// Laid out as the printer's own search reply: the TCP port as 5 left-justified ASCII
		// digits at 33, the MAC at 40, the name bytes left zero.
		byte[] reply = new byte[46];	// a search reply from this address with another printer's MAC
		System.arraycopy(String.format("%-5d", printer.getPort()).getBytes(StandardCharsets.US_ASCII), 0, reply, 33, 5);
		// Differs from the printer's mac only in its last byte, 0x81 against 0x80.
		System.arraycopy(new byte[] { 2, 0, 0, 0, 1, (byte)0x81 }, 0, reply, 40, 6);
		ServerInfo other = new ServerInfo(new DatagramPacket(reply, 46, InetAddress.getLoopbackAddress(), 49167));
		Gy18xManager.OnManageEvent none = new Gy18xManager.OnManageEvent() {
			public void onFinish(int r) { }
			public void onCancelled() { }
		};
		Gy18xManager rd = new Gy18xManager(other);
		rd.setCallBackForRead(none);
		// doInBackground is called directly, so its result is checked here and the empty callbacks
		// are never needed.
		assertEquals(Gy18xManager.ERR_COM, (int)rd.doInBackground());
		assertNull(rd.getAllItem());
		DeviceListItem item = new DeviceListItem();
		item.setName("renamed");
		Gy18xManager wr = new Gy18xManager(other);
		wr.setCallBackForWrite(item, none);
		byte[] before = printer.config.clone();
		assertEquals(Gy18xManager.ERR_COM, (int)wr.doInBackground());
		// The failed write left every config byte as it was.
		assertArrayEquals(before, printer.config);

		// With the last byte 0x80 the MAC matches, and the read returns the name from the
		// printer's config.
		reply[45] = (byte)0x80;			// its own MAC: read
		rd = new Gy18xManager(new ServerInfo(new DatagramPacket(reply, 46, InetAddress.getLoopbackAddress(), 49167)));
		rd.setCallBackForRead(none);
		assertEquals(Gy18xManager.OK_RES, (int)rd.doInBackground());
		assertEquals("standin-printer", rd.getAllItem().getName());
	}
}
