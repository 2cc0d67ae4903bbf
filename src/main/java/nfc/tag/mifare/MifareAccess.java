package nfc.tag.mifare;

/**
 * A MIFARE Classic result type; the dispatcher raises it for no card here.
 */
public interface MifareAccess {
}
