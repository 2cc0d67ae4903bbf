/*
 * Drives NTAG I2C 1K and 2K tags, keeping track of the tag's configuration mode and setting the
 * page-layout fields inherited from AbstractNtag to match it. The constructor sets the mode 0
 * layout for the type. setConfigMode sends a mode to the tag and, when the tag accepts it, updates
 * configMode and the page bounds. isPageLocked sends pages past 15 to isLockBitSet, which reads
 * the configuration page once into the inherited lockBits field. On a 2K tag it switches to mode 1
 * for that read and back afterwards.
 */
package app.flags;

import app.error.CodedException;
import app.nfc.NfcSessionManager;
import java.io.IOException;

public class NtagI2cTag extends AbstractNtag implements TagAccess
{
    /**
     * Table read only by decodeString; callers pass start and length values taken from this same
     * array together with an explicit offset.
     */
    private static final byte[] encodedStrings = {107, -77, 81, -59, 37, 12, -11, -2, 14, -81, 51, 20, -3, 4, -67, 80, 4, -81, 56,
            28, -8, 12, -14, -68, 66, 3, 1, 3, 15, 1, -82, 69, 2, 10, -4, -3, 0, -67, 74, 6, -77, 36, 31, 16, -14, 2, 8,
            4, -2, 12, 6, -88, 36, 45, 0, 7, -18, 9, 6, -8, 14, -4, -8, 12, -14, -68, 51, -12, 15, 3, -8, 9, -25, -25,
            52, 3, -17, 1, 3, 15, 1, -50, 21, 11, -1, 6, -6, -70, 36, 31, 18, -13, -67, 51, 20, -3, 4, -67, 48, 32, -1,
            14, -88, 27, -9, 2, 2, -37, 46, 25, 15, 1, -17, 7, -1, -68, 51, 20, -3, 4, -67, 37, 30, 20, -18, -64, 45,
            26, 10, -6, 14, -11, -71, 34, 38, 15, -1, -12, 14, -81, 68, 13, 2, 10, -62, -25, 28, -8, 12, -14, -68, 34,
            35, 1, 3, 15, 1, -82, 74, 11, -82, 37, 34, 10, -4, -3, 0, -53, 20, -3, 4, -67, 34, 35, 1, 3, 15, 1, -82, 74,
            11, -82, 37, 34, 10, -4, -3, 0, -53, 31, 18, -13, -67, 74, 11, -82, 47, 34, 6, -83, 47, 23, 2, 2, -69, 39,
            42, 4, -4, -11, 20, -14, 0, -53, 42, -6, -3, 18, -8, 6, -6, -70, 19, -17, 66, 14, -9, -67, 20, 64, -13, -67,
            67, 8, 12, 0, -82, 68, 13, 0, -7, 4, -1, -36, 56, -4, -14, 15, -23, -42, 46, -60, 27, -25, 7, -18, 7, 43, 4,
            -11, 9, -74, 80, -8, -69, 49, 18, 7, -1, -68, 74, 11, -82, 80, 0, -1, 14, -88, 81, 0, 5, 1, -9, -6, 11, -6,
            -68, 71, 10, 4, -81, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 71, 13, -2, -1, -76, 18, 6, -21,
            85, -4, -78, 7, -32, 22, -22, 2, -1, 2, 39, -38, 23, 22, -18, 4, -27, 38, 1, 10, 18, 19, 1, -82, 85, -11,
            11, -2, 7, -13, 2, -71, 46, 35, -10, 2, -68, 74, 11, -82, 38, 42, -12, 2, 11, -9, 4, 0, -67, 66, 14, -9,
            -67, 46, 29, 10, 1, -2, -78, 49, 18, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 39, 36, 16,
            -18, 0, -67, 85, -4, -78, 39, -21, -15, 85, -4, -78, 39, 1, 3, -39, 74, 6, -77, 52, 19, -1, 18, -4, 4, -81,
            17, -15, 74, 6, -77, 42, -22, 18, -17, 27, -42, 48, 36, -81, 52, 19, -1, 18, -4, 4, -81, 18, -16, 74, 6,
            -77, 42, -22, 18, -16, 26, 37, -13, 12, -16, 6, 2, 6, -6, -70, 85, -4, -78, 84, -13, -1, 18, -4, 4, -81, 80,
            6, -11, -2, 14, -81, 85, -11, -6, 14, -77, 17, -15, 66, 14, -9, -67, 20, -18, 74, 11, -82, 47, 34, 6, -83,
            87, -20, 12, -2, -4, -53, 30, 20, -18, -64, 77, -6, 10, -6, 14, -11, -71, 52, 22, 8, 7, -8, -7, -67, 67, 4,
            -68, 21, -19, 67, 24, -4, -14, 15, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1, -68, 77, -6, 10, -6, 14, -11, -71,
            84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 6, 64, -67, 67, 24, -4,
            -14, 15, -68, 32, -1, 14, -88, 25, -23, 35, 56, -4, -14, -68, 9, -7, 19, -17, 49, 18, 7, -1, 15, -82, 10,
            -8, 68, 13, 0, -7, 4, -1, 15, -2, -16, 20, -10, 7, 0, -77, 67, 24, -4, -14, 15, -82, 66, 18, -12, -68, 66,
            12, 1, 4, 9, -17, 0, -53, -9, 2, 2, -37, 46, 25, 15, 1, -17, 7, -1, -68, 45, 26, 10, -6, 14, -11, -71, 85,
            -4, -78, 67, 4, -68, 51, 20, -3, 4, -67, 27, -25, 13, -11, 70, 20, -20, 10, 10, -16, 6, 6, -6, -9, 2, 2,
            -37, 46, 25, 15, 1, -17, 7, -1, -68, 51, 20, -3, 4, -67, 37, 30, 20, -18, -64, 45, 26, 10, -6, 14, -11, -71,
            27, -25, -9, 2, 2, -37, 53, -7, 11, -53, 27, -25, 49, 18, 7, -1, -68, 47, 34, -78, 1, 45, 0, -7, 4, -1, 15,
            -2, -8, 6, -6, -70, 19, -17, 66, 14, -9, -67, 20, 64, -13, -67, 67, 8, 12, 0, -82, 68, 13, 0, -7, 4, -1,
            -36, 56, -4, -14, 15, -23, -42, 46, -60, 27, -25, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14,
            14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 34, -78, 47, 23, 2, 2, -69, 46, 25, 15, 1, -17, 7, -1,
            -68, 53, -7, 11, -53, 74, 11, -82, 71, 10, 7, -6, -9, -67, 13, -11, 36, 31, 18, -13, -67, 74, 11, -82, 79,
            2, 6, -83, 79, -9, 2, 2, -69, 71, 10, 4, -4, -11, 20, -14, 1, 0, -53, 18, 7, -1, -68, 66, 4, 1, 15, -12, 15,
            1, -82, 74, 11, -82, 79, 2, 6, -83, 87, -20, 12, -2, -4, -67, 13, -11, 55, 12, 12, -2, -4, -67, 81, -14, 7,
            -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2, -1, -76, 6, 64, -67, 85, -4, -78, 6, 64,
            -67, 66, 14, -9, -14, 31, -13, 14, -81, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 71,
            13, -2, -1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -2, 20, -18, -38, -25, 4, -11, 9, -26, 18, 7, -1, -68, 51,
            -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 38, -2, -1, 9, -1, 6, -6, -70, 35, 43, 4, -11, 9, -74, 80, -8,
            -69, 49, 18, 7, -1, -68, 52, 34, -18, 20, 2, -1, -82, 74, 11, -82, 80, 0, -1, 14, -88, 81, 0, 5, 1, -9, -6,
            11, -6, -68, 71, 10, 4, -81, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 71, 13, -2, -1, -76, 18, 6,
            -21, 85, -4, -78, 37, -13, 12, -16, 6, 2, 6, -6, -70, 85, -4, -78, 84, -13, -1, 18, -4, 4, -81, 80, 6, -11,
            -2, 14, -81, 85, -11, -6, 14, -77, 17, -15, 13, -11, 20, -18, 66, 14, -9, -67, 18, -16, 74, 11, -82, 47, 34,
            6, -83, 87, -20, 12, -2, -4, -53, 42, -6, -3, 18, -8, 6, -6, -70, 21, -19, 66, 14, -9, -67, 22, -20, 85,
            -11, -71, 67, 8, 12, 0, -82, 68, 13, 0, -7, 4, -1, -36, 56, -4, -14, 15, -23, -42, 46, -60, 27, -25, -4, -8,
            12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 47, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1,
            -42, -25, -4, -8, 12, -14, -22, -9, 2, 2, -37, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3, 15, 1,
            -50, 45, 0, -7, 4, -1, 15, -2, -8, 6, -6, -70, 21, -19, 66, 14, -9, -67, 22, -20, 85, -11, -71, 67, 8, 12,
            0, -82, 68, 13, 0, -7, 4, -1, -36, 56, -4, -14, 15, -23, -42, 46, -60, 27, -25, 7, -32, 22, -22, 1, 0, 2,
            39, -38, 23, 22, -18, 4, -27, 38, 1, 10};
    /**
     * Number of pages covered by one lock bit
     */
    int blockSize = 0;
    /**
     * Page read for lock bits by isLockBitSet: 226 on 1K, 224 on 2K, and 0 for other types.
     */
    int configOffset = 0;
    /**
     * Changed only inside setConfigMode, after the tag accepts the frame. On a 2K tag, mode 1
     * makes isLockBitSet add 256 to page numbers.
     */
    int configMode = 0;

    /**
     * For any type other than the two I2C sizes, every field here keeps its default, blockSize
     * included. The values set for each size equal those setConfigMode applies for mode 0.
     */
    NtagI2cTag(NfcSessionManager tagReader, TagCommands.TagType type)
    {
        super(tagReader);
        this.type = type;
        if(this.type == TagCommands.TagType.NTAGI2C1K){
            this.configMode = 0;
            this.blockSize = 16;
            this.configOffset = 226;
            this.lastStaticPage = 4;
            this.lastDataPage = 225; //Pages 226-233 static too
            this.maxPage = 233;
            decodeString(encodedStrings[108],encodedStrings[8],(short)1238);
        }
        else if(this.type == TagCommands.TagType.NTAGI2C2K){
            this.configMode = 0;
            this.blockSize = 16;
            this.configOffset = 224;
            this.lastStaticPage = 4;
            this.lastDataPage = 255;
            this.maxPage = 255;
            decodeString(encodedStrings[108],encodedStrings[8],(short)311);
        }
    }
    /**
     * The first character is start + 32 as a byte. Each following one adds the entry at the next
     * position, starting at offset + 4, minus one. The output has length + 4 characters, so length
     * 5 gives 9 characters from 8 entries, and the result is interned.
     */
    private static String decodeString(byte start,byte length, short offset) {int value = start + 32, pos = -1, index = offset + 4; byte[] chars = new byte[length + 4]; int last = length + 3; do {chars[++pos] = (byte) value;
    if(pos == last) return new String(chars, 0).intern(); value += encodedStrings[index++]; value--;} while (true);}

    /**
     * Pages 0-15 of sector 0 keep the base-class lock handling; all others go through the
     * configuration-page lock bits.
     */
    @Override
    public boolean isPageLocked(int index) throws CodedException, IOException {
        //Pages past 15, and in mode 1 all pages of sector 1, are covered by the lock bits of the
        //configuration page
        if(index > 15 || this.configMode == 1) {
             // In mode 1, low page numbers also reach here; on a 2K tag isLockBitSet adds 256 to
             // them, which lifts them past its index < 16 check.
             return this.isLockBitSet(index);
        }
        return super.isPageLocked(index);
    }

    /**
     * Whether the page is locked according to the lock bits read from the configuration page.
     */
    public boolean isLockBitSet(int index) throws CodedException, IOException {
        // cmode and switched let the method restore the caller's mode only when this call changed
        // it.
        boolean switched = false;
        // Page offset of the second sector: 256 on 2K, and 0 on 1K or any other type.
        int idelta = 256;
        int cmode = this.configMode;
        if(this.getType() == TagCommands.TagType.NTAGI2C2K) {
            if(this.configMode == 1)
                index += 256;
        } else {
            idelta = 0;
        }

        // Traced, a 1K tag accepts pages 16-225, with 226 as configOffset. A 2K tag in mode 0
        // accepts 16-511 except 480, which is 256 + 224. In mode 1, page i becomes i + 256 and
        // must stay at or below 479, which is 223 + 256. Anything else throws CodedException with
        // code 2.
        if(index == (idelta + this.configOffset) || (index < 16) || (index > (this.lastDataPage + idelta))) {
            throw new CodedException(decodeString(encodedStrings[152],encodedStrings[287],(short)969) + this.lastDataPage + decodeString(encodedStrings[36],encodedStrings[46],(short)656) + decodeString(encodedStrings[36],encodedStrings[39],(short)708) + this.configOffset, 2);
        }
        // The lock page is read once and cached in lockBits. Later calls reuse it and do no mode
        // switch.
        if(this.lockBits == null) {
            //On NTAG I2C 2K the configuration page is read in mode 1
            if(this.getType() == TagCommands.TagType.NTAGI2C2K && this.configMode != 1) {
                this.setConfigMode((byte)1);
                switched = true;
            }
            // On failure lockBits stays null, so the next call reads again.
            try {
                this.lockBits = this.readPage(configOffset);
            } catch (CodedException | IOException e) {
                if(switched)
                    this.setConfigMode((byte)cmode);
                throw e;
            }
        }
        byte[] lBitsMapPage = java.util.Arrays.copyOfRange(this.lockBits, 0, this.lockBits.length);
        // One bit per blockSize pages counted from page 16, with eight bits per byte. With
        // blockSize 16, page 40 gives bitIndex 1, mask 0x02 in byte 0. Page 200 gives (200 - 16) /
        // 16 = 11, mask 1 << 3 = 0x08 in byte 1. A 2K page shifted by 256 lands 16 bits higher.
        int bitIndex = (index - 16)  / this.blockSize;
        byte mask = (byte)(1 << (bitIndex % 8));
        boolean val = (lBitsMapPage[bitIndex / 8] & mask) == mask;
        // The mode is restored here on the normal path, and above when the read fails.
        if(switched)
            this.setConfigMode((byte)cmode);
        return val;
    }
    /**
     * An equal mode returns at once without sending anything. A 1K tag accepts modes 0 and 3, and
     * a 2K tag accepts 0, 1 and 3. Other values throw CodedException with code 2 before any frame
     * is sent. Other tag types reject no mode.
     */
    public void setConfigMode(byte mode) throws CodedException, IOException {
        if(this.configMode == mode)
            return;
        //Only accept the modes supported by the tag type
        if(this.getType() == TagCommands.TagType.NTAGI2C1K) {
            if(mode != 0 && mode != 3)
                throw new CodedException(decodeString(encodedStrings[10],encodedStrings[98],(short)(encodedStrings[98] | 0x18b)), 2);
        } else if(this.getType() == TagCommands.TagType.NTAGI2C2K) {
            if(mode != 0 && mode != 3 && mode != 1)
                throw new CodedException(decodeString(encodedStrings[10],encodedStrings[74],(short)1043), 2);
        }
        // Its reply is not examined; an IOException here propagates with configMode and the layout
        // unchanged.
        this.transceive(new byte[]{-62, -1});
        try {
            // The tag acknowledges the mode frame passively, by not answering: this.configMode
            // changes only in the IOException block below. A NAK is thrown on, and a normal
            // return leaves the field as it was.
            this.transceive(new byte[]{mode, 0, 0, 0});
        } catch (IOException _ex) {
            this.configMode = mode;
        }
        //The mode setting impacts which pages are available, and where data is located
        if(this.getType() == TagCommands.TagType.NTAGI2C2K) {
            // Switches on configMode, not on mode, so when the tag answered the mode frame, the
            // layout of the unchanged mode is applied again. For example, a 2K tag in mode 0 asked
            // for mode 1 that stays silent gets configMode 1, data pages up to 223, maxPage 233
            // and firstUserPage 0.
            switch(this.configMode) {
                case 1:
                    this.lastStaticPage = 0;
                    this.lastDataPage = 223;
                    this.maxPage = 233;
                    this.minPage = 0;
                    this.firstUserPage = 0;
                    break;
                case 0:
                    this.lastStaticPage = 4;
                    this.lastDataPage = 255;
                    this.maxPage = 255;
                    this.minPage = 0;
                    this.firstUserPage = 2;
                    break;
                // Mode 3 narrows both sizes to pages 248-249, with maxPage equal to lastDataPage.
                case 3:
                    this.lastStaticPage = 248;
                    this.lastDataPage = 249;
                    this.maxPage = this.lastDataPage;
                    this.minPage = 248;
                    this.firstUserPage = 248;
                    break;
                default:
                    // Reached only if configMode is outside 0, 1 and 3; the layout fields then
                    // stay as they were before the call.
                    throw new CodedException(decodeString(encodedStrings[10],encodedStrings[74],(short)1043), 2);
            }
        } else if(this.getType() == TagCommands.TagType.NTAGI2C1K) {
            // No mode 1 case: the check at the top of the method rejects mode 1 for 1K before any
            // frame is sent.
            switch(this.configMode) {
                case 0:
                    this.lastStaticPage = 4;
                    this.lastDataPage = 225; //Pages 226-233 static too
                    this.maxPage = 233;
                    this.minPage = 0;
                    this.firstUserPage = 2;
                    break;
                case 3:
                    this.lastStaticPage = 248;
                    this.lastDataPage = 249;
                    this.maxPage = this.lastDataPage;
                    this.minPage = 248;
                    this.firstUserPage = 248;
                    break;
                default:
                    throw new CodedException(decodeString(encodedStrings[10],encodedStrings[98],(short)(encodedStrings[98] | 0x18b)), 2);
            }
        }
    }
}
