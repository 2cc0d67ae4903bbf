package app.error;

/**
 * A card or key store failure with a numeric code, such as 2 for a page out of range.
 */
public class CodedException extends Exception {

	/**
	 * Set once at construction. Response passes the card's sw2 here, read unsigned.
	 */
	private final int code;

	public CodedException(String message, int code) {
		super(message);
		this.code = code;
	}

	public CodedException(Throwable cause, String message, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
