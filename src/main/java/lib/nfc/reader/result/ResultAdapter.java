package lib.nfc.reader.result;

import app.desfire.session.AuthenticatedSession;
import app.desfire.session.Session;

/**
 * Turns the dispatcher's DESFire session into the result the callback gets.
 */
public final class ResultAdapter {

	public static DesfireResult adapt(Session session) {
		// The session must be an AuthenticatedSession, or the cast throws.
		final AuthenticatedSession desfire = (AuthenticatedSession) session;
		// Each call is forwarded, so the result tracks the session live.
		return new DesfireResult() {
			@Override
			public boolean isAuthenticated() {
				return desfire.isAuthenticated();
			}

			@Override
			public boolean isOpen() {
				return desfire.isOpen();
			}
		};
	}
}
