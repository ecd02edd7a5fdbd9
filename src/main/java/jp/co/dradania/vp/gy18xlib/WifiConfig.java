/*
 * Holds a printer's Wi-Fi settings, both for its own access point (ap_ fields) and for joining
 * another network (sta_ fields), and converts them to and from a fixed 384-byte block. getBytes
 * and decode walk the same offsets in the same order, so a change to any slot's size or position
 * must be made in both. Strings are written as UTF-8 with a zero byte after each slot, and read
 * back with trailing spaces and NULs stripped. equals compares all seventeen fields, so decoding
 * getBytes output gives an equal object when no string is null or ends in a space or NUL.
 */
package jp.co.dradania.vp.gy18xlib;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class WifiConfig {

	public String hostname;
	public String ap_ssid;
	public byte ap_sec_id;
	public String ap_wepkey;
	public String ap_passphrase;
	public byte ap_channel;
	public String sta_ssid;
	public byte sta_sec_id;
	public String sta_wepkey;
	public String sta_passphrase;
	public byte sta_dhcp;
	public String sta_ip;
	public String sta_netmask;
	public byte ap_detail;
	public String ap_ip;
	public String ap_netmask;
	public String ap_dhcpaddress;

	/**
	 * Every string starts empty, not null, so equals and getBytes work on a fresh object.
	 */
	public WifiConfig() {
		hostname = new String();
		ap_ssid = new String();
		ap_sec_id = 0;
		ap_wepkey = new String();
		ap_passphrase = new String();
		ap_channel = 0;
		sta_ssid = new String();
		sta_sec_id = 0;
		sta_wepkey = new String();
		sta_passphrase = new String();
		sta_dhcp = 0;
		sta_ip = new String();
		sta_netmask = new String();
		ap_detail = 0;
		ap_ip = new String();
		ap_netmask = new String();
		ap_dhcpaddress = new String();
	}


	private static final boolean D = false;

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("hostname = %s\n", hostname));
		sb.append(String.format("ap_ssid       = %s\n", ap_ssid));
		sb.append(String.format("ap_sec_id     = %d\n", ap_sec_id));
		sb.append(String.format("ap_wepkey     = %s\n", ap_wepkey));
		sb.append(String.format("ap_passphrase = %s\n", ap_passphrase));
		sb.append(String.format("ap_channel    = %d\n", ap_channel));
		sb.append(String.format("ap_detail     = %d\n", ap_detail));
		sb.append(String.format("ap_ip         = %s\n", ap_ip));
		sb.append(String.format("ap_netmask    = %s\n", ap_netmask));
		sb.append(String.format("ap_dhcpaddress= %s\n", ap_dhcpaddress));
		sb.append(String.format("sta_ssid       = %s\n", sta_ssid));
		sb.append(String.format("sta_sec_id     = %d\n", sta_sec_id));
		sb.append(String.format("sta_wepkey     = %s\n", sta_wepkey));
		sb.append(String.format("sta_passphrase = %s\n", sta_passphrase));
		sb.append(String.format("sta_dhcp       = %d\n", sta_dhcp));
		sb.append(String.format("sta_ip         = %s\n", sta_ip));
		sb.append(String.format("sta_netmask    = %s\n", sta_netmask));
		return sb.toString();
	}

	public byte[] getBytes() {
		// Offsets: hostname 0 (31 bytes), ap_ssid 32, ap_sec_id 65, ap_wepkey 66, ap_passphrase
		// 93, ap_channel 157, sta_ssid 158, sta_sec_id 191, sta_wepkey 192, sta_passphrase 219,
		// sta_dhcp 283, sta_ip 284, sta_netmask 300, ap_detail 316, ap_ip 317, ap_netmask 333,
		// ap_dhcpaddress 349; the walk ends at 365, so bytes 365-383 stay zero.
		byte[] bb = new byte[384];
		Arrays.fill(bb, (byte)0x00);

		// copy to byte array.
		{
			int offset = 0;
			// Hostname may fill only 31 of its 32 bytes, so byte 31 always stays zero.
			int sz = 32 - 1;
			try {
				copyStringToArray(hostname, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 32;
			sz = 32;
			try {
				copyStringToArray(ap_ssid, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			// The byte after each string slot is never written and stays zero, ending the string
			// even when the value fills its whole size.
			offset += 32 +1;
			bb[offset] = ap_sec_id;
			offset += 1;
			sz = 26;
			try {
				copyStringToArray(ap_wepkey, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 26 +1;
			sz = 63;
			try {
				copyStringToArray(ap_passphrase, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 63 +1;
			bb[offset] = ap_channel;
			offset += 1;
			sz = 32;
			try {
				copyStringToArray(sta_ssid, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 32 +1;
			bb[offset] = sta_sec_id;
			offset += 1;
			sz = 26;
			try {
				copyStringToArray(sta_wepkey, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 26 +1;
			sz = 63;
			try {
				copyStringToArray(sta_passphrase, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 63 +1;
			bb[offset] = sta_dhcp;
			offset += 1;
			sz = 15;
			try {
				copyStringToArray(sta_ip, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 15 +1;
			sz = 15;
			try {
				copyStringToArray(sta_netmask, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 15 +1;
			bb[offset] = ap_detail;
			offset += 1;
			sz = 15;
			try {
				copyStringToArray(ap_ip, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 15 +1;
			sz = 15;
			try {
				copyStringToArray(ap_netmask, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 15 +1;
			sz = 15;
			try {
				copyStringToArray(ap_dhcpaddress, bb, offset, sz);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			offset += 15 +1;
		}
		
		return bb;
		
	}

	/**
	 * Needs at least 365 bytes; a shorter array makes System.arraycopy or a byte read throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static WifiConfig decode(byte[] bb) {
		
		WifiConfig cfg = new WifiConfig();

		// read fields from byte array.
		{
			int offset = 0;
			int sz = 32 - 1;
			// Each temp buffer is exactly the slot's data size without its zero byte, matching the
			// sz values in getBytes.
			byte[] temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.hostname = getString(temp);
			offset += 32;
			sz = 32;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.ap_ssid = getString(temp);
			offset += 32 +1;
			cfg.ap_sec_id = bb[offset];
			offset += 1;
			sz = 26;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.ap_wepkey = getString(temp);
			offset += 26 +1;
			sz = 63;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.ap_passphrase = getString(temp);
			offset += 63 +1;
			cfg.ap_channel = bb[offset];
			offset += 1;
			sz = 32;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.sta_ssid = getString(temp);
			offset += 32 +1;
			cfg.sta_sec_id = bb[offset];
			offset += 1;
			sz = 26;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.sta_wepkey = getString(temp);
			offset += 26 +1;
			sz = 63;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.sta_passphrase = getString(temp);
			offset += 63 +1;
			cfg.sta_dhcp = bb[offset];
			offset += 1;
			sz = 15;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.sta_ip = getString(temp);
			offset += 15 +1;
			sz = 15;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.sta_netmask = getString(temp);
			offset += 15 +1;
			cfg.ap_detail = bb[offset];
			offset += 1;
			sz = 15;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.ap_ip = getString(temp);
			offset += 15 +1;
			sz = 15;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.ap_netmask = getString(temp);
			offset += 15 +1;
			sz = 15;
			temp = new byte[sz];
			System.arraycopy(bb, offset, temp, 0, sz);
			cfg.ap_dhcpaddress = getString(temp);
			offset += 15 +1;
		}
		
		return cfg;
		
	}

	
	/**
	 * Unlike the copy in ServerInfo this returns "" instead of null when the slot holds only
	 * spaces or NULs, so decoded fields are never null and equals can call methods on them.
	 */
	private static String getString(byte[] data) {
		String s = null;
		int n = data.length;
		// Scans backwards to the last byte that is neither space nor NUL and decodes bytes 0..n;
		// e.g. {'a','b',' ',0} yields "ab", while spaces inside the text are kept.
		while (--n >= 0) {
			if (data[n] == 0x20 || data[n] ==0x00) continue;
			byte[] bb = new byte[n+1];
			System.arraycopy(data, 0, bb, 0, bb.length);
			try {
				s = new String(bb, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				s = new String(bb);
			}
			break;
		}
		s = (s == null) ? "" : s;
		return s;
	}


	/**
	 * Size is counted in UTF-8 bytes: 11 three-byte characters take 33 bytes and overflow a
	 * 32-byte SSID. Too long input throws before copying, and getBytes rethrows it as an
	 * IllegalArgumentException. A null str leaves the field zero.
	 */
	private void copyStringToArray(String str, byte[] bb, int offset, int sz) throws Exception {
		if (str != null && bb != null) {
			try {
				byte[] data = str.getBytes("UTF-8");
				if (data.length > sz) {
					throw(new Exception("Too long string"));
				}
				// Reached only when the data fits, so the copy length is data.length and the rest
				// of the slot keeps its zeros.
				System.arraycopy(data, 0, bb, offset, Math.min(sz, data.length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public boolean equals(Object obj) {
		boolean retval = false;
		// Exact class match, so a subclass instance never equals a WifiConfig.
		if (obj != null && obj.getClass() == WifiConfig.class) {
			// type check passed
			WifiConfig cfg = (WifiConfig)obj;
			retval = true;
			// &= runs every comparison with no short-circuit; this object's string fields must be
			// non-null or equals throws NullPointerException.
			retval &= hostname.equals(cfg.hostname);
			retval &= ap_ssid.equals(cfg.ap_ssid);
			// Byte fields compare by value with ==.
			retval &= ap_sec_id == cfg.ap_sec_id;
			retval &= ap_wepkey.equals(cfg.ap_wepkey);
			retval &= ap_passphrase.equals(cfg.ap_passphrase);
			retval &= ap_channel == cfg.ap_channel;
			retval &= sta_ssid.equals(cfg.sta_ssid);
			retval &= sta_sec_id == cfg.sta_sec_id;
			retval &= sta_wepkey.equals(cfg.sta_wepkey);
			retval &= sta_passphrase.equals(cfg.sta_passphrase);
			retval &= sta_dhcp == cfg.sta_dhcp;
			retval &= sta_ip.equals(cfg.sta_ip);
			retval &= sta_netmask.equals(cfg.sta_netmask);
			retval &= ap_detail == cfg.ap_detail;
			retval &= ap_ip.equals(cfg.ap_ip);
			retval &= ap_netmask.equals(cfg.ap_netmask);
			retval &= ap_dhcpaddress.equals(cfg.ap_dhcpaddress);
		}
		return retval;
	}


	
}
