/*
 * Decodes a device-info body into two fields: bytes 0–1 form the big-endian device_id and bytes
 * 2–3 the build_id. The body needs at least four bytes.
 */
package jp.co.dradania.vp.gy18xlib;

public class DeviceInfo {
	public short device_id;
	public short build_id;

	public static DeviceInfo decode(byte[] body) {
		DeviceInfo info = new DeviceInfo();
		info.device_id = (short)((((int)body[0] & 0xff) << 8) + ((int)body[1] & 0xff) & 0xffff);
		info.build_id  = (short)((((int)body[2] & 0xff) << 8) + ((int)body[3] & 0xff) & 0xffff);
		return info;
	}
}
