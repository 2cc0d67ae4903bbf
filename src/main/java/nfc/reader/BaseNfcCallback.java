/*
 * Abstract base that adds nothing; subclasses must implement every NfcCallback method.
 */
package nfc.reader;

public abstract class BaseNfcCallback implements NfcCallback{
}
