/*
 * Turns a media-request response into a size or an error. ACK stores the first body byte as size,
 * NAK sets has_error and stores that byte as errcode, and any other code throws ProtocolException.
 * Both branches need at least one body byte.
 */
package jp.co.dradania.vp.gy18xlib;

public class MediaRequestResp {
	public static final byte SIZE_UNDEFINED	= 0;
	public static final byte SIZE_15x15		= 1;
	public static final byte SIZE_15x30		= 2;
	public static final byte SIZE_15x60		= 3;
	public static final byte SIZE_30x30		= 4;
	public static final byte SIZE_30x60		= 5;
	public static final byte SIZE_45x45		= 6;
	public static final byte SIZE_45x90		= 7;
	public static final byte SIZE_UNKNOWN	= (byte)0xFF;

	public boolean	has_error;
	public byte 	size;
	public byte		errcode;

	public static MediaRequestResp decode(byte respcode, byte[] resp) throws ProtocolException {
		MediaRequestResp status = new MediaRequestResp();
		if (respcode == Comm.ACK) {
			status.has_error = false;
			status.size = resp[0];
		} else if (respcode == Comm.NAK) {
			status.has_error = true;
			status.errcode = resp[0];
		}
		else {
			throw new ProtocolException();
		}
		return status;
	}
}
