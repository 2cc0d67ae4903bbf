package app.error;

/**
 * A failed exchange with a card session, with its code.
 */
public class WriteException extends CodedException {

	public WriteException(String message, int code) {
		// Handlers for CodedException catch this too.
		super(message, code);
	}

	public WriteException(Throwable cause, String message, int code) {
		super(cause, message, code);
	}
}
