package app.error;

/**
 * Thrown when a tag cannot be read at all, before any typed result is known.
 */
public class ReadException extends Exception {

	/**
	 * It carries a message only, with no code to check.
	 */
	public ReadException(String message) {
		super(message);
	}
}
