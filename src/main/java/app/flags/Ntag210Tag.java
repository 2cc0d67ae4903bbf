package app.flags;

import app.crypto.api.DefaultCipherFactory;
import app.error.CodedException;
import app.nfc.NfcSessionManager;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * NTAG210: pages 0 to 19, user pages 4 to 15, PWD on page 18 and PACK on page 19. The base of
 * the password family: originality check and password setting.
 */
public class Ntag210Tag extends AbstractNtag implements AuthTagCommands {

    /**
     * The chip maker's published originality key for NTAG21x (secp128r1, uncompressed).
     */
    static final byte[] ORIGINALITY_KEY = NfcSessionManager.getSharedTransport().fromHex(
            "04494E1A386D3D3CFE3DC10E5DE68A499B1C202DB5B132393E89ED19FE5BE8BC61");

    /**
     * Page of PWD; PACK is on the page after it.
     */
    int passwordPage;

    Ntag210Tag(NfcSessionManager session) {
        super(session);
        this.type = TagType.NTAG210;
        // Pages 16 and 17 lie between user memory and PWD on page 18.
        setPages(15, 19);
    }

    /**
     * User pages end at lastUserPage; PWD and PACK are the last two pages up to maxPage.
     */
    final void setPages(int lastUserPage, int maxPage) {
        this.lastStaticPage = 4;
        this.lastDataPage = lastUserPage;
        this.maxPage = maxPage;
        // PWD is the page before maxPage: 18 on NTAG210, with PACK on 19.
        this.passwordPage = maxPage - 1;
    }

    /**
     * READ_SIG (0x3C 0x00), checked over the UID against the originality key.
     */
    @Override
    public boolean authenticate() throws CodedException, IOException, NoSuchAlgorithmException {
        // The reply should be the 32-byte r || s signature; any other length makes verify return
        // false.
        byte[] readSig = transceive(new byte[]{0x3C, 0x00});
        // The message is the UID as hex, checked without hashing.
        return new DefaultCipherFactory().verify(NfcSessionManager.getSharedTransport().toHex(getUid()), ORIGINALITY_KEY, readSig);
    }

    /**
     * Writes the 4-byte password to PWD and the 2-byte acknowledge to PACK.
     */
    @Override
    public void setPassword(byte[] password, byte[] pack) throws CodedException, IOException {
        // The password must be exactly 4 bytes, one page.
        writePage(passwordPage, password);
        // PACK is zero-filled to 4 bytes because a page write takes a whole page.
        writePage(passwordPage + 1, Arrays.copyOf(pack, 4));
    }
}
