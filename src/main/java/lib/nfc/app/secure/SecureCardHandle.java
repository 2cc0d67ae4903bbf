package lib.nfc.app.secure;

import lib.nfc.reader.result.ResultCard;

/**
 * A secure card type, reported as a ResultCard once it passes its originality check.
 */
public interface SecureCardHandle extends ResultCard {
}
