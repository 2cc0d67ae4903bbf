package app.error;

/**
 * Unchecked wrapper for a failure of the underlying card connection.
 */
public class WrappedException extends RuntimeException {

	public WrappedException(Throwable cause) {
		// Being unchecked, it passes through methods that declare no IOException.
		super(cause);
	}
}
