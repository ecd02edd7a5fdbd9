/*
 * Holds image width, height and byte length, and converts them to and from an eight-byte
 * big-endian body. Width and height take two bytes each and length takes four. decode needs
 * exactly eight bytes: ACK fills the fields, NAK leaves them zero, and other codes throw.
 */
package jp.co.dradania.vp.gy18xlib;

public class PrintDataInfo {
	public int width_px;
	public int height_px;
	public int length;

	public static PrintDataInfo decode(byte retcode, byte[] body) throws ProtocolException {
		if (body == null || body.length != 8) {
			throw new ProtocolException("invalid packet length");
		}
		PrintDataInfo info = new PrintDataInfo();
		if(retcode == Comm.ACK){
			info.width_px  = Util.getBEInt(body[0], body[1]);
			info.height_px = Util.getBEInt(body[2], body[3]);
			info.length    = Util.getBEInt(body[4], body[5], body[6], body[7]);
		} else if (retcode == Comm.NAK) {
			// NAK: fields stay zero
		} else {
			throw new ProtocolException();
		}
		return info;
	}

	public byte[] getBytes() {
		byte[] data = new byte[] {
			(byte)(width_px >> 8), (byte)width_px, (byte)(height_px >> 8), (byte)height_px,
			(byte)(length >> 24), (byte)(length >> 16), (byte)(length >> 8), (byte)length
		};
		return data;
	}
}
