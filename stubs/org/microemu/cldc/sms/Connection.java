package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Billing stand-in, NOT a real SMS service: no message ever leaves the program and nobody is
 * charged. It replaces MicroEmulator's "sms://" connection of the same name (whose open returns
 * null, so the game's send thread died on "发送中..."), because the project's classes come before
 * the microemu-jsr-120 jar on the class path.
 *
 * Unpaid (always, in the game): opening the connection is refused with an IOException, so the
 * payment page shows "send failed" and offers the retry, and no reward is granted.
 * Only a test may set {@link #paid}; then every send succeeds and does nothing.
 */
public class Connection implements MessageConnection, ClosedConnection {

	/** Set by test code only; the program never writes it. */
	public static boolean paid = false;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!paid) {
			throw new IOException("billing stand-in: SMS payment refused (" + name + ")");
		}
		return new Connection();
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public Message newMessage(String type, String address) {
		Message message = newMessage(type);
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("billing stand-in: nothing to receive");
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("billing stand-in: SMS payment refused");
		}
	}

	public void setMessageListener(MessageListener listener) throws IOException {
	}

	public void close() throws IOException {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
