/*
 * Drives NTAG I2C plus 1K and 2K tags on top of NtagI2cTag, adding the page ranges each
 * configuration mode opens and a lock check read from a bitfield page. The constructor sets the
 * mode 0 ranges. setConfigMode sends a two-frame mode command, then rewrites lastStaticPage,
 * lastDataPage, maxPage, minPage and firstUserPage from the mode it recorded. isLockBitSet checks
 * pages against those fields, may switch a 2K tag to mode 0 to read the bitfield once into
 * lockBits, then restores the caller's mode. Message and log text comes from decode, which builds
 * strings from the shared byte table.
 */
package app.flags;

import app.crypto.api.Logger2;
import app.error.CodedException;
import app.nfc.NfcSessionManager;
import java.io.IOException;
import java.util.Arrays;

public class NtagI2cPlusDriver extends NtagI2cTag implements TagDriver {
    /**
     * Shared byte table that decode reads as a chain of differences; single entries are also
     * picked out as decode's length and first-character arguments, so changing any entry can
     * change several strings at once.
     */
    private static final byte[] encodedStrings = {5, 68, 118, -35, 6, -17, 0, 30, -26, 10, -10, 16, 70, -49, 14, -13, -1, 10, -7, 27,
            27, -50, -1, 19, 1, -1, -13, 1, 52, -5, 34, -20, 23, 1, 2, 1, -5, 34, -20, 23, 2, 1, 1, -35, -10, 13, 4,
            -12, 83, -49, -18, 5, -2, 69, -78, -2, 83, -54, -26, 10, -10, 16, 70, -64, -1, 1, -1, -13, 1, 84, -67, 0,
            -8, 6, 5, 2, 69, -72, -4, 79, -34, -29, -14, 16, 0, -6, -2, 4, -10, -4, 90, -34, -43, 2, -5, 20, -7, -4, 10,
            -12, -54, 6, 16, -13, 84, -78, 10, 71, -77, 9, 4, 32, -36, -9, 17, 17, -17, 3, -16, 6, -2, 24, 44, -44, 62,
            -25, 27, 11, 0, 0, 39, -44, -23, -13, 1, 19, -5, 3, 70, -49, -18, 5, -2, 69, -35, -28, -18, 20, 66, -43,
            -24, -8, 8, -12, 13, 73, -32, -36, -13, 3, 14, -12, 83, -66, -11, 0, -8, 64, 27, -26, 10, -10, 16, 70, -32,
            -33, 1, -1, -13, 1, 84, -72, -9, 84, -35, -32, -8, 6, 5, 2, 55, 42, -52, 12, 35, -34, 13, -7, 42, -54, 6,
            16, -13, 49, -29, -1, -4, 4, 70, 1, -18, 5, -2, 69, -32, -33, 1, -1, -13, 1, 84, -72, -9, 84, -35, -32, -8,
            6, 5, 2, 55, -9, -2, 13, -7, 40, -52, 12, 14, -11, 5, 7, 24, -34, 13, -7, 3, -4, 8, 46, -49, -2, 13, -7, 42,
            -54, 6, 16, -13, 84, 1, -29, -16, 15, 69, -72, -9, 84, -45, -32, -4, 85, -45, -21, 0, 0, 71, -37, -40, -2,
            6, 13, -18, 16, 2, 55, -40, 8, 5, -16, 10, -4, 8, 72, -17, 19, -64, -12, 11, 69, -18, -62, 15, 69, -65, -6,
            -10, 2, 84, -66, -11, 2, 9, -2, 3, 38, -54, 6, 16, -13, 25, 44, -44, 62, -25, 27, -5, 20, -5, -41, -2, 13,
            -7, 76, -78, 10, 71, -47, -16, -5, 3, 70, -72, -9, 84, -78, 2, 3, -12, 90, -79, 2, -3, 1, 11, 8, -9, 8, 70,
            -69, -8, -2, 83, -79, 16, -5, 3, 70, -64, -2, 1, -13, 14, -13, 1, 84, -69, -11, 4, 3, 78, -16, -4, 23, -83,
            6, 80, -9, 50, -41, -2, 13, -7, 29, -22, 23, -16, -5, 3, 26, -34, 13, -7, 7, 2, 69, -25, 27, -76, 42, -52,
            12, 35, -34, 13, -7, 42, -54, 6, 16, -13, 49, -29, -1, -4, 4, 70, 1, -35, 15, -10, 18, -4, 0, -4, 8, 72,
            -83, 6, 80, -82, 15, 3, -16, 6, -2, 83, -78, -4, 13, 4, -12, 83, -83, 13, 8, -12, 79, -15, 17, -64, -12, 11,
            69, -18, 20, -72, -9, 84, -45, -32, -4, 85, -85, 22, -10, 4, 6, 55, -16, -17, 1, 84, -83, 13, -9, 4, -5, 15,
            0, 73, -76, -1, 12, 0, 70, -72, -9, 84, -77, 0, -4, 85, -68, -8, 14, 0, -9, 8, 2, -21, 0, 0, 26, -23, -13,
            1, 19, -5, 3, 70, -75, 8, -8, 8, -12, 13, 73, -82, 12, -6, -5, 10, 9, 69, -65, -2, 70, -75, 8, -13, 1, 84,
            -83, 13, 8, -12, 79, -4, -62, 69, -65, -22, 6, 16, -13, 70, -43, 2, 9, -2, 3, 72, -65, -6, -10, 85, -16, 18,
            -64, -12, 11, 69, -65, -6, -10, 85, -15, 17, -78, 10, 71, -79, 16, -17, 1, -3, 9, -2, 35, -33, 4, -4, 16, 3,
            -16, 12, -5, 2, 44, -29, -1, -4, 4, 11, 44, -44, 62, -25, 27, -30, 3, -12, 90, -23, 25, -33, -54, 6, 16, 70,
            -7, 9, -17, 19, -47, -16, -5, 3, -13, 84, -8, 10, -66, -11, 2, 9, -2, 3, -13, 4, 18, -18, 12, -5, 2, 79,
            -65, -22, 6, 16, -13, 84, -64, -16, 14, 70, -64, -10, 1, -2, -7, 19, 2, 55, 11, 0, 0, 39, -44, -23, -13, 1,
            19, -5, 3, 70, -43, -24, -8, 8, -12, 13, 73, -83, 6, 80, -65, -2, 70, -49, -18, 5, -2, 69, -25, 27, -16,
            -17, 1, 84, -83, 13, -9, 4, -5, 15, 0, 73, -44, -33, 12, 0, 70, -72, -9, 84, -36, -40, 14, 0, -9, 8, 2, 69,
            -64, -12, 11, 69, -44, -27, -8, 1, 4, -2, 83, -47, -16, -5, 3, 70, -64, -2, 1, -13, 14, -13, 1, 84, -72, -9,
            84, -37, -34, -14, 20, 2, 69, -83, 6, 80, -37, 23, 17, -83, 6, 80, -37, 1, -1, 41, -72, -4, 79, -50, -17, 3,
            -16, 6, -2, 83, -15, 17, -72, -4, 79, -40, 24, -16, -12, 5, -8, 3, -11, 2, 9, -2, 3, 38, -54, 6, 16, -13,
            84, -47, 16, -16, 18, -11, 9, -14, 16, -12, 0, 26, 27, -28, -18, 20, 66, -75, 8, -8, 8, -12, 13, 73, -50,
            -20, -6, -5, 10, 9, 69, -65, -2, 70, -21, 3, 21, -65, -22, 6, 16, -13, -2, 13, -7, 42, -41, -2, 13, -7, 29,
            -22, 23, -16, -5, 3, 70, -25, 27, -76, 42, -52, 12, 35, -34, 13, -7, 42, -54, 6, 16, -13, 49, -29, -1, -4,
            4, 70, 1, -11, 13, -68, -18, 22, -8, -8, 18, -4, -4, 8, -43, 2, 9, -2, 3, 72, -65, -6, -10, 85, -20, 22,
            -78, 10, 71, -79, 16, -17, 1, -3, 9, -2, 35, -33, 4, -4, 16, 3, -16, 12, -5, 2, 44, -29, -1, -4, 4, 11, 44,
            -44, 62, -25, 27, 11, 0, 0, 39, -44, -23, -13, 1, 19, -5, 3, 70, -49, -18, 5, -2, 69, -35, -28, -18, 20, 66,
            -43, -24, -8, 8, -12, 13, 73, -25, 27, 11, 0, 0, 39, -51, 9, -9, 55, -25, 27, -47, -16, -5, 3, 70, -45, -32,
            80, 1, -16, -17, 1, -3, 9, -2, 15, 69, -75, 8, -8, 8, -12, 13, 73, -72, -9, 84, -77, 0, -4, 85, -85, 22,
            -10, 4, 6, 69, 1, -53, -10, -10, 4, 6, 69, -85, 22, -10, -8, 17, -13, 84, -69, -8, -2, 83, -79, -6, 20, 69,
            -72, -9, 84, -18, 2, 19, -65, -6, -10, 71, 40, -43, 4, 3, 30, -16, -5, 3, 37, -34, 1, -13, 14, -13, 1, 84,
            -72, -9, 84, -40, -44, 22, -10, 4, 6, 69, -11, 13, -64, -1, 1, -1, -10, -3, 20, 0, -9, 8, 70, -85, 22, -10,
            -8, 17, -13, 84, -64, -16, 14, 70, -69, -11, 4, 3, 78, -15, 1, -55, 73, -83, 6, 80, -37, 1, -33, -43, 2, 9,
            -2, 3, -13, 4, 10, -4, 8, 72, -17, 19, -64, -12, 11, 69, -18, -62, 15, 69, -65, -6, -10, 2, 84, -66, -11, 2,
            9, -2, 3, 38, -54, 6, 16, -13, 25, 44, -44, 62, -25, 27, -43, 2, 9, -2, 3, 72, -65, -6, -10, 85, -18, 20,
            -78, 10, 71, -79, 16, -17, 1, -3, 9, -2, 35, -33, 4, -4, 16, 3, -16, 12, -5, 2, 44, -29, -1, -4, 4, 11, 44,
            -44, 62, -25, 27, -54, 6, 16, -13, 84, -78, 10, 71, -79, 16, -17, 1, -3, 9, -2, 35, -33, 4, -4, 16, 3, -16,
            12, -5, 2, 44, -29, -1, -4, 4, 11, 44, -44, 62, -25, 27, -43, 2, 9, -2, 3, 72, -65, -6, -10, 85, -20, 22,
            -78, 10, 71, -77, 9, 4, 32, -36, -9, 17, 17, -17, 3, -16, 6, -2, 24, 44, -44, 62, -25, 27, 6, 10, -10, 16,
            70, -47, 16, -16, 18, -11, 9, -14, 16, -12, 0, 26, 27, -66, -11, 2, 9, -2, 3, 38, -54, 6, 16, -13, 25, 40,
            -40, 62, -5, -22, 30, -15, -71, 73, 1, -9, 27, -36, 4, 3, -7, 3, -4, 8, 72, -33, -41, -2, 13, -7, 76, -78,
            10, 71, -47, -16, -5, 3, 70, -50, -32, 20, -18, 0, 3, 84, -72, -9, 84, -78, 2, 3, -12, 90, -79, 2, -3, 1,
            11, 8, -9, 8, 70, -69, -8, -2, 83, -79, 16, -5, 3, 70, -64, -2, 1, -13, 14, -13, 1, 84, -69, -11, 4, 3, 78,
            -16, -4, 23, -83, 6, 80, 16, -1, -7, 44, -75, 8, -8, 8, -12, 13, 73, -36, -44, 1, 4, -2, 69, -3, 1, -4, 6,
            -16, 21, -15, 15, -4, 3, -13, 18, -16, 18, -15, -2, 2, 19, -16, 2, 19, 2, -20, 17, -14, 0, 16, -1, -8, 14,
            -4, 1, -8, 18, -17, 18, 3, -1, -17, 3, 14, -12, 18, -1, 2, 0, -5, 7, -17, 14, 0, -11, 2, 20, -7, -12, 2, 17,
            -12, -2, 14, -9, 0, 14, 6, -35, 15, -10, 18, -4, 0, -4, 8, 72, -83, 6, 80, -82, 15, 3, -16, 6, -2, 83, -78,
            -4, 13, 4, -12, 83, -83, 13, 8, -12, 79, -15, 17, -11, 13, -18, 20, -64, -12, 11, 69, -16, 18, -72, -9, 84,
            -45, -32, -4, 85, -85, 22, -10, 4, 6, 55, -40, 8, 5, -16, 10, -4, 8, 72, -19, 21, -64, -12, 11, 69, -20, 22,
            -83, 13, 73, -65, -6, -10, 2, 84, -66, -11, 2, 9, -2, 3, 38, -54, 6, 16, -13, 25, 44, -44, 62, -25, 27, 6,
            10, -10, 16, 70, -47, 16, -16, 18, -11, 9, -14, 16, -12, 0, 26, 27, -45, -21, 0, 0, 26, -23, -13, 1, 19, -5,
            3, 44, 27, -9, 50, -41, -2, 13, -7, 29, -22, 23, -16, -5, 3, 26, -34, 13, -7, 7, 2, 69, -25, 27, -66, -4, 4,
            3, -7, 76, 1, 6, 10, -10, 16, 70, -47, 16, -16, 18, -11, 9, -14, 16, -12, 0, 26, 27, -66, -11, 2, 9, -2, 3,
            38, -54, 6, 16, -13, 25, 40, -40, 62, -91, 64, 30, -15, -71, 65, 9, -9, 27, 6, 10, -10, 16, 24, 11, 0, 0,
            39, -49, 14, -13, -1, 10, -7, 27, 27, -50, -1, 19, 1, -1, -13, 1, 52, 4, -3, 5, -10, 85, -72, -9, 84, -40,
            -36, -7, 22, -10, 4, 6, 69, -11, 13, -64, -1, 1, -1, -10, -3, 20, 0, -9, 8, 70, -85, 22, -10, -8, 17, -13,
            84, -64, -16, 14, 70, -69, -11, 4, 3, 78, -15, 1, -55, 73, -83, 6, 80, -15, -6, -48, -32, 80, -45, -21, 0,
            0, 71, -44, -23, -13, 1, 19, -5, 3, 70, -51, 9, -9, 55, -72, -9, 84, -69, -8, -5, 8, 11, 69, -11, 13, -34,
            -29, -16, 15, 69, -72, -9, 84, -77, 0, -4, 85, -77, 11, 0, 0, 71, -69, -8, -2, 6, 13, -18, 16, 2, 55, -43,
            2, 9, -2, 3, -13, 4, 10, -4, 8, 72, -19, 21, -64, -12, 11, 69, -20, 22, -83, 13, 73, -65, -6, -10, 2, 84,
            -66, -11, 2, 9, -2, 3, 38, -54, 6, 16, -13, 25, 44, -44, 62, -25, 27, -35, -10, 13, 4, -12, 83, -47, -16,
            -17, 1, -3, 9, -2, 15, 69, -75, 8, -8, 8, -12, 13, 73, -78, -2, 83, -47, -16, -17, 1, -3, 9, -2, 15, 69,
            -32, -33, -7, 76, -75, 8, -8, 8, -12, 13, 73, -72, -9, 84, -77, 0, -4, 85, -85, 22, -10, 4, 6, 69, 1, -53,
            -10, -10, 4, 6, 69, -85, 22, -10, -8, 17, -13, 84, -69, -8, -2, 83, -79, -6, 20, 69, -72, -9, 84, -18, 2,
            19, -65, -6, -10, 85, -64, -12, 11, 69, -79, 16, -1, -7, 76, -72, -9, 84, -16, -4, 23, -65, -6, -10, 71,
            -16, -17, 1, -3, 9, -2, 15, 69, -32, -33, -7, -2, 0, -7, 12, 8, 2, -2, 3, -7, 9, -8, -5, 85, -68, -12, 1, 4,
            -2, 69};
    /**
     * Read by the constructor and by isLockBitSet when building decode arguments, so its value
     * changes every string those calls produce.
     */
    private static int decodeSeed = 127;

    static { decode((byte)encodedStrings[122], (short) 549, (byte)encodedStrings[11]); }

    /**
     * Any other type leaves configMode, blockSize, configOffset and the user range as set by the
     * superclass.
     */
    NtagI2cPlusDriver(NfcSessionManager sessionManager, TagCommands.TagType type) {
        // The superclass sees the tag first, so any value it gives these fields is replaced below
        // for the two plus types.
        super(sessionManager, type);
        // The other methods branch on getType() to choose between the 1K and 2K rules.
        this.type = type;
        // Both variants start in mode 0 with the same page ranges; only blockSize differs, so on
        // the 2K tag each lock bit covers 32 pages instead of 16.
        if (type == TagCommands.TagType.NTAGI2CPLUS_1K) {
            this.configMode = 0;
            // Each bit in the config bitfield covers blockSize pages, so the 1K variant uses 16
            // pages per bit.
            this.blockSize = 16;
            // Page holding the lock bitfield; isLockBitSet reads it and also refuses to report on
            // it.
            this.configOffset = 226;
            // Mode 0 ranges, the same values setConfigMode applies for case 0x00.
            lastStaticPage = 4;
            lastDataPage = 225;
            maxPage = 237;
            // 127 & 0x1e6 is 102, so this decode yields 110 - 102 = 8 characters, reading the
            // table from index 1948 - 1912 = 36.
            decode((byte) (decodeSeed & 0x1e6), (short) 1912, (byte)encodedStrings[249]);
        } else if (type == TagCommands.TagType.NTAGI2CPLUS_2K) {
            this.configMode = 0;
            this.blockSize = 32;
            this.configOffset = 226;
            lastStaticPage = 4;
            lastDataPage = 225;
            maxPage = 237;
            byte temp = (byte) (decodeSeed & 0x1e6);
            // Same length as the 1K branch; 102 | 0x719 is 1919, so reading starts at index 1948 -
            // 1919 = 29.
            decode(temp, (short) (temp | 0x719), (byte)encodedStrings[249]);
        }
    }

    /**
     * Builds a string of 110 - len characters: the first is xor + 32, and each following one is
     * the previous character minus the next table entry plus one, read from index 1948 - start_s
     * onward, so n characters consume n - 1 entries. A len of 110 throws
     * ArrayIndexOutOfBoundsException at out[0], and a larger one NegativeArraySizeException.
     */
    private static String decode(byte len, short start_s, byte xor) {
        int start = 1948;
        start -= start_s;
        int end = 110;
        end -= len;
        byte[] carr = encodedStrings;
        byte base = (byte)xor;
        byte ch = (byte)(base + 32);
        int i = start;
        byte[] out = new byte[end];
        int index = 0;
        // end becomes the last index, so the loop stops right after storing it and reads no entry
        // beyond the final character.
        end--;
        while (true) {
            out[index] = ch;
            if (index == end) break;
            index++;
            // The byte cast wraps: a character of 10 minus an entry of -120 plus 1 gives 131,
            // stored as -125.
            ch = (byte)(ch - carr[i] + 1);
            i++;
        }
        // The hibyte constructor with 0 maps each byte to the char with the same low 8 bits, so
        // -125 becomes U+0083; intern returns the pooled instance for equal text.
        return new String(out, 0).intern();
    }


    /**
     * Answers whether the lock bit covering page is set, one bit per blockSize pages counted from
     * page 16. Pages are checked against ranges that depend on this.configMode, so a 2K caller in
     * mode 1 passes pages relative to that mode, which are shifted by 256 before lookup.
     */
    @Override
    public boolean isLockBitSet(int page) throws CodedException, IOException {
        // Saved before any switch so both the success path and the failed read can put the tag
        // back into the caller's mode.
        int restoreMode = this.configMode;
        // With lastDataPage 225 in mode 0, a 2K tag accepts pages up to 481; in mode 1, where
        // lastDataPage is 255, up to 511.
        int pageOffset = 256;
        if (getType() == TagCommands.TagType.NTAGI2CPLUS_2K) {
            // apply mode offset: in mode 1 the pages are shifted by 256
            if ( this.configMode == 1) {
                // For example, page 10 in mode 1 is looked up as 266.
                page += 256;
            }
        } else {
            // On 1K tags the extra 256-page range is dropped, so the upper bound is lastDataPage
            // alone.
            pageOffset = 0;
        }
        // reject pages outside the allowed range
        if (page == configOffset || page < 16 || page > lastDataPage + pageOffset) {
            // Error code 2, the same code setConfigMode uses for a rejected mode; the message
            // embeds lastDataPage and configOffset as of this call.
            throw new CodedException(decode((byte)encodedStrings[194], (short) 640, (byte)encodedStrings[194]) + lastDataPage
                    + decode((byte) (decodeSeed & 0x1e2), (short) 1066, (byte)encodedStrings[6])
                    + decode((byte) (decodeSeed & 0x1e4), (short) 971, (byte)encodedStrings[6]) + configOffset, 2);
        }

        // load the bitfield page, switching to mode 0 first if needed
        boolean changeMode = false;
        // Within this class lockBits is assigned only here, so later calls reuse the first read
        // and do not see later changes on the tag.
        if (lockBits == null) {
            // Only the 2K tag is switched; a 1K tag is read in whatever mode it is in.
            if (getType() == TagCommands.TagType.NTAGI2CPLUS_2K && this.configMode != 0) {
                setConfigMode((byte) 0x00);
                changeMode = true;
            }
            // The bitfield lives on configOffset, which is why the 2K tag is first switched to
            // mode 0.
            try {
                lockBits = readPage(configOffset);
            } catch (CodedException | IOException e) {
                // A failed read also puts the caller's mode back.
                if (changeMode) {
                    setConfigMode((byte) restoreMode);
                }
                // Rethrown after the mode is restored, so the caller sees the original read error
                // unless the restore itself throws and replaces it.
                throw e;
            }
        }

        // Logs the cached bitfield in hex at DEBUG level.
        transceiver.getLogger().log(Logger2.LogLevel.DEBUG, decode((byte) (decodeSeed & 0x1ea), (short) 1622, (byte)encodedStrings[249]),decode((byte)encodedStrings[1], (short) 1561, (byte)encodedStrings[155]) + NfcSessionManager.getSharedTransport().toHex(lockBits));
        // Copies the whole array, so the lookup below reads the copy while lockBits stays as read.
        byte[] configBytes = Arrays.copyOfRange(lockBits, 0, lockBits.length);
        // index of the bitfield position the page uses
        int bitIndex = ((page - 16) / blockSize);
        // bit mask
        byte mask = (byte) (1 << (bitIndex % 8));
        // retrieve the byte from the bitfield which stores the bit for the current page
        int data = configBytes[bitIndex / 8];
        boolean bitSet = true;
        if ((data & mask) != mask) {
            bitSet = false;
        }
        // changeMode is true only when this call switched modes to read, so calls that use the
        // cached bitfield never touch the tag mode.
        if (changeMode) {
            setConfigMode((byte) restoreMode);
        }

        // The byte mask prints as signed decimal, so bit 7 logs as -128.
        transceiver.getLogger().log(Logger2.LogLevel.DEBUG, decode((byte) (decodeSeed & 0x1ea), (short) 1622, (byte)encodedStrings[249]), decode((byte) (decodeSeed & 0x1d1), (short) 358, (byte)encodedStrings[155]) + mask);

        return bitSet;
    }


    /**
     * Switches the tag's configuration mode, then resets the page range fields to match the mode
     * recorded afterwards. Allowed values are 0 and 3 for 1K, plus 1 for 2K; other tag types skip
     * validation and the range update but still send both frames.
     */
    @Override
    public void setConfigMode(byte newMode) throws CodedException, IOException {
        // Compares against the recorded mode only, so nothing is sent when they match.
        if (this.configMode == newMode) {
            return; // no change needed
        }

        if (getType() == TagCommands.TagType.NTAGI2CPLUS_1K) {
            if (newMode != 0x00 && newMode != 0x03) {
                // No frame has been sent yet, so the tag is unchanged when this throws.
                throw new CodedException(decode((byte) (decodeSeed & 0xba), (short) 1520, (byte)-encodedStrings[971]), 2);
            }
        } else if (getType() == TagCommands.TagType.NTAGI2CPLUS_2K) {
            if ((newMode != 0x00 && newMode != 0x03) && newMode != 0x01) {
                throw new CodedException(decode((byte) -encodedStrings[57], (short) 484, (byte)-encodedStrings[971]), 2);
            }
        }

        // First of the two frames; its reply is not inspected, and an exception here propagates
        // before the mode frame and leaves this.configMode as it was.
        transceive(new byte[]{(byte)0xc2, (byte)0xff});

        // The tag acknowledges the mode frame passively, by not answering, so that IOException is
        // the success and this.configMode is updated there. A NAK is thrown on; any other reply
        // keeps the old mode, and the ranges below follow this.configMode.
        try {
            transceive(new byte[]{newMode, (byte) 0x00, (byte) 0x00, (byte) 0x00});
        } catch (IOException ioe ) {
            this.configMode = newMode;
        }

        // Ranges follow this.configMode, not newMode. Mode 1 opens pages 0 to 255, and mode 3 narrows
        // everything to pages 248 and 249.
        if (getType() == TagCommands.TagType.NTAGI2CPLUS_2K) {
            switch (this.configMode) {
                case 0x00:
                    lastStaticPage = 4;
                    lastDataPage = 225;
                    maxPage = 237;
                    minPage = 0;
                    firstUserPage = 0x02;
                    break;
                case 0x01:
                    // Mode 1 makes every page from 0 to 255 usable, with page 0 as the only static
                    // page.
                    lastStaticPage = 0;
                    lastDataPage = 255;
                    maxPage = 255;
                    minPage = 0;
                    firstUserPage = 0x00;
                    break;
                case 0x03:
                    // minPage and firstUserPage are both 248 (0xF8), so only pages 248 and 249
                    // remain.
                    lastStaticPage = 248;
                    lastDataPage = 249;
                    maxPage = 249;
                    minPage = 248;
                    firstUserPage = 0xF8;
                    break;
                // Reached only if this.configMode holds a value the checks above never allowed.
                default:
                    throw new CodedException(decode((byte) -encodedStrings[57], (short) 484, (byte)-encodedStrings[971]), 2);
            }
        } else if (getType() == TagCommands.TagType.NTAGI2CPLUS_1K) {
            // The 1K tag accepts only 0 and 3; a recorded 1 falls through to default.
            switch (this.configMode) {
                case 0x00:
                    lastStaticPage = 4;
                    lastDataPage = 225;
                    maxPage = 237;
                    minPage = 0;
                    firstUserPage = 0x02;
                    break;
                case 0x03:
                    lastStaticPage = 248;
                    lastDataPage = 249;
                    maxPage = 249;
                    minPage = 248;
                    firstUserPage = 0xF8;
                    break;
                default:
                    throw new CodedException(decode((byte) (decodeSeed & 0xba), (short) 1520, (byte)-encodedStrings[971]), 2);
            }
        }
    }
}
