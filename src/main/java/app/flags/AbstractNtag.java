/*
 * Drives NTAG-family tags page by page. readPage and writePage range-check a page, build the raw
 * READ (0x30) or WRITE (0xA2) frame and hand it to transceive. transceive sends the frame through
 * the session manager's listener, logs both directions and turns known one-byte error replies into
 * CodedException. isPageLocked reads page 2 once into configPages and takes lock state from its
 * bytes 2 and 3, and writing page 2 clears that cache. Page limits and the type live in
 * package-private fields that start at zero or NTAG203, so as constructed only page 0 passes
 * checkPageRange.
 */
package app.flags;

import app.crypto.api.CardSession;
import app.crypto.api.Logger2;
import app.error.CodedException;
import app.nfc.NfcSessionManager;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Subclasses reach the tag through transceive or sendCommand. They can hook writes through
 * prepareWrite, which writePage calls after the user-range check and before the lock check.
 */
public abstract class AbstractNtag implements TagCommands {
    // Encoded string table read by decodeString
    private static final byte[] lookupBytes = {114, 43, -51, 79, -7, 18, -7, 20, 1, -4, -32, -5, 9, -12, 10, -14, 16, 68, -34,
            -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, -9, 7, -10, -7, 69, -7, 18, -7, 20, 0, -6, -7, 18, -7, 20, 0, -5, -7,
            18, -7, 20, 0, -3, -7, 18, -7, 20, 0, -2, -7, 18, -7, 20, 0, 0, -19, -10, 9, -6, -6, 6, 70, -85, 4, 78, -36,
            -31, -18, 13, 41, 25, -11, -4, 11, -9, 23, -34, 18, -20, 10, 5, 22, -36, 11, -9, 1, -6, 6, 70, -1, -74, -11,
            82, -47, -34, -6, 83, -81, 0, -5, -1, 9, 6, -11, 6, 68, -71, -10, -4, 81, -85, 11, 2, 68, -81, 14, -7, 1,
            68, -66, -4, -1, -15, 12, -15, -1, 82, -72, -12, 12, 3, -20, 14, -14, 81, -85, 11, 6, -14, 77, -18, -5, 20,
            -80, -4, 81, -77, 6, -15, -1, 82, -85, 11, 6, -14, 77, -20, 6, 11, -86, 1, 13, 68, -67, -11, -4, 11, -9, 38,
            -54, 10, 12, -13, 3, 5, 22, -36, 11, -9, 1, -6, 6, 70, -66, -16, 6, 58, -37, -12, 11, 2, -14, 81, -51, -20,
            3, -4, 67, -80, -4, 81, -56, -28, 8, -12, 14, 68, -66, -3, -1, -3, -15, -1, 82, -69, -2, -10, 4, 3, 0, 67,
            -74, -6, 77, -36, -31, -16, 14, -2, -8, -4, 2, -12, -6, 88, -36, -45, 0, -7, 18, -9, -6, 8, -14, -11, -4,
            11, -9, 23, -34, 18, -20, 10, 5, 22, -36, 11, -9, 1, -6, 6, 70, -1, -51, 12, -15, -3, 8, -9, 0, -3, 17, -1,
            -3, -15, -1, -18, -7, 1, 68, 4, 8, -12, 14, 68, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15,
            -1, 50, -28, 8, -12, 14, 68, -34, -35, -1, -3, -15, -1, 82, -74, -11, 82, -37, -34, -10, 4, 3, 0, 53, -20,
            3, -4, 67, -34, -35, -1, -3, -15, -1, 82, -74, -11, 82, -37, -34, -10, 4, 3, 0, 53, 12, -11, 42, -71, -10,
            -4, 81, -74, -6, -9, 20, -12, 2, 4, 67, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -68, -13,
            -7, 6, -7, 14, -14, 81, -80, -8, 16, -14, 11, -7, -4, -9, 72, -7, 18, -7, 38, -42, 22, -18, 34, -18, -27,
            12, -11, 42, -71, -10, -4, 81, -34, -50, 15, -8, -12, 14, -14, 81, -77, -4, 11, -9, 5, 0, 67, -85, 4, 78,
            -42, 22, -18, 20, -31, -18, 13, 67, -74, -11, 82, -47, -34, -6, 83, -47, -23, -2, -2, 69, -39, -42, -4, 4,
            11, -20, 14, 0, 53, -7, 18, -7, 12, 3, -4, 67, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -66, -4,
            -1, -15, 12, -15, -1, 56, 25, -11, -4, 11, -9, 23, -34, 18, -20, 10, 5, 22, -36, 11, -9, 1, -6, 6, 70, -49,
            14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -66, -4, -1, -15, 12, -15, -1, 56, 25, -11, 34, -18, -7, 1,
            24, -36, 11, -9, 5, 0, 67, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -66, -4, -1, -15, 12, -15,
            -1, 56, 25, -30, -20, 18, 64, -77, 6, -10, 6, -14, 11, 71, -52, -22, -8, -7, 8, 7, 67, -67, -4, 68, -21, 19,
            -67, -24, 4, 14, -15, -74, -11, 82, -45, -36, 11, -9, 5, 0, 67, -66, -14, 9, 67, -47, -34, -6, 83, -34, -54,
            20, -9, -4, 10, -9, 6, -4, -8, 75, -71, -10, -4, 81, -56, -28, 8, -12, 10, -6, 6, 56, -23, -2, -2, 24, -25,
            -15, -1, 17, -7, 1, 68, -77, 6, -10, 6, -14, 11, 71, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -77, 6, -15,
            -1, 82, -85, 11, 6, -14, 77, -6, -64, 67, -67, -24, 4, 14, -15, 68, -13, 0, 7, -4, 1, 15, -28, 8, -12, 14,
            42, 25, -37, -30, -20, 18, 64, -85, 4, 78, -67, -4, 68, -85, 1, 16, -14, -6, 15, -7, -14, 16, 0, 41, 25, 9,
            -2, -2, 37, -46, -25, -15, -1, 17, -7, 1, 68, -45, -26, -10, 6, -14, 11, 71, -85, 4, 78, -67, -4, 68, -51,
            -20, 3, -4, 67, -27, 25, -7, 18, -7, 20, 0, 0, -70, 84, 12, -11, 42, -71, -10, -4, 81, -38, -1, -12, -3, 2,
            1, 44, -56, -28, 8, -12, 14, 68, -38, -46, -1, 2, -4, 81, -42, 22, -18, 20, -32, -5, 9, -12, 10, -14, 16,
            68, -34, -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, -9, -2, -7, 83, -88, 21, -19, 82, -79, -2, -6, 83, -83, 12,
            1, -3, -5, -14, 16, 0, 66, -28, 8, -12, 10, -6, 6, 70, -85, 11, 2, 68, -68, -13, 0, 7, -4, 1, -15, 2, 16,
            -20, 10, -7, 0, 77, -74, -11, 82, -71, 4, -9, -4, 6, 0, 53, -1, -1, 9, -2, -2, 37, -53, 7, -11, 53, -27, 25,
            -36, 11, -9, 1, -6, 6, 70, -52, -23, -6, 6, -6, 6, 68, -81, 14, -7, 1, 68, -74, -11, 82, -47, -34, -6, 83,
            -81, 0, -5, -1, 9, 6, -11, 6, 68, -71, -10, -4, 81, -85, 11, 2, 68, -81, 14, -7, 1, 68, -66, -4, -1, -15,
            12, -15, -1, 82, -72, -12, 12, 3, -20, 14, -14, 81, -85, 11, 6, -14, 77, -18, -5, 20, -80, -4, 81, -77, 6,
            -15, -1, 82, -85, 11, 6, -14, 77, -20, 6, 11, -86, 1, 13, 68, -77, -4, 11, -9, 8, -11, -4, 11, -9, 74, -66,
            -16, 6, 58, -4, 11, -9, 26, -18, -7, 1, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -66, -4, -1,
            -15, 12, -15, -1, 56, 25, 4, 8, -12, 14, 68, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -66, -4,
            -1, -15, 12, -15, -1, 56, 25, -34, 78, -47, -23, -2, -2, 69, -46, -25, -15, -1, 17, -7, 1, 68, -53, 7, -11,
            53, -74, -11, 82, -71, -10, -7, 6, 9, 67, -13, 11, -36, -31, -18, 13, 67, -74, -11, 82, -79, -2, -6, 83,
            -79, 9, -2, -2, 69, -71, -10, -4, 4, 11, -20, 14, -1, 0, 53, -7, 18, -7, 38, -42, 22, -18, 34, -49, 3, -10,
            1, 50, -18, -27, -18, -7, 1, 68, -66, -4, -1, -15, 12, -15, -1, 82, -74, -11, 82, -79, -2, -6, 83, -87, 20,
            -12, 2, 4, 67, -13, 11, -55, -12, -12, 2, 4, 67, -81, 14, -7, 1, 68, -66, -4, -1, -15, 12, -15, -1, 82, -74,
            -11, 82, -71, -13, 2, 1, 76, -6, -64, 67, -85, 4, 78, -6, -64, 67, -66, -14, 9, 14, -31, 13, -14, 81, -81,
            14, -7, 1, 68, -66, -4, -1, -15, 12, -15, -1, 82, -74, -11, 82, -71, -13, 2, 1, 76, -6, -64, 67, -85, 4, 78,
            -6, -64, 2, -20, 18, 38, 25, -4, 11, -9, 26, -18, -7, 1, 68, -51, 12, -15, -3, 8, -9, 0, -3, 17, -1, -3,
            -15, -1, -7, 18, -7, 38, -42, 22, -18, 34, -49, 3, -10, 1, 50, -19, -26, 12, -11, 42, -71, -10, -4, 81, -38,
            -1, -12, -3, 2, 1, 44, -88, 4, 8, -12, 14, 68, -70, -14, -1, 2, -4, 67, -26, 2, -4, -2, -9, 8, 77, -38, -46,
            -1, 2, -4, 67, -30, -20, 18, 64, -77, 6, -10, 6, -14, 11, 71, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -21,
            19, -67, -24, 4, 14, -15, -13, 0, 7, -4, 1, 15, -28, 8, -12, 14, 42, 25, -37, -30, -20, 18, 64, -85, 4, 78,
            -67, -4, 68, -83, 12, 3, -4, 34, -39, 5, -9, -6, 51, 25, -7, 18, -7, 38, -42, 22, -18, 34, -19, -26, -7, 18,
            -7, 20, 0, -3, -20, -7, 18, -7, 20, 1, -4, -20, -7, 18, -7, 20, 0, -6, -17, 4, 8, -12, 14, 68, -49, 14, -18,
            16, -13, 7, -16, 14, -14, -2, 24, 25, -47, -23, -2, -2, 24, -25, -15, -1, 17, -7, 1, 42, 25, -20, 1, -7,
            -14, 16, 0, 67, -71, -13, 2, 1, 76, -36, -31, -18, 13, 41, 25, -18, -18, 8, -12, -6, 88, -80, -4, 81, -36,
            -16, 14, 34, -36, -38, 2, 1, -9, 74, -70, -14, -1, 2, -4, 67, 4, 8, -12, 14, 22, 9, -2, -2, 37, -51, 12,
            -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50};

    /**
     * Tag variant that getUid uses to choose its byte layout; it is NTAG203 until changed.
     */
    TagType type;
    /**
     * This field and lastDataPage are read here only as format arguments for the range error
     * messages, never as bounds.
     */
    int lastStaticPage;
    int lastDataPage;
    /**
     * Inclusive upper bound for both range checks; it is 0 after construction.
     */
    int maxPage;
    /**
     * Inclusive lower bound for readPage through checkPageRange; writes use firstUserPage instead.
     */
    int minPage;
    /**
     * Inclusive lower bound for writePage; with the default 2, pages 0 and 1 are never written.
     */
    int firstUserPage;
    byte[] lockBits;
    /**
     * Left null by the constructor; getUid builds its result from page 0 on each call and does not
     * store it here.
     */
    byte[] uid;
    /**
     * Session manager whose listener carries every frame and whose request buffer receives the log
     * entries.
     */
    protected NfcSessionManager transceiver;
    /**
     * Cached READ reply for page 2. It is null until isPageLocked first needs it, and null again
     * after writePage writes page 2.
     */
    private byte[] configPages;

    /**
     * Static and given the manager as an argument, so it needs no instance; it always sends the
     * one-byte 0x60 version command. Its checks match transceive, except that the CodedException
     * code is the reply byte itself rather than 0: a reply of {0x04} throws with code 4.
     */
    static byte[] sendCommand(NfcSessionManager manager) throws CodedException, IOException {
        byte[] response = null;
        byte[] commandGetVersion = new byte[]{(byte) 0x60};
        manager.getRequestBuffer().log(
                Logger2.LogLevel.DEBUG,
                decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                decodeString(1387, lookupBytes[1345], lookupBytes[77]) + NfcSessionManager.getSharedTransport().toHex(commandGetVersion)
        );
        response = manager.getListener().process(commandGetVersion);
        // A missing reply is a transport failure, kept apart from a tag-level error code.
        if (response == null)
            throw new IOException();
        manager.getRequestBuffer().log(
                Logger2.LogLevel.DEBUG,
                decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                decodeString((short) lookupBytes[1], lookupBytes[309], lookupBytes[419]) + NfcSessionManager.getSharedTransport().toHex(response)
        );
        // Only a reply of exactly one byte is checked. A byte absent from errorMessages, such as
        // 0x02, or any longer reply is returned as data. 0x0A has a table entry but is excluded,
        // so a lone 0x0A goes back to the caller.
        if (response.length == 1 && errorMessages.containsKey(response[0]) && response[0] != 0x0A) {
            throw new CodedException((String) errorMessages.get(response[0]), response[0]);
        }
        return response;
    }

    /**
     * Raw map keyed by Byte. The keys are boxed from byte casts and the lookups box response[0] as
     * Byte, so both sides must stay byte; an Integer key would never match.
     */
    private static HashMap errorMessages;

    static {
        // Static initializers run in textual order, so lookupBytes is already set when these
        // decodeString calls read it.
        errorMessages = new HashMap();
        errorMessages.put((byte) 0x0A, decodeString(1441, 48, lookupBytes[809]));
        errorMessages.put((byte) 0x01, decodeString((short) lookupBytes[79], 48, lookupBytes[90]));
        errorMessages.put((byte) 0x00, decodeString(179, lookupBytes[331], lookupBytes[14]));
        errorMessages.put((byte) 0x05, decodeString(205, (byte) -lookupBytes[719], lookupBytes[84]));
        errorMessages.put((byte) 0x03, decodeString(1041, (byte) -lookupBytes[719], lookupBytes[981]));
        errorMessages.put((byte) 0x04, decodeString(1098, (byte) -lookupBytes[719], lookupBytes[768]));
        errorMessages.put((byte) 0x07, decodeString(696, (byte) -lookupBytes[719], (byte) -lookupBytes[409]));
    }

    /**
     * Holds a name for each of the fourteen TagType constants put below; the EnumMap keeps them in
     * enum declaration order.
     */
    private static EnumMap<TagType, String> typeNames;

    static {
        typeNames = new EnumMap<TagType, String>(TagType.class);
        typeNames.put(TagType.NTAG203, decodeString(1447, (byte) -lookupBytes[719], lookupBytes[139]));
        typeNames.put(TagType.NTAG203F, decodeString((short) -lookupBytes[1124], (byte) -lookupBytes[719], lookupBytes[72]));
        typeNames.put(TagType.NTAG210, decodeString(1393, (byte) -lookupBytes[719], lookupBytes[139]));
        typeNames.put(TagType.NTAG212, decodeString(1399, (byte) -lookupBytes[719], lookupBytes[139]));
        typeNames.put(TagType.NTAG213, decodeString(1405, (byte) -lookupBytes[719], lookupBytes[139]));
        typeNames.put(TagType.NTAG215, decodeString(1411, (byte) -lookupBytes[719], lookupBytes[139]));
        typeNames.put(TagType.NTAG216, decodeString(1417, (byte) -lookupBytes[719], lookupBytes[139]));
        typeNames.put(TagType.NTAG213F, decodeString(94, (byte) -lookupBytes[719], lookupBytes[72]));
        typeNames.put(TagType.NTAG216F, decodeString((short) -lookupBytes[152], (byte) -lookupBytes[719], lookupBytes[72]));
        typeNames.put(TagType.NTAGI2C1K, decodeString(1051, (byte) -lookupBytes[719], lookupBytes[30]));
        typeNames.put(TagType.NTAGI2C2K, decodeString(104, (byte) -lookupBytes[719], lookupBytes[30]));
        typeNames.put(TagType.NTAGI2CPLUS_1K, decodeString(361, (byte) -lookupBytes[719], lookupBytes[132]));
        typeNames.put(TagType.NTAGI2CPLUS_2K, decodeString(220, (byte) -lookupBytes[719], lookupBytes[132]));
        typeNames.put(TagType.NTAG210u, decodeString(704, (byte) -lookupBytes[719], lookupBytes[89]));
    }

    /**
     * Gives every field a neutral default. As left here, readPage accepts only page 0 and
     * writePage accepts no page, because firstUserPage 2 exceeds maxPage 0.
     */
    AbstractNtag(NfcSessionManager transceiver) {
        this.type = TagType.NTAG203;
        this.lastStaticPage = 0;
        this.lastDataPage = 0;
        this.maxPage = 0;
        this.minPage = 0;
        this.firstUserPage = 2;
        this.uid = null;
        this.configPages = null;
        this.lockBits = null;

        this.transceiver = transceiver;
    }

    @Override
    public CardSession getInfo() {
        // Delegates to the listener's openSession; no tag command is built or sent here.
        return transceiver.getListener().openSession();
    }

    @Override
    public boolean isPageLocked(int page) throws CodedException, IOException {
        transceiver.getRequestBuffer().log(
                Logger2.LogLevel.DEBUG,
                decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                decodeString(920, (byte) (lookupBytes[973] - 1), (byte) -lookupBytes[564]) + page
        );
        boolean pageLocked = false;
        // Only pages 3 to 15 are looked up; any other page returns false without a read.
        if (page <= 15 && page >= 3) {
            // Page 2 is read once and cached until this instance writes page 2. Lock bits set on
            // the tag otherwise after the first call are not seen by this instance.
            if (this.configPages == null) {
                this.configPages = readPage(2);
            }

            byte[] copy = Arrays.copyOfRange(this.configPages, 0, this.configPages.length);
            if (page <= 7) {
                byte lockByte = copy[2];
                // Shift binds looser than minus, so this is 8 << (page - 3): page 3 gives 0x08 and
                // page 7 gives 0x80, the upper five bits of byte 2.
                int mask = 8 << page - 3;
                // lockByte widens to int with sign extension, and its low eight bits keep their
                // value, so the 0x80 test still matches for a negative byte.
                if ((lockByte & mask) == mask) {
                    pageLocked = true;
                }
            } else {
                byte lockByte = copy[3];
                // This is 1 << (page - 8): page 8 gives 0x01 and page 15 gives 0x80, one bit per
                // page across byte 3.
                int mask = 1 << page - 8;
                if ((lockByte & mask) == mask) {
                    pageLocked = true;
                }
            }
        }
        return pageLocked;
    }

    @Override
    public byte[] readPage(int page) throws CodedException, IOException {
        transceiver.getRequestBuffer().log(
                Logger2.LogLevel.DEBUG,
                decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                decodeString(984, lookupBytes[101], lookupBytes[90]) + page
        );
        // A page outside minPage..maxPage throws CodedException with code 2 before any frame is
        // sent.
        this.checkPageRange(page);
        // 0x30 is the READ command. The tag answers with the addressed page and the ones after it.
        return this.transceive(new byte[]{(byte) 0x30, (byte) page});
    }

    @Override
    public void writePage(int page, byte[] buffer) throws CodedException, IOException {
        transceiver.getRequestBuffer().log(
                Logger2.LogLevel.DEBUG,
                decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                decodeString(444, (byte) -lookupBytes[1124], lookupBytes[84]) + page + decodeString(246, lookupBytes[17], lookupBytes[121]) + NfcSessionManager.getSharedTransport().toHex(buffer)
        );
        // The buffer must be exactly one 4-byte page. Null or any other length throws
        // CodedException with code 2 before the tag is contacted.
        if (buffer != null && (buffer.length == 4)) {
            checkUserPageRange(page);
            // Runs before the lock check so a subclass can act on the page first; the base version
            // does nothing.
            this.prepareWrite(page, false);
            // The lock state comes from the cached page 2 via isPageLocked, so a page locked later
            // other than through this instance can still reach the WRITE command.
            if (isPageLocked(page))
                throw new CodedException(decodeString(1166, 48, lookupBytes[8]) + page + decodeString(859, lookupBytes[26], lookupBytes[177]), 2);
            else {
                // The frame is 0xA2, the page number, then the four data bytes, six bytes in all;
                // the reply goes through transceive's error mapping.
                transceive(NfcSessionManager.getSharedTransport().concatAll(new byte[]{(byte) 0xA2, (byte) page}, buffer));
                // Writing page 2 can change the lock bytes, so the cache is dropped and the next
                // isPageLocked reads page 2 again.
                if (page == 2)
                    this.configPages = null;
                transceiver.getRequestBuffer().log(
                        Logger2.LogLevel.DEBUG,
                        decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                        decodeString(1162, (byte) -lookupBytes[1124], lookupBytes[5])
                );
            }
        } else
            throw new CodedException(decodeString(887, (byte) -lookupBytes[74], lookupBytes[79]), 2);
    }

    /**
     * Hook that writePage calls with flag false; it is empty here, so the base class adds no step
     * between the range and lock checks.
     */
    void prepareWrite(int page, boolean flag) throws CodedException, IOException {
    }

    public TagType getType() {
        return type;
    }

    public byte[] getUid() throws CodedException, IOException {
        // Works from the READ reply for page 0. For example, reply bytes b0..b15 give b0 b1 b2 b4
        // b5 b6 b7 for most types, and b0..b6 for the two 2K I2C types.
        byte[] buffer = readPage(0);
        if(getType() == TagType.NTAGI2C2K || getType() == TagType.NTAGI2CPLUS_2K) {
            // 7 bytes uid
            return NfcSessionManager.getSharedTransport().concatAll(
                    Arrays.copyOfRange(buffer, 0, 4),
                    Arrays.copyOfRange(buffer, 4, 7)
            );
        } else {
            // 7 bytes uid, skipping byte 3
            return NfcSessionManager.getSharedTransport().concatAll(
                    Arrays.copyOfRange(buffer, 0, 3),
                    Arrays.copyOfRange(buffer, 4, 8)
            );
        }
    }

    /**
     * Rejects pages outside minPage..maxPage inclusive with code 2. With minPage 0 and maxPage 44,
     * pages 45 and -1 throw and page 44 passes.
     */
    final void checkPageRange(int page) throws CodedException {
        if (page > this.maxPage || page < this.minPage) {
            String message = String.format(decodeString(346, 48, 97), this.maxPage, this.minPage, this.lastStaticPage, this.lastDataPage);
            throw new CodedException(message, 2);
        }
    }

    final void checkUserPageRange(int page) throws CodedException {
        // Same test as checkPageRange but with firstUserPage as the floor; with the defaults
        // firstUserPage 2 and maxPage 0, every page fails.
        if (page > this.maxPage || page < this.firstUserPage) {
            String message = String.format(decodeString(346, 48, 97), this.firstUserPage, this.maxPage, this.lastStaticPage, this.lastDataPage);
            throw new CodedException(message, 2);
        }
    }

    /**
     * Sends one frame and returns the raw reply. It mirrors sendCommand but uses this instance's
     * manager, logs an INFO entry before throwing and always uses code 0, so the error byte shows
     * only in the message taken from errorMessages.
     */
    final byte[] transceive(byte[] request) throws CodedException, IOException {
        transceiver.getRequestBuffer().log(
                Logger2.LogLevel.DEBUG,
                decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                decodeString(1387, lookupBytes[1345], lookupBytes[77]) + NfcSessionManager.getSharedTransport().toHex(request)
        );
        // No reply at all is an IOException, as in sendCommand.
        byte[] response = transceiver.getListener().process(request);
        if (response == null)
            throw new IOException();
        transceiver.getRequestBuffer().log(
                Logger2.LogLevel.DEBUG,
                decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                decodeString((short) lookupBytes[1], lookupBytes[309], lookupBytes[419]) + NfcSessionManager.getSharedTransport().toHex(response)
        );
        // Same one-byte rule as sendCommand: a lone 0x0A, or a byte outside the table, passes
        // through as the response.
        if (response.length == 1 && errorMessages.containsKey(response[0]) && response[0] != 0x0A) {
            transceiver.getRequestBuffer().log(
                    Logger2.LogLevel.INFO,
                    decodeString(987, (byte) -lookupBytes[719], lookupBytes[26]),
                    decodeString(666, 48, lookupBytes[718])
            );
            throw new CodedException((String) errorMessages.get(response[0]), 0);
        }
        return response;
    }

    // Rebuilds a string from the delta-encoded lookup table
    private static String decodeString(int count, int currentByteDelta, int previousByteDelta) {
        // The first output byte is currentByteDelta + 32, cut to a byte. Each later byte comes
        // from subtracting the next table entry plus one from this running value.
        int offset = currentByteDelta + 32;
        byte[] data = lookupBytes;
        // The output length is fixed up front at previousByteDelta + 4 bytes.
        byte[] result = new byte[previousByteDelta + 4];
        // Reading starts at table index 1451 - count, because index is incremented before its
        // first use, and moves forward one entry for each output byte after the first.
        int index = 1450 - count;
        int pos = 0;
        do {
            index++;
            int rot = (byte) offset;
            result[pos++] = (byte) rot;
            // Stops right after filling slot previousByteDelta + 3, the last one. So
            // previousByteDelta + 4 bytes are produced from one fewer table entry.
            if (pos - 1 == previousByteDelta + 3)
                break;
            int da = data[index];
            offset -= da + 1;
        } while (true);
        // The hibyte-0 String constructor maps each byte b to the char (b & 0xFF); intern returns
        // one shared instance for each distinct text.
        return new String(result, 0).intern();
    }
}
