/*
 * Checked exception, with or without a message, for replies that break the protocol.
 */
package jp.co.dradania.vp.gy18xlib;

public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProtocolException() {
		super();
	}

	public ProtocolException(String message) {
		super(message);
	}
}
