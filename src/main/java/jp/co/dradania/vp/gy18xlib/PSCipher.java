/*
 * XORs a buffer in place with the key bytes in turn. After each full pass, every key byte is
 * incremented, wrapping at 0xFF, so a second run with the same key restores the input.
 */
package jp.co.dradania.vp.gy18xlib;

class PSCipher {
	static void cipher(byte[] memblk, String key) {
		int len = memblk.length;
		byte[] key0 = key.getBytes();
		int keylength = key0.length;
		int idx_memblk = 0;
		int idx_key = 0;

		while (len-- > 0) {
			memblk[idx_memblk++] ^= key0[idx_key];
			if (++idx_key == keylength) {
				for (int i = 0; i < keylength; ++i) {
					key0[i] = (byte)((key0[i] + 1) & 0xff);
				}
				idx_key = 0;
			}
		}
	}
}
