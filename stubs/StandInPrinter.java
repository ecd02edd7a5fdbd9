package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Wi-Fi stamp printer (device id 384), which these machines lack. Written from the
 * app's client code and ../shared/specs/printer.md, not from any firmware. Loopback only: answers the
 * UDP search ("MEP r3") on 127.0.0.1:49167 and serves the TCP command protocol on 127.0.0.1:[port].
 * It keeps a printer's state (cover, inserted holder, media request, print data, received image,
 * Wi-Fi config, MAC) and answers every command from that state.
 *
 * Run: java stubs/StandInPrinter.java [tcp-port] (from the project root; 0 or none = a free port).
 * Stops when its standard input ends (Ctrl-D) or after 10 minutes.
 */
public class StandInPrinter {
	static final int SEARCH_PORT = 49167, REPLY_PORT = 49168;
	static final byte EOT = 0x04, ACK = 0x06, NAK = 0x15;

	// printer state
	public volatile boolean coverOpen = false;
	public volatile int holder = 1;			// inserted holder size code 1..7, 0 = none
	public volatile int printMs = 1000;		// how long a print takes
	public final byte[] mac = { 0x02, 0x00, 0x00, 0x00, 0x01, (byte)0x80 };
	public final byte[] config = new byte[384];	// Wi-Fi config, plain
	public volatile int width, height, length;	// print data info
	public volatile byte[] image;			// last image received
	private long mediaDeadline = 0;			// media request active until then (0 = none)
	private long printingUntil = 0;
	private final String key;				// the config cipher key: read from the library source, not repeated here

	private final ServerSocket tcp;
	private final DatagramSocket udp;

	public StandInPrinter(int port) throws IOException {
		put(0, "standin-printer"); put(32, "standin-ap"); config[157] = 11;
		config[283] = 1; put(317, "10.0.0.1"); put(333, "255.255.255.0"); put(349, "10.0.0.2");
		Path src = Path.of("src/main/java/jp/co/dradania/vp/gy18xlib/GY180.java");
		Matcher m = Pattern.compile("ENCRYPT_KEY\\s*=\\s*\"([^\"]*)\"").matcher(Files.exists(src) ? Files.readString(src) : "");
		key = m.find() ? m.group(1) : null;
		InetAddress lo = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(port, 4, lo);
		udp = new DatagramSocket(new InetSocketAddress(lo, SEARCH_PORT));
	}

	private void put(int off, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, config, off, b.length);
	}

	public int getPort() { return tcp.getLocalPort(); }

	public StandInPrinter start() {
		thread(this::searchLoop);
		thread(() -> {
			while (!tcp.isClosed()) {
				try {
					Socket s = tcp.accept();
					thread(() -> serve(s));
				} catch (IOException e) { /* closed */ }
			}
		});
		log("listening on 127.0.0.1:" + getPort() + ", search on 127.0.0.1:" + SEARCH_PORT);
		return this;
	}

	public void stop() {
		udp.close();
		try { tcp.close(); } catch (IOException e) { }
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "stand-in printer");
		t.setDaemon(true);
		t.start();
	}

	static void log(String s) { System.out.println("[stand-in printer] " + s); }

	private void searchLoop() {
		byte[] buf = new byte[64];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (!req.equals("MEP r3") || !p.getAddress().isLoopbackAddress()) continue;
				byte[] r = new byte[46];
				System.arraycopy(config, 0, r, 0, 31);
				byte[] port = String.format("%-5d", getPort()).getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(port, 0, r, 33, 5);
				System.arraycopy(mac, 0, r, 40, 6);
				udp.send(new DatagramPacket(r, r.length, p.getAddress(), REPLY_PORT));
				log("search from " + p.getAddress().getHostAddress() + ": answered");
			} catch (IOException e) { /* closed */ }
		}
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			byte[] h = new byte[5];
			while (true) {
				in.readFully(h);
				int comid = u16(h, 0);
				byte[] body = new byte[u16(h, 3)];
				in.readFully(body);
				byte[] resp = answer(comid, h[2] == 1, body);
				log(String.format("%04X %s %d bytes -> %02X %d bytes", comid, h[2] == 1 ? "SET" : "GET",
						body.length, resp[0], resp.length - 1));
				byte[] f = new byte[4 + resp.length];
				f[0] = h[0]; f[1] = h[1]; f[2] = resp[0];
				f[3] = (byte)((resp.length - 1) >> 8); f[4] = (byte)(resp.length - 1);
				System.arraycopy(resp, 1, f, 5, resp.length - 1);
				out.write(f);
				out.flush();
			}
		} catch (IOException e) { /* client closed */ }
	}

	private static int u16(byte[] b, int o) { return ((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF); }

	private static byte[] r(byte code, byte... body) {
		byte[] b = new byte[1 + body.length];
		b[0] = code;
		System.arraycopy(body, 0, b, 1, body.length);
		return b;
	}

	/** The answer to one command: response code followed by the body. */
	synchronized byte[] answer(int comid, boolean set, byte[] body) {
		long now = System.currentTimeMillis();
		switch (comid) {
		case 0x1B49:	// device info: id 384, build 1
			return r(ACK, (byte)0x01, (byte)0x80, (byte)0, (byte)1);
		case 0x1B46:	// status
			return coverOpen ? r(EOT, (byte)0, (byte)0x04) : r(ACK);
		case 0x1BA0:	// media request: SET start (timeout s) / SET empty cancel / GET poll
			if (set) {
				mediaDeadline = body.length >= 2 ? now + u16(body, 0) * 1000L : 0;
				return r(ACK);
			}
			if (holder > 0) { mediaDeadline = 0; return r(ACK, (byte)holder); }
			if (mediaDeadline != 0 && now > mediaDeadline) { mediaDeadline = 0; return r(NAK, (byte)0); }
			return r(ACK, (byte)0);
		case 0x1BA5:	// eject: the holder comes out
			if (set) holder = 0;
			return r(ACK);
		case 0x1B50:	// print data info
			if (body.length != 8) return r(NAK);
			width = u16(body, 0); height = u16(body, 2);
			length = (u16(body, 4) << 16) | u16(body, 6);
			image = null;
			return r(length == (width + 7) / 8 * height && length > 0 ? ACK : NAK);
		case 0x1B56:	// image
			if (body.length != length) return r(NAK);
			image = body;
			return r(ACK);
		case 0x1B01:	// print start / result
			if (set) {
				if (image == null) return r(NAK);
				printingUntil = now + printMs;
				return r(ACK);
			}
			if (now < printingUntil) return r(NAK);
			int flags = (coverOpen ? 0x04 : 0) | (holder == 0 ? 0x20 : 0);
			return flags != 0 ? r(EOT, (byte)0, (byte)flags) : r(ACK);
		case 0x2001:	// MAC
			return r(ACK, mac);
		case 0x2000:	// Wi-Fi config, plain
		case 0x2009:	// Wi-Fi config, ciphered
			if (comid == 0x2009 && key == null) return r(NAK);
			if (set) {
				if (body.length != 384) return r(NAK);
				if (comid == 0x2009) cipher(body);
				System.arraycopy(body, 0, config, 0, 384);
				return r(ACK);
			}
			byte[] c = config.clone();
			if (comid == 0x2009) cipher(c);
			return r(ACK, c);
		default:
			return r(NAK);
		}
	}

	// XOR with the key bytes in turn; after each pass every key byte goes up by one. Its own inverse.
	private void cipher(byte[] b) {
		byte[] k = key.getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < b.length; i++) {
			b[i] ^= k[i % k.length];
			if (i % k.length == k.length - 1) for (int j = 0; j < k.length; j++) k[j]++;
		}
	}

	public static void main(String[] args) throws Exception {
		StandInPrinter p = new StandInPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		thread(() -> {
			try { while (System.in.read() >= 0) { } } catch (IOException e) { }
			p.stop();
		});
		long end = System.currentTimeMillis() + 600_000;
		while (!p.tcp.isClosed() && System.currentTimeMillis() < end) Thread.sleep(200);
		p.stop();
		log("stopped");
	}
}
