package app.flags;

import app.nfc.NfcSessionManager;

/**
 * NTAG212: pages 0 to 40, user pages 4 to 35, PWD on page 39 and PACK on page 40.
 */
public class SectorFlags extends Ntag210Tag {

    SectorFlags(NfcSessionManager session) {
        super(session);
        this.type = TagType.NTAG212;
        // PWD lands on page 39.
        setPages(35, 40);
    }
}
