/*
 * Decodes a print-start status. EOT marks an error and reads flags from a big-endian word in the
 * first two body bytes. ACK leaves every field false, NAK sets printing, and any other code throws
 * ProtocolException.
 */
package jp.co.dradania.vp.gy18xlib;

public class PrintResultResp {
	public boolean printing;
	public boolean has_error;

	public boolean err_jam;
	public boolean err_cover_open;
	public boolean err_printer;
	public boolean err_media;

	public static PrintResultResp decode(byte retcode, byte[] body) throws ProtocolException {
		PrintResultResp st_result = new PrintResultResp();

		st_result.printing       = false;
		st_result.has_error      = false;
		st_result.err_jam        = false;
		st_result.err_cover_open = false;
		st_result.err_printer    = false;
		st_result.err_media      = false;

		if (retcode == Comm.EOT) {
			int flags = Util.getBEInt(body[0], body[1]);
			st_result.has_error = true;
			// The masks are 0x0001 jam, 0x0004 cover open, 0x0008 printer and 0x0020 media. For
			// example, flags 0x0005 sets jam and cover open.
			st_result.err_jam		= ((flags & 0x0001) != 0);
			st_result.err_cover_open= ((flags & 0x0004) != 0);
			st_result.err_printer	= ((flags & 0x0008) != 0);
			st_result.err_media		= ((flags & 0x0020) != 0);
		} else if (retcode == Comm.ACK) {
		} else if (retcode == Comm.NAK) {
			st_result.printing = true;
		} else {
			throw new ProtocolException();
		}

		return st_result;
	}
}
