package app.nfc;

/**
 * Made once, together with the first NfcReader.
 */
public class NfcReaderHolder {
}
