/*
 * Frames requests to a device reached over a pair of byte streams or a socket, and reads the
 * responses. Each frame has a five-byte header and then a body. The header holds a two-byte
 * big-endian command id, one byte that carries the get/set flag outbound and the response code
 * inbound, and a two-byte big-endian body length. sendFrame writes a request, and recvFrame reads
 * one whole response and then hands it to checkResponseFrame. recvBody strips the header from that
 * response. A send is followed by a receive for the same command id, because checkResponseFrame
 * rejects a frame whose id differs.
 */
package jp.co.dradania.vp.gy18xlib;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Comm {
	static final int HEADER_LEN			= 5;

	static final int OFFSET_COMMAND_ID	= 0;
	static final int LENGTH_COMMAND_ID	= 2;
	static final int OFFSET_RESP		= OFFSET_COMMAND_ID + LENGTH_COMMAND_ID;
	static final int LENGTH_RESP		= 1;
	static final int OFFSET_BODY_LENGTH	= OFFSET_RESP + LENGTH_RESP;
	static final int LENGTH_BODY_LENGTH	= 2;
	static final int OFFSET_BODY		= OFFSET_BODY_LENGTH + LENGTH_BODY_LENGTH;
	/**
	 * 512 - 5 = 507, the most body bytes that fit behind the header in the first 512-byte write.
	 */
	static final int LENGTH_BODY 		= 512 - HEADER_LEN;
	
	static final byte STX = 0x02;
	static final byte EOT = 0x04;
	static final byte ENQ = 0x05;
	static final byte ACK = 0x06;
	static final byte NAK = 0x15;
	static final byte CAN = 0x18;
	static final byte EOS = 0x1E;

	static final int BLK_SIZE = 512;

	protected InputStream mIS;
	protected OutputStream mOS;

	/**
	 * Shared by every sendFrame call and holds only the header plus the first body chunk. Later
	 * chunks are written straight from the caller's array.
	 */
	private byte[] sendFrameBuffer = new byte[512];

	private static final String TAG = "Comm";
	private static final boolean D = false;
	private static void LOG(String msg) {
	}
	enum E_METHOD {
		GET, SET
	}

	Comm() {
	}
	Comm(InputStream ist, OutputStream ost) {
		mIS = ist;
		mOS = ost;
	}
	Comm(Socket skt) throws IOException {
		mIS = skt.getInputStream();
		mOS = skt.getOutputStream();
	}
	/**
	 * Opens a new socket to the host and port from ServerInfo. close() later closes its two
	 * streams.
	 */
	Comm(ServerInfo si) throws IOException {
		Socket socket = new Socket(si.getIPAddress(), si.getPort());
		mIS = socket.getInputStream();
		mOS = socket.getOutputStream();
	}

	public void close() throws IOException {
		mIS.close();
		mOS.close();
	}

	/**
	 * The first write is the header plus up to 507 body bytes, and the rest of the body follows in
	 * slices of up to 512 bytes. For example, a 1200-byte body goes out as 512 bytes (5 + 507),
	 * then 512, then 181. A null body sends only the header, with length 0.
	 */
	void sendFrame(short comid, E_METHOD method, byte[] body) throws IOException {
		int body_length = body == null ? 0 : body.length;
		int data_last = body_length;
		int blksize =  Math.min(LENGTH_BODY, body_length);
		int offset = 0;
		sendFrameBuffer[0] = (byte)((comid >> 8) & 0xFF);
		sendFrameBuffer[1] = (byte)((comid >> 0) & 0xFF);
		sendFrameBuffer[2] = (byte)(method == E_METHOD.SET ? 1 : 0);
		sendFrameBuffer[3] = (byte)((body_length >> 8) & 0xFF);
		sendFrameBuffer[4] = (byte)((body_length >> 0) & 0xFF);
		if (body != null && body_length > 0) {
			System.arraycopy(body, 0, sendFrameBuffer, OFFSET_BODY, blksize);
		}
		mOS.write(sendFrameBuffer, 0, OFFSET_BODY + blksize);
		data_last -= blksize;
		offset += blksize;

		while (data_last > 0) {
			blksize = Math.min(BLK_SIZE, data_last);
			mOS.write(body, offset, blksize);
			data_last -= blksize;
			offset += blksize;
		}
	}

	byte[] recvFrame(short comid, byte[] expect_resp_list) throws IOException, ProtocolException {
		byte[] header = new byte[HEADER_LEN];
		// readFully blocks until all five header bytes arrive, or throws EOFException if the
		// stream ends first.
		new DataInputStream(mIS).readFully(header, 0, HEADER_LEN);
		int body_length = Util.getBEInt(header[3], header[4]);
		byte[] frame = new byte[HEADER_LEN + body_length];
		System.arraycopy(header, 0, frame, 0, HEADER_LEN);

		int data_last = body_length;
		int hp = HEADER_LEN;
		// read may return fewer bytes than requested, so hp advances by rlen until the full body
		// length has been stored.
		while (data_last > 0) {
			int blksize = Math.min(BLK_SIZE, data_last);
			int rlen = mIS.read(frame, hp, blksize);
			if (rlen < 0) throw new EOFException("connection closed in frame body");
			data_last -= rlen;
			hp += rlen;
		}
		LOG("recvFrame " + Util.HexDump(frame));
		// The check runs only after the whole body is read. A rejected frame has therefore already
		// left the stream, and the next read starts on a fresh header.
		checkResponseFrame(frame, comid, expect_resp_list);
		return frame;
	}

	/**
	 * Returns null when the header reports a zero length. Otherwise it returns a copy of exactly
	 * that many body bytes.
	 */
	byte[] recvBody(short comid, byte[] expect_resp_list) throws IOException, ProtocolException {
		byte[] resp = recvFrame(comid, expect_resp_list);
		int len_body = Util.getBEInt(resp[OFFSET_BODY_LENGTH], resp[OFFSET_BODY_LENGTH + 1]);
		byte[] buf;
		if (len_body == 0) {
			buf = null;
		} else {
			buf = new byte[len_body];
			System.arraycopy(resp, OFFSET_BODY, buf, 0, len_body);
		}
		return buf;
	}

	void checkResponseFrame(byte[] frame, short comid, byte[] expect_resp_list) throws ProtocolException {
		// A frame shorter than the header cannot hold a command id and response code.
		if (frame == null || frame.length < OFFSET_BODY) {
			throw new ProtocolException("invalid frame");
		}
		byte c0 = (byte)((comid >> 8) & 0xFF);
		byte c1 = (byte)((comid >> 0) & 0xFF);
		if ((c0 != frame[0]) || (c1 != frame[1])) {
			throw new ProtocolException("COMID mismatch");
		}
		// An empty list accepts any code; those callers decode the code themselves.
		boolean found = (expect_resp_list.length == 0);
		for (byte b : expect_resp_list) {
			if (b == frame[OFFSET_RESP]) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new ProtocolException("unexpected response");
		}
	}
}
