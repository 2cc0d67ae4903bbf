package app.desfire.session;

import app.crypto.api.Logger2;

import java.io.IOException;

/**
 * The DESFire session's logger, and the encoder that sends one frame to the card and returns its
 * answer.
 */
final class Log2 {

	private static final Log2 encoder = new Log2();

	static Logger2 getLogger() {
		// Both the logger and the encoder use the manager that ReaderHolder last received.
		return ReaderHolder.reader.getLogger();
	}

	static Log2 getEncoder() {
		return encoder;
	}

	byte[] encode(byte[] frame) throws IOException {
		// This blocks until the card answers or the listener throws.
		return ReaderHolder.reader.getListener().process(frame);
	}
}
