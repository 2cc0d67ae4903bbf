package app.desfire.session;

/**
 * A session that can tell whether the card is the one the protocol is written for.
 */
public interface AuthenticatedSession extends Session {

	/**
	 * These two states are reported separately by the implementing session.
	 */
	boolean isAuthenticated();

	boolean isOpen();
}
