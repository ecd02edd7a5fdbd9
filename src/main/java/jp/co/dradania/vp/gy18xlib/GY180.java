/*
 * Issues device commands over the inherited frame protocol, one request–response exchange per
 * method. Each method calls sendFrame with a command id and GET or SET, then recvFrame or recvBody
 * for the same id. Methods whose accept list holds only ACK get a ProtocolException on any other
 * code and use the body alone. Methods with an empty list read the code themselves, then either
 * pass it to a decode method along with the body or compare it with ACK. setPrintDataImg builds
 * its own frames so it can report progress. The secure Wi-Fi pair passes the body through PSCipher
 * on both the send and the receive side.
 */
package jp.co.dradania.vp.gy18xlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class GY180 extends Comm {
	public static final short COMID_MEDIAEJECT				= 0x1BA5;
	public static final short COMID_MEDIAREQUEST			= 0x1BA0;
	public static final short COMID_DEVICEINFO				= 0x1B49;

	public static final short COMID_PRINTDATA_INFO			= 0x1B50;
	public static final short COMID_PRINTDATA_IMG			= 0x1B56;
	public static final short COMID_PRINTER_STATUS			= 0x1B46;
	public static final short COMID_PRINTSTART				= 0x1B01;

	public static final short COMID_WLAN_CONFIG				= 0x2000;
	public static final short COMID_WLAN_CONFIG_SECURE		= 0x2009;
	public static final short COMID_WLAN_MAC				= 0x2001;
	public static final short COMID_WLAN_NULLPACKET			= 0x2008;
	public static final short COMID_WLAN_RAW8				= 0x2007;
	public static final short COMID_WLAN_SITESURVEY			= 0x2003;
	public static final short COMID_WLAN_TESTMODE			= 0x2004;
	
	public static final short COMID_CHECK_FAC_HEADRANK		= (short)0x9020;
	public static final short COMID_CHECK_FAC_WLANCH		= (short)0x9021;
	public static final short COMID_CHECK_SYS_DEATH			= (short)0x9002;
	public static final short COMID_CHECK_SYS_LED			= (short)0x9007;
	public static final short COMID_CHECK_SYS_MODESW		= (short)0x9005;
	public static final short COMID_CHECK_SYS_REBOOT		= (short)0x9003;
	public static final short COMID_CHECK_SYS_RUNMODE		= (short)0x9006;
	public static final short COMID_CHECK_SYS_STOPMODE		= (short)0x9001;
	public static final short COMID_CHECK_SYS_SUM			= (short)0x9000;
	public static final short COMID_CHECK_SYS_UNQID			= (short)0x9008;
	public static final short COMID_CHECK_UPD_BIN			= (short)0x9062;
	public static final short COMID_CHECK_UPD_INFO			= (short)0x9069;
	public static final short COMID_CHECK_UPD_WLANBIN		= (short)0x9064;
	public static final short COMID_CHECK_UPD_WLANINFO		= (short)0x9063;
	public static final short COMID_CHECK_UPD_WLANVER		= (short)0x9065;

	/**
	 * These have the same values as the layout constants in Comm, which sendFrame and recvFrame
	 * use. Inside this class they hide Comm's names.
	 */
	public static final int HEADER_LEN			= 5;
	public static final int OFFSET_COMMAND_ID	= 0;
	public static final int LENGTH_COMMAND_ID	= 2;
	public static final int OFFSET_RESP			= 2;
	public static final int LENGTH_RESP			= 1;
	public static final int OFFSET_BODY_LENGTH	= 3;
	public static final int LENGTH_BODY_LENGTH	= 2;
	public static final int OFFSET_BODY			= 5;
	public static final int LENGTH_BODY			= 507;
	public static final int BLK_SIZE			= 512;
	
	private static final boolean D = false;
	private static final String TAG = D ? "GY180" : "";
	private static void LOG(String msg) {
	}

	/**
	 * The key given to PSCipher for secure Wi-Fi config bodies, both outbound and inbound.
	 */
	private static final String ENCRYPT_KEY = "CASIOGY180";

	public interface PrintDataImgListener {
		/*
		 *	1. onTransferStart is called. The argument is data transfer size.
		 *	2. onProgress is called. The argument is transfered size.
		 *	3. If onProgress returns true, setPrintDataImg is canceled at once, so onTransferDone is not called.
		 *     If onProgress returns false, then [2] is repeated.
		 *	   last time, when argument of onProgress matches with the argument of onTransferStart, then [4]
		 *  4. onTransferDone is called.
		 */
		void onTransferStart(int total);
		/**
		 * setPrintDataImg also calls this once with 0 before the first write, and it ignores the
		 * return value of that call.
		 */
		boolean onProgress(int size_transfered);
		void onTransferDone();
	}

	/**
	 * Keeps a GY180 from being built without streams.
	 */
	private GY180() {}
	public GY180(InputStream ist, OutputStream ost) {
		super(ist, ost);
	}
	public GY180(Socket skt) throws IOException {
		super(skt);
	}
	public GY180(ServerInfo si) throws IOException {
		super(si);
	}

	/**
	 * Accepts any response code. The body is everything after the header, or null when that is
	 * empty, and PrinterStatus.decode interprets the code.
	 */
	public PrinterStatus getPrinterStatus() throws IOException, ProtocolException {
		sendFrame(COMID_PRINTER_STATUS, E_METHOD.GET, null);

		final byte[] accepts = new byte[] {};
		byte[] frame = recvFrame(COMID_PRINTER_STATUS, accepts);
		byte respcode = frame[OFFSET_RESP];
		byte[] body = null;
		if (frame.length - OFFSET_BODY > 0) {
			body = new byte[frame.length - OFFSET_BODY];
			System.arraycopy(frame, OFFSET_BODY, body, 0, body.length);
		}
		return PrinterStatus.decode(respcode, body);
	}

	/**
	 * Needs ACK and a non-empty body. A first body byte of 19 gives 13 channels, and any other
	 * value gives 11.
	 */
	public int getWlanMaxChannel() throws IOException, ProtocolException {
		sendFrame(COMID_CHECK_FAC_WLANCH, E_METHOD.GET, null);
		final byte[] accepts = new byte[] { ACK };
		byte[] body = recvBody(COMID_CHECK_FAC_WLANCH, accepts);
		
		int max_ch = 11;
		if (19 == (body[0] & 0xFF)) {
			max_ch = 13;
		}
		return max_ch;
	}
	
	public DeviceInfo getDeviceInfo() throws IOException, ProtocolException {
		sendFrame(COMID_DEVICEINFO, E_METHOD.GET, null);

		final byte[] accepts = new byte[] { ACK };
		byte[] body = recvBody(COMID_DEVICEINFO, accepts);
		return DeviceInfo.decode(body);
	}

	/**
	 * Accepts any code here. PrintDataInfo.decode rejects codes other than ACK and NAK, and any
	 * body that is not exactly 8 bytes.
	 */
	public PrintDataInfo getPrintDataInfo() throws ProtocolException, IOException {
		sendFrame(COMID_PRINTDATA_INFO, E_METHOD.GET, null);
		final byte[] accepts = new byte[] {};
		byte[] frame = recvFrame(COMID_PRINTDATA_INFO, accepts);
		byte respcode = frame[OFFSET_RESP];

		int len_body = Util.getBEInt(frame[OFFSET_BODY_LENGTH], frame[OFFSET_BODY_LENGTH + 1]);
		byte[] data = null;
		if (len_body > 0) {
			data = new byte[len_body];
			System.arraycopy(frame, OFFSET_BODY, data, 0, len_body);
		}
		return PrintDataInfo.decode(respcode, data);
	}

	public boolean setPrintDataInfo(PrintDataInfo info) throws IOException, ProtocolException {
		sendFrame(COMID_PRINTDATA_INFO, E_METHOD.SET, info.getBytes());
		final byte[] accepts = new byte[]{};
		byte[] resp = recvFrame(COMID_PRINTDATA_INFO, accepts);
		// Returns true only on ACK. Any other code returns false rather than throwing.
		return resp[OFFSET_RESP] == ACK;
	}

	public byte[] getPrintDataImg() throws IOException, ProtocolException {
		sendFrame(COMID_PRINTDATA_IMG, E_METHOD.GET, null);
		final byte[] accepts = new byte[]{};
		byte[] resp = recvFrame(COMID_PRINTDATA_IMG, accepts);
		// Copies from offset 5 up to 5 plus the header's body length, which is the whole body. An
		// empty body gives an empty array, not null.
		return Arrays.copyOfRange(resp, OFFSET_BODY, Util.getBEInt(resp[OFFSET_BODY_LENGTH], resp[OFFSET_BODY_LENGTH + 1]) + OFFSET_BODY);
	}

	public boolean setPrintDataImg(byte[] data) throws IOException, ProtocolException {
		return setPrintDataImg(data, null);
	}
	/**
	 * Example with 2000 bytes: the listener sees progress 0, 507, 1019, 1531 and 2000. A cancel
	 * from onProgress returns false without reading a response frame.
	 */
	public boolean setPrintDataImg(byte[] data, PrintDataImgListener listener) throws IOException, ProtocolException {
		if (listener == null) {
			// A no-op listener lets the transfer code call the callbacks without null checks.
			listener = new PrintDataImgListener() {
				@Override
				public void onTransferStart(int total) {
				}
				@Override
				public boolean onProgress(int size_transfered) {
					return false;
				}
				@Override
				public void onTransferDone() {
				}
			};
		}
		int data_last = data.length;
		listener.onTransferStart(data.length);
		int size_sent = 0;
		listener.onProgress(size_sent);
		{
			byte[] frame = new byte[BLK_SIZE];
			int blksize = Math.min(data_last, LENGTH_BODY);
			// 0x1B and 0x56 are the high and low bytes of COMID_PRINTDATA_IMG, and 1 is the SET
			// flag. These are the same bytes sendFrame would write.
			frame[0] = 0x1B;
			frame[1] = 0x56;
			frame[2] = 1;
			// The length field describes the full data, even though only the first 507 bytes
			// travel in this write.
			frame[3] = (byte)(((data.length >> 8) & 0xFF));
			frame[4] = (byte)(((data.length >> 0) & 0xFF));
			System.arraycopy(data, 0, frame, OFFSET_BODY, blksize);
			mOS.write(frame, 0, OFFSET_BODY + blksize);
			size_sent += blksize;
			data_last -= blksize;
			if (listener.onProgress(size_sent)) {
				return false;
			}
		}
		while (data_last > 0) {
			int blksize = Math.min(BLK_SIZE, data_last);
			mOS.write(data, size_sent, blksize);
			size_sent += blksize;
			data_last -= blksize;

			if (listener.onProgress(size_sent)) {
				return false;
			}
		}
		listener.onTransferDone();
		final byte[] accepts = new byte[]{};
		// The response is read only after every byte is written and onTransferDone has run.
		byte[] resp = recvFrame(COMID_PRINTDATA_IMG, accepts);
		return resp[OFFSET_RESP] == ACK;
	}

	/**
	 * Accepts any code, and PrintResultResp.decode maps it to printing, done or error flags.
	 */
	public PrintResultResp getPrintStart() throws IOException, ProtocolException {
		sendFrame(COMID_PRINTSTART, E_METHOD.GET, null);
		final byte[] accepts = new byte[] {};
		byte[] frame = recvFrame(COMID_PRINTSTART, accepts);
		byte respcode = frame[OFFSET_RESP];
		byte[] body = null;
		if(frame.length - OFFSET_BODY > 0){
			body = new byte[frame.length - OFFSET_BODY];
			System.arraycopy(frame, OFFSET_BODY, body, 0, body.length);
		}
		return PrintResultResp.decode(respcode, body);
	}

	public boolean setPrintStart() throws IOException, ProtocolException {
		sendFrame(COMID_PRINTSTART, E_METHOD.SET, null);
		final byte[] accepts = new byte[] {};
		byte[] resp = recvFrame(COMID_PRINTSTART, accepts);
		return resp[OFFSET_RESP] == ACK;
	}

	public MediaRequestResp getMediaRequest() throws IOException, ProtocolException {
		sendFrame(COMID_MEDIAREQUEST, E_METHOD.GET, null);

		final byte[] accepts = new byte[] {};
		byte[] frame = recvFrame(COMID_MEDIAREQUEST, accepts);
		byte respcode = frame[OFFSET_RESP];
		byte[] body = null;
		if(frame.length - OFFSET_BODY > 0){
			body = new byte[frame.length - OFFSET_BODY];
			System.arraycopy(frame, OFFSET_BODY, body, 0, body.length);
		}
		return MediaRequestResp.decode(respcode, body);
	}

	public static final int MEDIAREQUEST_DEFAULT_TIMEOUT_SEC	= 30;
	public boolean setMediaRequest() throws IOException, ProtocolException {
		return setMediaRequest(MEDIAREQUEST_DEFAULT_TIMEOUT_SEC);
	}
	/**
	 * The timeout goes out as a two-byte big-endian body, so 30 becomes 0x00 0x1E.
	 */
	public boolean setMediaRequest(int timeout_sec) throws IOException, ProtocolException {
		byte[] body = new byte[] {
			(byte)((timeout_sec >> 8) & 0xFF),
			(byte)((timeout_sec >> 0) & 0xFF)
		};
		sendFrame(COMID_MEDIAREQUEST, E_METHOD.SET, body);

		final byte[] accepts = new byte[] {};
		byte[] resp = recvFrame(COMID_MEDIAREQUEST, accepts);
		return resp[OFFSET_RESP] == ACK;
	}

	/**
	 * Sends the same command and SET flag as setMediaRequest, but with an empty body instead of a
	 * timeout.
	 */
	public boolean cancelMediaRequest() throws IOException, ProtocolException {
		sendFrame(COMID_MEDIAREQUEST, E_METHOD.SET, null);
		final byte[] accepts = new byte[] {};
		byte[] resp = recvFrame(COMID_MEDIAREQUEST, accepts);
		return resp[OFFSET_RESP] == ACK;
	}

	public boolean setMediaEject() throws Exception {
		sendFrame(COMID_MEDIAEJECT, E_METHOD.SET, null);
		byte[] recvmsg = recvFrame(COMID_MEDIAEJECT, new byte[]{});
		return (recvmsg[OFFSET_RESP] == ACK);
	}

	/**
	 * ACK maps to 1 and NAK to 0. For any other code, a big-endian detail word is read from the
	 * first two body bytes: 0x01 gives -1, 0x04 gives -2 and 0x08 gives -3. Other details throw
	 * IOException, as does a response with no body.
	 */
	public int getMediaEject() throws Exception {
		sendFrame(COMID_MEDIAEJECT, E_METHOD.GET, null);
		byte[] recvmsg = recvFrame(COMID_MEDIAEJECT, new byte[]{});
		if (recvmsg[OFFSET_RESP] == ACK) {
			return 1;
		}
		else if (recvmsg[OFFSET_RESP] == NAK) {
			return 0;
		}
		else if (recvmsg != null && recvmsg.length > OFFSET_BODY) {
			int detail = Util.getBEInt(recvmsg[OFFSET_BODY], recvmsg[OFFSET_BODY + 1]);
			switch (detail) {
			case 0x01:
				return -1;
			case 0x04:
				return -2;
			case 0x08:
				return -3;
			default:
				throw new IOException("getMediaEject : Unknown Error code");
			}
		}
		else {
			throw new IOException("getMediaEject : Invalid Response");
		}
	}

	/**
	 * recvBody requires ACK, and WifiConfig.decode receives the body, which is null if empty.
	 */
	public WifiConfig getWifiConfig() throws IOException, ProtocolException {
		sendFrame(COMID_WLAN_CONFIG, E_METHOD.GET, null);
		byte[] body = recvBody(COMID_WLAN_CONFIG, new byte[]{ ACK });
		return WifiConfig.decode(body);
	}

	public void setWifiConfig(WifiConfig cfg) throws IOException, ProtocolException {
		byte[] body = cfg.getBytes();
		sendFrame(COMID_WLAN_CONFIG, E_METHOD.SET, body);
		// The response body is discarded. Only the ACK check matters, and any other code throws
		// ProtocolException.
		recvBody(COMID_WLAN_CONFIG, new byte[] { ACK });
	}
	
	public WifiConfig getWifiConfig_Secure() throws IOException, ProtocolException {
		sendFrame(COMID_WLAN_CONFIG_SECURE, E_METHOD.GET, null);
		byte[] body = recvBody(COMID_WLAN_CONFIG_SECURE, new byte[]{ ACK });
		// The cipher runs in place on the received body before decoding.
		PSCipher.cipher(body, ENCRYPT_KEY);
		return WifiConfig.decode(body);
	}

	public void setWifiConfig_Secure(WifiConfig cfg) throws IOException, ProtocolException {
		byte[] body = cfg.getBytes();
		// Transforms the getBytes array in place before sending. The same cipher in
		// getWifiConfig_Secure reverses it, since XOR with the same key sequence undoes itself.
		PSCipher.cipher(body, ENCRYPT_KEY);
		sendFrame(COMID_WLAN_CONFIG_SECURE, E_METHOD.SET, body);
		recvBody(COMID_WLAN_CONFIG_SECURE, new byte[] { ACK });
	}
	
	public byte[] getMACAddress() throws IOException, ProtocolException {
		sendFrame(COMID_WLAN_MAC, E_METHOD.GET, null);

		final byte[] accepts = new byte[] { ACK };
		byte[] body = recvBody(COMID_WLAN_MAC, accepts);
		// Anything other than exactly six bytes, including an empty body, is rejected.
		if(body == null || body.length != 6){
			throw new IOException("mac address: invalid length");
		}
		return body;
	}

	public void setMACAddress(byte[] mac) throws IOException, ProtocolException {
		sendFrame(COMID_WLAN_MAC, E_METHOD.SET, mac);
		final byte[] accepts = new byte[] { ACK };
		recvBody(COMID_WLAN_MAC, accepts);
	}

	public void getNullPacket() throws IOException, ProtocolException {
		sendFrame(COMID_WLAN_NULLPACKET, E_METHOD.GET, null);

		final byte[] accepts = new byte[] { ACK };
		recvBody(COMID_WLAN_NULLPACKET, accepts);
	}
	
	/**
	 * Sends len zero bytes in frames of at most 507 body bytes, and each frame is acknowledged
	 * before the next. For example, len 1200 gives 507, 507 and 186. A zero or negative len sends
	 * nothing.
	 */
	public void setNullPacket(int len) throws IOException, ProtocolException {
		int len_trans;
		while(len > 0){
			len_trans = Math.min(len, LENGTH_BODY);
			byte[] body = new byte[len_trans];
			sendFrame(COMID_WLAN_NULLPACKET, E_METHOD.SET, body);

			final byte[] accepts = new byte[] { ACK };
			recvBody(COMID_WLAN_NULLPACKET, accepts);
			len -= len_trans;
		}
	}
	
	public void setNullPacket(byte[] nullpacket) throws IOException, ProtocolException {
		sendFrame(COMID_WLAN_NULLPACKET, E_METHOD.SET, nullpacket);
		final byte[] accepts = new byte[] { ACK };
		recvBody(COMID_WLAN_NULLPACKET, accepts);
	}
}
