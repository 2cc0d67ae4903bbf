package app.flags;

import app.nfc.NfcSessionManager;

/**
 * NTAG203 (and 203F): pages 0 to 41, user pages 4 to 39.
 */
public class Ntag203Tag extends AbstractNtag implements BasicTagCommands {

    Ntag203Tag(NfcSessionManager session) {
        super(session);
        // Pages 40 and 41 lie past the data pages but within maxPage.
        this.lastStaticPage = 4;
        this.lastDataPage = 39;
        this.maxPage = 41;
    }
}
