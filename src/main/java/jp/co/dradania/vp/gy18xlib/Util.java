package jp.co.dradania.vp.gy18xlib;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public class Util {

	// for debug, dump array to hex string.
	static String HexDump(byte[] buffer) {
		String retvalue = "";
		if (buffer != null && buffer.length != 0) {
			StringBuffer sb = new StringBuffer();
			for (byte c : buffer) {
				sb.append(String.format("%02x ", c));
			}
			retvalue = sb.toString();
		}
		return retvalue;
	}

	/**
	 * length must not exceed buffer.length. A null or empty buffer gives "" whatever length is.
	 */
	static String HexDump(byte[] buffer, int length) {
		String retvalue = "";
		if (buffer != null && buffer.length != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<length; i++) {
				sb.append(String.format("%02x ", buffer[i]));
			}
			retvalue = sb.toString();
		}
		return retvalue;
	}

	// convert big-endian 2 byte to integer.
	static int getBEInt(byte v0, byte v1) {
		int vv0 = v0 & 0xff;
		int vv1 = v1 & 0xff;
		// The result is 0..65535, so 0x01,0x02 gives 258.
		return (vv0 << 8) + vv1;
	}

	// convert big-endian 4 byte to integer
	static int getBEInt(byte v0, byte v1, byte v2, byte v3) {
		int vv0 = v0 & 0xff;
		int vv1 = v1 & 0xff;
		int vv2 = v2 & 0xff;
		int vv3 = v3 & 0xff;
		// A first byte of 0x80 or more lands in the sign bit and gives a negative int.
		return (vv0 << 24) + (vv1 << 16) + (vv2 << 8) + vv3;
	}

	// convert pixel to 0 or 1
	static byte pixelColor(int pixel) {
		// 0 for dark opaque pixels, 1 for light or nearly transparent ones.

		int pixel_A = Color.alpha(pixel);
		int pixel_R = Color.red(pixel);
		int pixel_G = Color.green(pixel);
		int pixel_B = Color.blue(pixel);
		// Luminance weights. Pure red (255,0,0) gives gray 76.2, so it counts as dark.
		float gray = (float)(0.299 * pixel_R + 0.587 * pixel_G + 0.114 * pixel_B);
		// Alpha 32 or below counts as light whatever the color.
		return ((gray < 128 && 32 < pixel_A) ? (byte)0 : (byte)1);
	}


	/**
	 * Packs each row to (W+7)/8 bytes at one bit per pixel, and a set bit marks a light pixel. A
	 * null bitmap gives null.
	 */
	public static byte[] getRawFromBitmap(Bitmap bmp) {
		// convert to ready-to-print image data
		byte[] raw = null;

		if (bmp == null) {
			raw = null;
		} else {
			int W = bmp.getWidth();		// value of raw image width
			int H = bmp.getHeight();	// value of raw image height
			int bytesPerLine = (W + 7) / 8;	// width in byte.
			// horizontal direction
			int raw_length = bytesPerLine * H;
			raw = new byte[raw_length];
			Arrays.fill(raw, (byte)0);

			for (int y=0; y<H; y+=1) {
				int line_top = y * bytesPerLine;
				byte c;
				// Group 8 pixels then loading to one linear array.
				for (int x=0, dst=line_top; x<W; x+=8) {
					c = 0;
					for (int i=0; i<8; i++) {
						c <<= 1;
						if (x + i < W) {
							int pixel = bmp.getPixel(x + i, y);
							// Set the bit where pixelColor gives 1
							if (Util.pixelColor(pixel) == (byte)1) c++;
						}
					}
					raw[dst] = c;
					dst++;
				}

				// change bit order
				for (int x=0, idx=line_top; x<bytesPerLine; x++) {
					// This reverses the 8 bits of the byte: Integer.reverse moves them to bits
					// 31-24 and the shift brings them back. 0x01 becomes 0x80.
					int v = Integer.reverse(raw[idx]) >> 24;
					raw[idx++] = (byte)v;
				}

				// horizontal order. revers.
				for (int left=line_top, right=line_top + bytesPerLine - 1; left<right; left++, right--) {
					byte temp = raw[left];
					raw[left] = raw[right];
					raw[right] = temp;
				}

			}
		}
		return raw;
	}

}
