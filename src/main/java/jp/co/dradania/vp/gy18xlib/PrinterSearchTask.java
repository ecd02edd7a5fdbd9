/*
 * Discovers printers by broadcasting a short UDP request and turning each reply that arrives
 * before the receive timeout into a ServerInfo. The listener hears onScanStart before the
 * background work and onScanFinished with the collected array after it, both called by AsyncTask
 * on the UI thread. Requests go to one port and replies are read on another, so the reply socket
 * is bound before the request is sent.
 */
package jp.co.dradania.vp.gy18xlib;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class PrinterSearchTask extends AsyncTask<Void, Void, ServerInfo[]> {

	private static final int SSDP_SERVER_PORT = 49167;
	private static final int SSDP_RESPONSE_PORT = 49168;
	private static final String REQUEST_STRING = "MEP r3";

	public static interface Callback {
		public void onScanStart();
		public void onScanFinished(ServerInfo[] result);
	}

	/**
	 * Never null: the constructor and setListener fall back to a NullListener.
	 */
	private Callback mListener;
	private WifiManager mWifiManager;
	/**
	 * Milliseconds each receive waits; the scan ends once this long passes without a reply.
	 */
	private int msdp_timeout;
	private static final int MSDP_TIMEOUT_MS_DEFAULT = 3000;

	public PrinterSearchTask(WifiManager mgr) {
		mWifiManager = mgr;
		msdp_timeout = MSDP_TIMEOUT_MS_DEFAULT;
		mListener = new NullListener();
	}

	private class NullListener implements Callback {
		public void onScanStart() {};
		public void onScanFinished(ServerInfo[] lst) {};
	}

	public void setListener(Callback lsnr) {
		mListener = (lsnr != null) ? lsnr : new NullListener();
	}

	@Override
	protected void onPreExecute() {
		mListener.onScanStart();
	}

	@Override
	protected void onPostExecute(ServerInfo[] result) {
		mListener.onScanFinished(result);
	}

	@Override
	protected ServerInfo[] doInBackground(Void... params) {
		ArrayList<ServerInfo> slist = new ArrayList<ServerInfo>();
		
		// setup UDP sender
		DatagramSocket ds = null;
		DatagramPacket dpsnd = null;   // UDP broadcast packet for request

		try {
			ds = new DatagramSocket();
			ds.setBroadcast(true);
			InetAddress bca = getBroadcastAddress();
			byte[] pkt_request = REQUEST_STRING.getBytes();
			dpsnd = new DatagramPacket(pkt_request, pkt_request.length, bca, SSDP_SERVER_PORT);

		} catch (SocketException e) {
			e.printStackTrace();
			ds = null;
		} catch (IOException e) {
			e.printStackTrace();
			ds = null;
		}

		// When setup failed nothing is received and the result is an empty array, not null.
		if (ds != null && dpsnd != null) {
			// run UDP for M-SDP

			DatagramSocket receiveSocket = null;
			try {
				receiveSocket = new DatagramSocket(SSDP_RESPONSE_PORT);
				receiveSocket.setSoTimeout(msdp_timeout);
				// Large enough for the 46 bytes ServerInfo reads from a reply.
				byte[] receivePacket = new byte[64];
				DatagramPacket dp = new DatagramPacket(receivePacket, receivePacket.length);

				ds.send(dpsnd);

				// No normal exit: the SocketTimeoutException from an unanswered receive is an
				// IOException and is handled below.
				for (;;) {
					// receive UDP packet
					receiveSocket.receive(dp);
					try {
						// A malformed reply is logged and dropped so the scan goes on.
						slist.add(new ServerInfo(dp));
					} catch (Exception e) {
						// something wrong but skip it
						e.printStackTrace();
					}
				}

			} catch (SocketException e) {
				// socket setup failed
				e.printStackTrace();
				if (receiveSocket != null) receiveSocket.close();
			} catch (IOException e) {
				// receive timeout ends the search
				receiveSocket.close();
			}
			ds.close();
		}
		
		// setup return value then returns.
		ServerInfo[] infos = (ServerInfo[])slist.toArray(new ServerInfo[0]);
		return infos;
	}

	private InetAddress getBroadcastAddress() throws IOException {
		// The system property gy18x.search.address, when set, replaces the broadcast (tests use 127.0.0.1).
		String addr = System.getProperty("gy18x.search.address");
		if (addr != null) return InetAddress.getByName(addr);
		byte[] quads = new byte[4];
		quads[0] = (byte) 0xFF;
		quads[1] = (byte) 0xFF;
		quads[2] = (byte) 0xFF;
		quads[3] = (byte) 0xFF;
		return InetAddress.getByAddress(quads);

	}
}
