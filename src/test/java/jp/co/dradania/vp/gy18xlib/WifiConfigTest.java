/*
 * Encodes one filled config, reads its zero-ended strings and single-byte fields at fixed offsets,
 * decodes it back, and runs the cipher twice over the encoded bytes.
 */
package jp.co.dradania.vp.gy18xlib;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The printer's 384-byte Wi-Fi config block and the cipher it travels under. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest {

	/** The zero-ended UTF-8 string at off. */
	private static String at(byte[] b, int off) {
		int end = off;
		while (b[end] != 0) end++;
		return new String(b, off, end - off, StandardCharsets.UTF_8);
	}

	private static WifiConfig config() {
		WifiConfig c = new WifiConfig();
		c.hostname = "desk";
		c.ap_ssid = "ap";
		c.ap_sec_id = 7;
		c.ap_wepkey = "0123456789";
		c.ap_passphrase = "secret99";
		c.ap_channel = 11;
		c.sta_ssid = "ホーム";
		c.sta_sec_id = 6;
		c.sta_wepkey = "abcde";
		c.sta_passphrase = "p@ss word";
		c.sta_ip = "192.168.1.20";
		c.sta_netmask = "255.255.255.0";
		c.ap_detail = 1;
		c.ap_ip = "10.0.0.1";
		c.ap_netmask = "255.0.0.0";
		c.ap_dhcpaddress = "10.0.0.2";
		return c;
	}

	@Test
	public void configEncodesToItsLayoutAndDecodesBack() {
		WifiConfig c = config();
		byte[] b = c.getBytes();
		assertEquals(384, b.length);
		assertEquals("desk|ap|0123456789|secret99|ホーム|abcde|p@ss word|192.168.1.20|255.255.255.0|10.0.0.1|255.0.0.0|10.0.0.2",
				String.join("|", at(b, 0), at(b, 32), at(b, 66), at(b, 93), at(b, 158), at(b, 192), at(b, 219), at(b, 284),
						at(b, 300), at(b, 317), at(b, 333), at(b, 349)));
		// Single-byte fields sit between the string spans: 65 ends the 33 bytes from 32, 157 ends
		// the passphrase from 93, 191 ends the station ssid from 158.
		assertEquals("7 11 6 0 1", b[65] + " " + b[157] + " " + b[191] + " " + b[283] + " " + b[316]);
		assertEquals(c, WifiConfig.decode(b));

		// trailing spaces do not come back; a string too long for its field is refused
		c.ap_ssid = "ap  ";
		assertEquals("ap", WifiConfig.decode(c.getBytes()).ap_ssid);
		// ホ is three UTF-8 bytes, so eleven of them fill the whole span from 158 up to the byte at
		// 191, and getBytes throws.
		c.sta_ssid = "ホ".repeat(11);			// 33 bytes
		assertThrows(IllegalArgumentException.class, c::getBytes);
	}

	@Test
	public void cipherStepsTheKeyEachRoundAndUndoesItself() {
		byte[] plain = config().getBytes();
		byte[] b = plain.clone();
		// Works in place on b, which is why plain was cloned. Byte 380 gets key[0] 'A' plus 380 /
		// 10 = 38, which is 'g'.
		PSCipher.cipher(b, "ABCDEFGHIJ");
		// byte n is XORed with key[n % 10] + n / 10
		assertEquals("A J B K g", (char)(b[0] ^ plain[0]) + " " + (char)(b[9] ^ plain[9]) + " " + (char)(b[10] ^ plain[10])
				+ " " + (char)(b[19] ^ plain[19]) + " " + (char)(b[380] ^ plain[380]));
		// XORing with the same key stream again restores every byte.
		PSCipher.cipher(b, "ABCDEFGHIJ");
		assertArrayEquals(plain, b);
	}
}
