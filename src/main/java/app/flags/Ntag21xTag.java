package app.flags;

import app.nfc.NfcSessionManager;

/**
 * NTAG213F and NTAG216F: the NTAG213 and NTAG216 page layouts.
 */
public class Ntag21xTag extends Ntag21xTagBase implements ExtendedTagCommands {

    Ntag21xTag(NfcSessionManager session, TagType tagType) {
        // The page layout comes from tagType in the base class.
        super(session, tagType);
    }
}
