/*
 * Turns a printer status reply into error flags: return code 6 means no error, 4 means two body
 * bytes carry error bits, and any other code throws ProtocolException.
 */
package jp.co.dradania.vp.gy18xlib;

public class PrinterStatus {

	public boolean has_error;
	public boolean err_heat;
	public boolean err_cover_open;
	public boolean err_printer;
	public boolean err_media;

	public static PrinterStatus decode(byte retcode, byte[] body) throws ProtocolException {
		PrinterStatus st = new PrinterStatus();
		if (retcode == 6) {
			// no error
			st.has_error = false;
			return st;
		}

		if (retcode != 4) {	
			throw(new ProtocolException());
		}

		st.has_error = true;
		// Example: body {0x00, 0x0C} gives 12, setting err_cover_open and err_printer.
		int value = (body[0]&0x0ff)*256 + (body[1]&0x0ff);
		st.err_heat = ((value & 0x02) == 0) ? false : true;
		st.err_cover_open  = ((value & 0x04) == 0) ? false : true;
		st.err_printer = ((value & 0x08) == 0) ? false : true;
		st.err_media = ((value & 0x10) == 0) ? false : true;

		return st;
	}
}
