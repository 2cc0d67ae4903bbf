/*
 * Base tag contract: session info plus page-level read, write and lock queries addressed by page
 * number; TagType lists the tag variants drivers branch on.
 */
package app.flags;

import app.crypto.api.CardSession;
import app.error.CodedException;
import java.io.IOException;

public interface TagCommands  {
    enum TagType { NTAG203, NTAG203F, NTAG210, NTAG212, NTAG213, NTAG215, NTAG216, NTAG213F, NTAG216F, NTAGI2C1K, NTAGI2C2K, NTAGI2CPLUS_1K, NTAGI2CPLUS_2K, NTAG210u }
    CardSession getInfo();
    byte[] readPage(int page) throws CodedException, IOException;
    void writePage(int page, byte[] data) throws CodedException, IOException;
    boolean isPageLocked(int page) throws CodedException, IOException;
}
