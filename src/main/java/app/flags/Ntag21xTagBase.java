package app.flags;

import app.nfc.NfcSessionManager;

/**
 * NTAG213 (pages 0 to 44), NTAG215 (0 to 134) and NTAG216 (0 to 230); PWD and PACK are the last
 * two pages, after the dynamic lock and two configuration pages.
 */
public class Ntag21xTagBase extends Ntag210Tag implements AdvancedTagCommands {

    Ntag21xTagBase(NfcSessionManager session, TagType tagType) {
        super(session);
        this.type = tagType;
        if (tagType == TagType.NTAG213 || tagType == TagType.NTAG213F) {
            // NTAG213 and NTAG213F have PWD on page 43 and PACK on 44.
            setPages(39, 44);
        } else if (tagType == TagType.NTAG215) {
            setPages(129, 134);
        } else {
            // Every other type, NTAG216F included, gets user pages to 225 and PWD on 229.
            setPages(225, 230);
        }
    }
}
