/*
 * Describes one discovered printer: name, address, port, mode and MAC, set from given values or
 * parsed from a discovery reply.
 */
package jp.co.dradania.vp.gy18xlib;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

public class ServerInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	private String mHostname;
	private String mIPAddress;
	private int mPort;
	private int mMode;
	private String mMACAddress;

	public ServerInfo(String hostname, String ip, int port, int apcli) {
		mHostname = hostname;
		mIPAddress = ip;
		mPort = port;
		// Any apcli other than 1 becomes 0; the packet constructor stores the raw mode byte
		// instead.
		mMode = (apcli == 1) ? 1 : 0;
	}

	// generated object from received MSDP packet.
	public ServerInfo(DatagramPacket dp) {
		// raw => string
		byte[] data = dp.getData();
		byte[] d1 = new byte[32];
		byte[] d3 = new byte[5];
		byte d4;
		byte[] d5 = new byte[6];
		// Reply layout: bytes 0-31 host name, 33-37 port as text, 39 mode, 40-45 MAC; bytes 32 and
		// 38 are not read.
		System.arraycopy(data, 0, d1, 0, d1.length);
		System.arraycopy(data, 33, d3, 0, d3.length);
		d4 = data[39];
		System.arraycopy(data, 40, d5, 0, d5.length);

		// copy to members
		String s1 = getString(d1);
		String s3 = getString(d3);
		mHostname = s1;
		// InetAddress.toString gives "name/literal", so the text after the slash is the numeric
		// address.
		mIPAddress = dp.getAddress().toString().split("/")[1];
		// A port slot of only spaces or NULs makes getString return null and parseInt throw.
		mPort = Integer.parseInt(s3);
		mMode = d4;
		mMACAddress = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
				d5[0], d5[1], d5[2], d5[3], d5[4], d5[5]);
	}

	public String getHostname() {
		return mHostname;
	}

	public String getIPAddress() {
		return mIPAddress;
	}

	int getPort() {
		return mPort;
	}

	public int getMode() {
		return mMode;
	}

	public String getMACAddress() {
		return mMACAddress;
	}

	// trims trailing spaces and NULs; null if nothing is left
	private String getString(byte[] data) {
		String s = null;
		int n = data.length;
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
		return s;
	}

}
