package lib.nfc.app.secure;

/**
 * A secure card session result; the dispatcher raises it for no card here.
 */
public interface SecureCardSession {
}
