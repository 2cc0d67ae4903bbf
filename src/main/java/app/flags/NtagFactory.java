/*
 * Works out which NTAG variant is present by sending one command over the session and comparing
 * the whole eight-byte reply against fixed tables, then builds the matching driver. detectTagType
 * is static and needs no instance; createTagReader is reached through the singleton from
 * getInstance and switches on the type it is given. A null from detectTagType must be checked
 * before it is passed on. The singleton is the only state kept between calls. Exception and log
 * texts are rebuilt at run time by decodeString from the encodedStrings table.
 */
package app.flags;

import app.crypto.api.Logger2;
import app.error.CodedException;
import app.nfc.NfcSessionManager;
import app.nfc.TransceiveResult;
import app.nfc.status.NfcStatus;
import java.io.IOException;

/**
 * Factory for detecting the NTAG subtype from the signature bytes read from the tag and
 * instantiating the corresponding driver.
 **/
public class NtagFactory {
    
    /**
     * Table read by decodeString: each call takes its length and start position from entries of
     * this same array, and each character after the first adds one entry from it.
     */
    private static final byte[] encodedStrings = {(byte) 0x12, (byte) 0xc2, (byte) 0x5e, (byte) 0x3f, (byte) 0x24, (byte) 0x07, (byte) 0xea, (byte) 0x0a, (byte) 0xfc, (byte) 0xfa, (byte) 0xbb, (byte) 0x2b, (byte) 0x1c, (byte) 0xf9, (byte) 0x01, (byte) 0x08, (byte) 0x04, (byte) 0xf1, (byte) 0x05, (byte) 0x0c, (byte) 0x05, (byte) 0xde, (byte) 0x1a, (byte) 0x01, (byte) 0x10, (byte) 0xfa, (byte) 0x02, (byte) 0x06, (byte) 0x05, (byte) 0x0c, (byte) 0x05, (byte) 0xb8, (byte) 0x4c, (byte) 0x01, (byte) 0xf4, (byte) 0x10, (byte) 0xf6, (byte) 0xf8, (byte) 0xba, (byte) 0x48, (byte) 0x09, (byte) 0xac, (byte) 0x4d, (byte) 0x00, (byte) 0x04, (byte) 0xab, (byte) 0x40, (byte) 0x0a, (byte) 0xff, (byte) 0x02, (byte) 0x07, (byte) 0xed, (byte) 0xfe, (byte) 0xbb, (byte) 0x56, (byte) 0xf1, (byte) 0x0a, (byte) 0xf3, (byte) 0xb7, (byte) 0x53, (byte) 0xf3, (byte) 0x00, (byte) 0x09, (byte) 0xac, (byte) 0x4b, (byte) 0xfc, (byte) 0xf9, (byte) 0x01, (byte) 0x08, (byte) 0x04, (byte) 0xf1, (byte) 0xba, (byte) 0x45, (byte) 0x02, (byte) 0x02, (byte) 0xf8, (byte) 0xc8};

    /**
     * Compared whole with Arrays.equals, so length and every byte must match. No two tables here
     * are equal, so the order of the checks below does not change the result.
     */
    static final byte[] ntag210Signature = {(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x01,(byte)0x01,(byte)0x00,(byte)0x0b,(byte)0x03};
    static final byte[] ntag212Signature = {(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x01,(byte)0x01,(byte)0x00,(byte)0x0e,(byte)0x03};
    static final byte[] ntag213Signature = {(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x02,(byte)0x01,(byte)0x00,(byte)0x0f,(byte)0x03};
    static final byte[] ntag215Signature = {(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x02,(byte)0x01,(byte)0x00,(byte)0x11,(byte)0x03};
    static final byte[] ntag216Signature = {(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x02,(byte)0x01,(byte)0x00,(byte)0x13,(byte)0x03};
    static final byte[] ntag213FSignature = {(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x01,(byte)0x01,(byte)0x00,(byte)0x0f,(byte)0x03};
    /**
     * NTAG216F has two accepted replies, this one and ntag216FSignature; both map to NTAG216F.
     */
    static final byte[] ntag216FAltSignature = {(byte)0x00,(byte)0x04,(byte)0x04,(byte)0x01,(byte)0x01,(byte)0x00,(byte)0x12,(byte)0x03};
    /**
     * The I2C 1K and 2K alternates differ from ntagI2c1KSignature and ntagI2c2KSignature only in
     * the sixth byte, 01 instead of 00; the Plus variants have 02 there.
     */
    static final byte[] ntagI2c1KAltSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x05,(byte) 0x02,(byte) 0x01,(byte) 0x13,(byte) 0x03};
    static final byte[] ntagI2c2KAltSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x05,(byte) 0x02,(byte) 0x01,(byte) 0x15,(byte) 0x03};
    static final byte[] ntagI2cPlus1KSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x05,(byte) 0x02,(byte) 0x02,(byte) 0x13,(byte) 0x03};
    static final byte[] ntagI2cPlus2KSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x05,(byte) 0x02,(byte) 0x02,(byte) 0x15,(byte) 0x03};
    private static byte[] ntag216FSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x04,(byte) 0x01,(byte) 0x00,(byte) 0x13,(byte) 0x03};
    private static byte[] ntagI2c1KSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x05,(byte) 0x02,(byte) 0x00,(byte) 0x13,(byte) 0x03};
    private static byte[] ntagI2c2KSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x05,(byte) 0x02,(byte) 0x00,(byte) 0x15,(byte) 0x03};

    private static byte[] ntag210uSignature = {(byte) 0x00,(byte) 0x04,(byte) 0x04,(byte) 0x01,(byte) 0x02,(byte) 0x00,(byte) 0x0b,(byte) 0x03};

    /**
     * Created on the first getInstance call that finds tags enabled.
     */
    private static NtagFactory instance = null;

    protected NtagFactory()
    {
    }

    /**
     * The enabled check runs on every call, not only the first, so a later call can still throw
     * RuntimeException after the instance exists.
     */
    public static NtagFactory getInstance()
    {
        if(!NfcStatus.isTagEnabled())
            throw new RuntimeException(decodeString(encodedStrings[16],encodedStrings[43],encodedStrings[14]).intern());
        if(instance == null) {
            instance = new NtagFactory();
        }
        return instance;
    }

    /**
     * The reply is logged as hex at DEBUG before matching. Both CodedException and IOException
     * from the exchange are swallowed and reported as NTAG203, so a failure cannot be told apart
     * from a real NTAG203.
     */
    public static TagCommands.TagType detectTagType(NfcSessionManager manager, TransceiveResult result) {
        byte[] cc;
        try {
            cc = AbstractNtag.sendCommand(manager);
            manager.getRequestBuffer().log(Logger2.LogLevel.DEBUG, decodeString(encodedStrings[43],encodedStrings[5],encodedStrings[43]).intern(), NfcSessionManager.getSharedTransport().toHex(cc));
        } catch (CodedException e) {
            return TagCommands.TagType.NTAG203;
        } catch (IOException e) {
            return TagCommands.TagType.NTAG203;
        }
        if(java.util.Arrays.equals(cc, ntag210Signature))
        {
            return TagCommands.TagType.NTAG210;
        }
        if(java.util.Arrays.equals(cc, ntag212Signature))
        {
            return TagCommands.TagType.NTAG212;
        }
        if(java.util.Arrays.equals(cc, ntag213Signature))
        {
            return TagCommands.TagType.NTAG213;
        }
        if(java.util.Arrays.equals(cc, ntag215Signature))
        {
            return TagCommands.TagType.NTAG215;
        }
        if(java.util.Arrays.equals(cc, ntag216Signature))
        {
            return TagCommands.TagType.NTAG216;
        }
        if(java.util.Arrays.equals(cc, ntag213FSignature))
        {
            return TagCommands.TagType.NTAG213F;
        }
        if(java.util.Arrays.equals(cc, ntag216FSignature))
        {
            return TagCommands.TagType.NTAG216F;
        }
        if(java.util.Arrays.equals(cc, ntag216FAltSignature))
        {
            return TagCommands.TagType.NTAG216F;
        }
        if(java.util.Arrays.equals(cc, ntagI2c1KSignature))
        {
            return TagCommands.TagType.NTAGI2C1K;
        }
        if(java.util.Arrays.equals(cc, ntagI2c1KAltSignature))
        {
            return TagCommands.TagType.NTAGI2C1K;
        }
        if(java.util.Arrays.equals(cc, ntagI2c2KAltSignature))
        {
            return TagCommands.TagType.NTAGI2C2K;
        }
        if(java.util.Arrays.equals(cc, ntagI2c2KSignature))
        {
            return TagCommands.TagType.NTAGI2C2K;
        }
        if(java.util.Arrays.equals(cc, ntagI2cPlus1KSignature))
        {
            return TagCommands.TagType.NTAGI2CPLUS_1K;
        }
        if(java.util.Arrays.equals(cc, ntagI2cPlus2KSignature))
        {
            return TagCommands.TagType.NTAGI2CPLUS_2K;
        }
        if(java.util.Arrays.equals(cc, ntag210uSignature))
        {
            return TagCommands.TagType.NTAG210u;
        }
        // Any unmatched reply, including one of another length, gives null; switching on it in
        // createTagReader would throw NullPointerException.
        return null;
    }

    /**
     * Throws RuntimeException when NfcStatus reports no tag, and returns null for a null result
     * before the type is looked at. Each call builds a new driver bound to the session. Types with
     * no case, such as NTAG210u, which detectTagType can return, also give null.
     */
    public TagCommands createTagReader(NfcSessionManager session, TransceiveResult result, TagCommands.TagType tagType) {
        if(!NfcStatus.isTagPresent())
            throw new RuntimeException(decodeString((byte)39,encodedStrings[19],encodedStrings[43]).intern());
        if(result == null)
            return null;
        switch(tagType)
        {
            case NTAG203:
            case NTAG203F:
                return new Ntag203Tag(session);
            case NTAG210:
                return new Ntag210Tag(session);
            case NTAG212:
                return new SectorFlags(session);
            case NTAG213:
            case NTAG215:
            case NTAG216:
                // One class serves several sizes because tagType is passed on to the constructor.
                return new Ntag21xTagBase(session, tagType);
            case NTAG213F:
            case NTAG216F:
                return new Ntag21xTag(session, tagType);
            case NTAGI2C2K:
            case NTAGI2C1K:
                return new NtagI2cTag(session, tagType);
            case NTAGI2CPLUS_1K:
            case NTAGI2CPLUS_2K:
            return new NtagI2cPlusDriver(session, tagType);
        }
        return null;
    }
    /**
     * The first character is 78 - seed * 5 cut to a byte. Each following one adds the entry at the
     * next position, starting at indexBase * 2 + 4, plus one. Length is lengthBase + 11, so
     * lengthBase 4 gives 15 characters and reads 14 entries. new String(bytes, 0) maps each byte
     * to the char with the same unsigned value.
     */
    private static String decodeString(byte lengthBase,byte indexBase, short seed) {int value = 78 - seed * 5, pos = 0, index = indexBase * 2 + 4, length = lengthBase + 11;
    byte[] chars = new byte[length]; do {chars[pos++] = (byte) value;
    if(pos == length) return new String(chars, 0); value += encodedStrings[index++]; value++;} while (true);}
}
