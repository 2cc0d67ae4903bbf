package lib.nfc.reader.result;

import app.desfire.session.AuthenticatedSession;

/**
 * A DESFire session as the callback gets it.
 */
public interface DesfireResult extends AuthenticatedSession {
}
