/*
 * Tests GY180 against canned printer replies, each test building a client over an input stream of
 * hex frames and an output buffer that records what it sends. Going by the asserts, a frame is a
 * two-byte command id, a one-byte code, a two-byte body length and the body. The tests cover a
 * wrong id, a code that is not accepted, a reply split across reads, an early end of stream, the
 * request and reply layouts, and Util's bitmap packing.
 */
package jp.co.dradania.vp.gy18xlib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GY180Test {
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	/**
	 * Strips the spaces and turns each pair of hex digits into one byte, so "1B49 06" gives three
	 * bytes. A trailing odd digit is dropped by the integer halving.
	 */
	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** A GY180 whose printer answers with the given frame(s). */
	private GY180 answering(String frames) {
		// Every client in a test writes into the same sent buffer. JUnit makes a new test instance
		// per method, so each method starts with the buffer empty.
		return new GY180(new ByteArrayInputStream(hex(frames)), sent);
	}

	@Test
	public void frameChecks() throws Exception {
		// Body length 0x0004 announces four bytes, and the first two, 0x0180, decode as device id
		// 384.
		assertEquals(384, answering("1B49 06 0004 0180 0001").getDeviceInfo().device_id);
		assertThrows("wrong command id", ProtocolException.class, () -> answering("1B46 06 0004 0180 0001").getDeviceInfo());
		assertThrows("code not accepted", ProtocolException.class, () -> answering("1B49 15 0000").getDeviceInfo());
		// an empty accept list takes any code and leaves it to the decoder
		PrinterStatus st = answering("1B46 04 0002 0004").getPrinterStatus();
		assertTrue(st.has_error && st.err_cover_open && !st.err_media && !st.err_heat);
		assertFalse(answering("1B46 06 0000").getPrinterStatus().has_error);
		assertThrows(ProtocolException.class, () -> answering("1B46 15 0000").getPrinterStatus());
		// a header that arrives in two reads, and a peer that closes inside the body
		GY180 split = new GY180(new SequenceInputStream(new ByteArrayInputStream(hex("1B49 06")),
				new ByteArrayInputStream(hex("0004 0180 0001"))), sent);
		assertEquals(384, split.getDeviceInfo().device_id);
		// Four body bytes are announced but only two arrive before the stream ends, which surfaces
		// as EOFException rather than ProtocolException.
		assertThrows(EOFException.class, () -> answering("1B49 06 0004 0180").getDeviceInfo());
	}

	@Test
	public void printDataInfoGoesOutAsEightBytesAndDecodes() throws Exception {
		PrintDataInfo info = new PrintDataInfo();
		info.width_px = 120;
		info.height_px = 240;
		info.length = 3600;
		assertTrue(answering("1B50 06 0000").setPrintDataInfo(info));
		// Code 01 and body length 8, then width 0x0078 = 120, height 0x00F0 = 240 and length
		// 0x00000E10 = 3600, each big-endian.
		assertArrayEquals(hex("1B50 01 0008 0078 00F0 00000E10"), sent.toByteArray());
		assertFalse(answering("1B50 15 0000").setPrintDataInfo(info));

		PrintDataInfo back = answering("1B50 06 0008 0168 02D0 00007E90").getPrintDataInfo();
		assertEquals(360, back.width_px);
		assertEquals(720, back.height_px);
		assertEquals(32400, back.length);
		// Code 15 on this reply gives an info with width 0 instead of an exception, while a
		// seven-byte body or code 04 is refused.
		assertEquals(0, answering("1B50 15 0008 0168 02D0 00007E90").getPrintDataInfo().width_px);
		assertThrows(ProtocolException.class, () -> answering("1B50 06 0007 0168 02D0 00007E").getPrintDataInfo());
		assertThrows(ProtocolException.class, () -> answering("1B50 04 0008 0168 02D0 00007E90").getPrintDataInfo());
	}

	@Test
	public void mediaRequestRespDecodes() throws Exception {
		MediaRequestResp r = answering("1BA0 06 0001 04").getMediaRequest();
		assertFalse(r.has_error);
		assertEquals(MediaRequestResp.SIZE_30x30, r.size);
		assertEquals(MediaRequestResp.SIZE_UNKNOWN, answering("1BA0 06 0001 FF").getMediaRequest().size);
		r = answering("1BA0 15 0001 00").getMediaRequest();
		assertTrue(r.has_error);
		assertEquals(0, r.errcode);
		assertThrows(ProtocolException.class, () -> answering("1BA0 04 0001 00").getMediaRequest());
	}

	@Test
	public void rawFromBitmapPacksMirroredRowsWithLightAsOne() {
		Bitmap b = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.setPixel(0, 0, Color.BLACK);
		b.setPixel(9, 0, Color.BLACK);
		b.setPixel(1, 1, Color.argb(32, 0, 0, 0));	// nearly transparent: light
		// Row 1 reads 1,1,0,0,1,1,1,1 for x 0 to 7, which is 0xF3, so alpha 32 counts as light and
		// 33 as dark.
		b.setPixel(2, 1, Color.argb(33, 0, 0, 0));
		b.setPixel(3, 1, Color.RED);				// gray 76: dark
		// per row (10+7)/8 = 2 bytes; last byte holds x 0-7 in bits 0-7, first x 8-9, padding 0
		assertArrayEquals(hex("01FE 03F3"), Util.getRawFromBitmap(b));
	}
}
