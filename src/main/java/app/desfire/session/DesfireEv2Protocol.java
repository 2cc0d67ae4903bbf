/*
 * Runs the command and response exchange for a contactless card session on top of BaseProtocol.
 * processFrame first protects a command according to its communication mode, through
 * encipherCommand or wrapCommand. It then sends each frame and collects reply frames until the
 * reply is complete. It then verifies and strips MACs and deciphers and unpads the reply data.
 * When the secured flag is set, AES work follows a separate path: the MAC is an ECB encryption
 * under encKey cut to its odd-indexed bytes, padding uses a 0x80 marker, and the counter advances
 * after every exchange. Each advance derives fresh send and receive IVs, which prepareSession
 * later loads into the shared iv. Log and error texts are rebuilt at run time from lookupBytes by
 * decodeString.
 */
package app.desfire.session;

import app.nfc.NfcSessionManager;
import app.nfc.TransceiveResult;
import app.error.WriteException;
import app.crypto.api.Logger2;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

public class DesfireEv2Protocol extends BaseProtocol implements AuthenticatedSession {
    /**
     * Read only as cfgOffset | 0x10, which forms the size argument for the two counter log
     * messages in processFrame.
     */
    private static int cfgOffset = 44;
    /**
     * Selects the counter-based AES path in computeMac, transformBlock, verifyMac, wrapCommand,
     * padData and processFrame. When false, AES MACs use CBC under sessionKey, or the work is
     * handed to BaseProtocol.
     */
    private boolean secured = false;
    /**
     * Part of every secured MAC input, in wrapCommand and verifyMac, and of both IV derivation
     * vectors built in processFrame.
     */
    private byte[] sessionIv = null;
    /**
     * Advanced once per secured exchange, after the reply frames arrive and before new IVs are
     * derived. A command's MAC therefore uses the value before the increment, and the reply MAC
     * checked in verifyMac uses the value after it.
     */
    private int counter = 0;
    /**
     * ECB key used by transformBlock for secured AES MACs in place of sessionKey.
     */
    private byte[] encKey = null;
    /**
     * Derived in processFrame from the vector that begins -91, 90; prepareSession copies it into
     * iv when cfgNumber is 1.
     */
    private byte[] sendIv = null;
    /**
     * Derived from the same vector with its two lead bytes swapped; prepareSession copies it into
     * iv for any cfgNumber other than 1.
     */
    private byte[] recvIv = null;
    /**
     * Source entries for decodeString; each text is read as a run of entries that starts at that
     * call's offset plus four.
     */
    private static final byte[] lookupBytes = {89, 26, -82, 48, 13, -8, 6, 1, -18, 50, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77,
            -51, 12, -15, -3, 8, -9, 51, -27, 25, -52, -3, 17, -1, -3, -15, -1, 6, -10, 42, -31, -16, 53, -16, 12, 3,
            -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -38, -42, 10, 23, -27, -21, 74, -63, 6, -10,
            6, -2, -13, 83, -2, -29, 28, -20, 0, -2, 0, 45, -39, -36, -10, -2, -2, 83, -51, -20, -15, 2, 0, 0, -6, 13,
            55, -1, -18, -38, -15, 14, -14, 81, -42, -38, 10, -16, 12, -9, 7, -10, -7, 10, -6, 6, 70, -85, 11, 2, 68,
            -36, -45, 1, -1, 11, -14, 9, 67, -36, -45, -7, 6, -7, 14, -14, 67, -1, 3, 9, 34, 15, -13, -16, 12, 3, -20,
            14, 32, 2, -13, 11, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -66, -16, -1, 38, -28, 53, -63, 6,
            -10, 6, -2, -13, 83, -2, -29, 28, -20, -16, 12, 3, -20, 14, 32, 2, -13, 11, -48, -1, 3, 2, 5, 1, -20, 10,
            -7, 0, 77, -14, 12, -37, -30, -13, 31, -21, -3, 66, -30, -1, 28, -79, -8, 8, -1, -16, 12, 3, -20, 14, 32, 2,
            -13, 11, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -69, -3, 23, -20, -13, 7, 54, -63, 6, -10, 6, -2,
            -13, 83, -79, -2, -6, 83, -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66, -14, 9, 67, -18, -6, 3, 9, 34,
            14, -12, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 35, -5, -15, -36, -10, -2, -2, 83, -36, -45, 1, -1, 11,
            -14, 9, 67, -51, -20, -15, 2, 0, 0, -6, 13, 55, -1, -18, -11, 3, 31, -27, 3, 1, 34, -24, -2, 6, -6, 8, -8,
            19, -36, -45, 1, -1, 11, -14, 9, -16, 82, -66, -18, 12, 68, -47, -34, -6, 83, -52, -35, 4, -1, 0, -4, -3,
            14, 0, 67, -74, -6, 77, -38, -18, 35, 17, -52, -19, 1, -19, 2, 12, 68, -46, -35, 10, -2, 1, -10, 8, -14, 16,
            -20, 14, 32, 2, -13, -1, 11, -3, 34, -14, 12, -69, 29, -9, -20, -13, 7, 54, -63, 6, -10, 6, -14, 11, 71,
            -74, -11, 82, -79, -2, -6, 83, -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66, -14, 9, 67, -18, -6, -16,
            12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -79, -2, 31, -24, 26, -27, -21, 37,
            -19, -16, 0, 82, -79, -2, -6, 83, -67, -4, -16, -4, 17, -1, -10, 77, -19, 17, -66, -14, 9, 67, -18, -4, -2,
            -15, 12, -36, -10, 12, 68, -38, -18, 35, 17, -47, -34, 0, 77, -39, -36, -10, -2, -2, 83, -66, -21, 0, 11, 2,
            -10, -7, 10, 5, 1, -20, 14, 68, -14, 12, -34, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 68, -38, -18, 35,
            17, -39, -36, -10, -2, -2, 83, -46, -41, 1, -2, 83, -67, -4, 68, -37, -44, 0, 8, 68, -38, -52, 20, -3, -12,
            -5, 83, -39, -42, -4, 81, -48, -36, 10, -3, -6, 12, -12, 2, -12, -6, 88, -36, -38, 2, 1, -9, -16, 12, 3,
            -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -49, -29, 6, 3, -19, 13, 68, -84, 2, 10, 1,
            -7, 2, -20, 88, -67, 24, -11, 3, 8, -4, 4, 23, 11, -74, 2, 69, -84, 46, -3, -9, -20, -13, 7, 68, -74, -11,
            82, -72, -3, -14, 16, -10, 77, -85, 11, 2, -10, 77, -67, 24, -11, 3, 8, -4, 4, 35, -74, -11, 82, -78, -9, 1,
            -2, 69, 1, -18, 13, 24, -27, -21, 42, -34, 52, -11, 3, 27, -19, -8, 6, 1, -18, 47, -3, 3, -56, 42, -20, -13,
            7, 68, -14, 12, -80, 0, 1, -14, 88, -37, -35, 23, -20, -13, 7, 68, -80, 8, 69, -45, -26, -10, 6, -14, 11,
            71, -18, -6, 21, -74, -11, 82, -66, -3, -1, -3, -12, -5, 14, 0, -48, 12, 3, -20, 14, 32, 2, -13, 44, -39,
            -36, -10, -2, -2, 83, -49, -18, -18, -3, 83, -36, -45, 1, -1, 11, -14, 9, 67, -27, 25, -45, -26, -10, 6,
            -14, 11, 71, -36, -10, -2, -2, 83, -36, -45, 1, -1, 11, -14, 9, 54, -1, -18, 1, -10, 8, -14, 16, -20, 14,
            32, 2, -13, -1, 11, -3, 34, -14, 12, -74, -11, 3, 40, -36, -4, 6, 27, -28, 53, -63, 6, -10, 6, -2, -13, 83,
            -2, -29, 28, -19, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 35, -5, -15, 50, -14, 12, -74, -6, -9, 20, -12,
            2, 4, 67, -68, -13, 1, -1, 11, -14, 9, 67, -84, 13, -16, 69, 13, -52, -22, -8, -7, 8, 7, 67, -79, -2, -6,
            83, -73, 6, -16, -1, 10, -10, 63, -11, 3, 27, -19, -8, 6, 1, -18, 47, -3, 3, -56, 42, -20, -13, 7, 68, -14,
            12, -80, 0, 1, -14, 88, -84, -3, 4, -1, 0, -4, -3, 14, 0, 67, -74, -6, 77, -42, -11, 3, 46, -68, -13, 1, -1,
            11, -14, 9, 67, -78, -3, 10, -2, -5, -15, 35, -23, 1, 0, 18, -32, -34, 30, -18, -4, -1, -6, -6, 6, -45, 1,
            -1, 11, -14, 9, 67, -42, -14, 53, -2, 2, 79, -83, 12, 1, -7, -14, 12, -6, 6, 56, -1, -1, 1, -16, 40, -27,
            -21, 37, -19, -16, 29, -16, -14, -2, 9, -7, 0, 77, -51, 12, -15, -3, 8, -9, 25, 6, -12, 5, 26, -27, -21, 52,
            -38, -14, 59, 25, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -47, -34, 31,
            -24, 26, -27, -21, 5, 82, -79, -2, -6, 83, -67, -4, -16, -4, 17, -1, -10, 77, -17, 15, -66, -14, 9, 67, -18,
            -4, 4, 8, -12, 14, 32, -30, -20, 18, 64, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, -21,
            0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 31, -18, 35, 17, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3,
            -15, -1, -16, 12, 3, -20, 14, 32, -30, -13, 43, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 27, -16, -23, 86, -51,
            12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, -10, -4, 4, 11, -20, 83, -51, 12, -15, -3, 8, -9,
            25, 25, -85, 1, -4, 15, -48, 12, 3, -20, 14, 32, 2, -13, 44, -39, -36, -10, -2, -2, 83, -49, -18, -18, -3,
            83, -51, -20, -15, 2, 0, 0, -6, 13, 68, -39, -45, 2, 1, 76, -37, -2, -15, 12, -36, -10, 12, 18, -20, -15, 2,
            0, 0, -6, 13, 21, -20, -9, 4, 1, -18, 57, 25, 1, -16, 45, -36, -4, 6, 17, -19, -16, -1, 10, -6, 6, -13, 82,
            -14, 12, -49, -29, 6, 3, -19, 13, 68, -52, -19, -8, 6, 1, -18, 83, -85, 11, 2, 68, -34, -48, -1, 3, 2, 5, 1,
            -20, 10, -7, 0, -6, 6, -14, 6, 1, 25, -27, -21, 88, -51, 12, -15, -3, 8, -9, 25, -26, -3, 17, -1, -3, -15,
            -1, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -74, -11, 3, 40, -4, 4, 35,
            -77, 6, -10, 6, -14, 11, 71, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -19, 17, -67, -24, 4, 14, -15, -18, 35,
            17, -79, -2, 0, 77, -71, -4, -10, -2, -2, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77,
            -83, 12, -13, -5, 11, -10, 12, -15, 82, -66, -3, -18, 10, -14, 16, 68, -38, -18, 35, 17, -71, -4, -10, -2,
            -2, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 13, -8, 6, 1, -18, 50, -48, -1, 3, 2, 5, 1,
            -20, 10, -7, 0, 77, -14, 12, -66, -16, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -42, 4, -16, 50, -73, 6, -19, 82,
            -85, 4, 78, -67, -4, 68, -66, 64, -20, 18, -67, -24, 4, 14, 68, -87, 20, -12, -10, 15, -21, -3, 66, -42,
            -38, -3, -6, 0, 83, -37, -30, -20, 18, 50, -1, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0,
            77, -14, 12, -66, -16, -1, 38, -28, 67, -78, -9, 1, -2, 83, -67, -4, 68, -66, 64, -85, 11, -11, 12, -1, 68,
            -67, -24, 4, 14, 68, -87, 20, -12, -10, 15, -2, -15, 12, -36, -10, 12, 68, -38, -18, 35, 17, -39, -36, -10,
            -2, -2, 83, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 68, -14, 12, -44, -27, -21, 36, -38, 8, 10, 68,
            -74, -11, 82, -79, -2, -6, 83, -70, -13, -5, 19, -12, 75, -85, 4, 78, -34, -5, -15, -46, -1, 2, -4, 55, 25,
            -1, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 31, -18, 35, -21, -36, -10, -2, -2, 83, -84, -2, 14,
            -12, 79, -20, -16, 12, 3, -20, 14, 32, 2, -13, 11, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -42,
            -11, 3, 8, -4, 4, 21, -63, 6, -10, 6, -2, -13, 83, -2, -29, 28, -19, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2,
            5, 1, -20, 10, -7, 0, 77, -14, 12, -69, -3, 23, -20, -13, 7, 68, -77, 6, -10, 6, -14, 11, 71, -84, 10, -8,
            -7, 8, 7, 67, -67, -4, 68, -18, 16, -85, 4, 78, -18, -6, 21, -67, -24, 4, 14, -15, 1, 16, -14, -6, 15, -3,
            -5, -14, 16, 68, -14, 12, -42, -38, -9, 20, -12, 2, 4, 67, -46, 11, -3, -16, 12, 3, -20, 14, 32, 2, -13, 11,
            -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -69, 2, -13, 25, -26, -4, -6, 37, -34, 64, -63, 6, -10, 6,
            -2, -13, 83, -2, -29, 28, -19, -10, 10, 16, -29, 9, 34, -18, -29, 9, 33, 16, 16, -10, 10, -16, -8, 8, -5,
            83, -14, 12, -79, -2, 78, -69, 2, -20, 18, 64, -85, 4, 78, -70, -10, 10, -16, -8, 8, -5, 69, 5, -21, 34,
            -16, -14, -2, 9, -7, 0, 51, 25, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12,
            -49, -29, 6, 3, -19, 13, 68, -84, 2, 10, 1, -7, 2, -20, 88, -67, 24, -11, 3, 8, -4, 4, 23, 11, -74, 2, 69,
            -69, 31, -3, -9, -20, -13, 7, 68, -74, -11, 82, -72, -3, -14, 16, -10, 77, -85, 11, 2, -10, 77, -67, 24,
            -11, 3, 8, -4, 4, 35, -74, -11, 82, -78, -9, 1, -2, 69, 1, -10, 8, -14, 16, -20, 14, 32, 2, -13, -1, 11, -3,
            34, -14, 12, -38, -42, 10, 23, -27, -21, 74, -63, 6, -10, 6, -2, -13, 83, -2, -29, 28, -20, 0, -16, 12, 3,
            -20, 14, 32, 2, -13, 11, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -66, -16, -1, 38, -28, 67, -30,
            -1, 28, -79, -8, 8, -1, 29, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 22, -20, -20, 10, -14, 16, 68,
            -14, 12, -47, -34, 27, -35, 17, -6, 38, -44, 4, -9, -4, 8, -12, 11, -6, 39, -52, 20, -3, -12, -5, 10, -7, 0,
            77, -88, 14, 2, -10, 77, -72, 1, -10, 8, -14, 16, -20, 10, -6, 6, 70, -83, 16, -14, 9, -12, 1, 76, -79, -8,
            7, 10, -4, -14, -2, 1, -10, 8, -14, 16, -20, 14, 32, 2, -13, -1, 11, -3, 34, -14, 12, -84, 46, -3, -9, -20,
            -13, 7, 54, -63, 6, -10, 6, -14, 11, 71, -74, -11, 82, -79, -2, -6, 83, -67, -4, -16, -4, 17, -1, -10, 77,
            -18, 16, -66, -14, 9, 67, -18, -6, 1, -16, 45, -36, -4, 6, 17, -19, -16, -1, 10, -6, 6, -13, 82, -14, 12,
            -74, -6, -9, 20, -12, 2, 4, 67, -71, -4, -4, 6, 68, -85, -6, 8, 10, 54, 13, -52, -22, -8, -7, 8, 7, 67, -79,
            -2, -6, 83, -73, 6, -16, -1, 10, -10, 63, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 31, -18, 35, -21, -36,
            -10, -2, -2, 83, -14, 12, -52, -34, 14, -12, 79, -19, 3, 9, 33, 33, -20, -15, 2, 0, 0, -6, 13, 68, -42, -14,
            53, 12, -15, 2, 79, -16, -14, 9, -12, 1, 76, -79, -8, 7, 10, -4, -14, 81, -70, -20, 20, -6, 6, -14, 6, 1, 0,
            67, -66, -18, 12, 68, -79, -2, -6, 83, -78, 11, -20, 16, -6, -2, -6, 6, 56, -1, 36, -38, -14, 38, -34, -5,
            10, -7, 0, 51, -48, 12, 3, -20, 14, 32, 2, -13, 44, -52, -19, 1, -13, 0, 9, 67, -49, -18, -18, -3, 83, -68,
            -13, 1, -1, 11, -14, 9, 67, -46, 11, -35, 66, -74, -6, -3, -6, 0, 83, -27, 25, -1, -45, -26, -10, 6, -14,
            11, 71, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -76, 5, -21, 5, 13, -16,
            -1, 65, 17, -84, 10, -8, -7, 8, 7, 67, -70, -10, 12, -2, -11, 6, 68, -76, 5, -21, 5, 13, -16, -1, 64, 18,
            -74, -6, 77, -67, -8, -12, 63, 18, 29, -38, -14, 44, -38, -3, -6, 0, 57, -11, 8, 67, -85, 1, 16, -14, -6, 5,
            3, -12, -1, 10, -6, 6, 56, -1, -1, 1, -10, 8, -14, 16, -20, 14, 32, 2, -13, -1, 11, -3, 34, -14, 12, -66,
            -16, -1, 38, -28, 53, -63, 6, -10, 6, -2, -13, 83, -2, -29, 28, -20, 3, 9, 34, 32, -45, 1, -1, -9, 6, 4, 5,
            1, -20, 10, -7, 0, 77, -70, -14, -1, 2, -4, 67, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7,
            0, 77, -14, 12, -49, -29, 6, 3, -19, 13, 68, -84, 2, 10, 1, -7, 2, -20, 88, -74, -11, 3, 40, -36, -4, 6, 27,
            -28, 55, 11, -74, 2, 69, -84, 46, -3, -9, -20, -13, 7, 68, -74, -11, 82, -72, -3, -14, 16, -10, 77, -85, 11,
            2, -10, 77, -74, -11, 3, 40, -36, -4, 6, 27, -28, 67, -74, -11, 82, -78, -9, 1, -2, 69, 1, 16, -14, -6, 15,
            -3, -5, -14, 16, 68, -14, 12, -42, -38, -9, 20, -12, 2, 4, 67, -36, -38, 2, 1, -9, -9, -3, 7, -16, 12, 3,
            -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -44, -27, -21, 88, -52, -19, -16, -1, 10, -6,
            6, -13, 82, -85, -4, 7, 78, -44, 5, -21, -7, 11, 13, -16, -12, 14, 14, -18, 16, -13, -7, 50, -78, -9, 1, -2,
            83, -38, -42, 12, -2, -11, 6, 44, -2, -32, 1, -16, 61, -9, -5, -15, 10, 6, 15, -32, -3, 3, 6, 3, 9, 34, -18,
            -29, 9, 33, 16, 16, -36, -2, -10, -4, 81, -42, -38, 10, -16, 12, -9, 7, -10, -7, 10, -6, 6, 70, -85, 11, 2,
            68, -36, -45, 1, -1, 11, -14, 9, 67, -36, -45, -7, 6, -7, 14, -14, 67, -1, -11, 3, 27, -19, -8, 6, 1, -18,
            47, -3, 3, -56, 42, -20, -13, 7, 68, -14, 12, -38, -2, -4, 4, 35, -30, -1, 28, -79, -8, 8, -1, -16, 12, 3,
            -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -49, -29, 6, 3, -19, 13, 68, -84, 2, 10, 1,
            -7, 2, -20, 88, -74, -11, 3, 40, -36, -4, 6, 27, -28, 55, 11, -74, 2, 69, -69, 29, -9, -20, -13, 7, 68, -74,
            -11, 82, -72, -3, -14, 16, -10, 77, -85, 11, 2, -10, 77, -74, -11, 3, 40, -36, -4, 6, 27, -28, 67, -74, -11,
            82, -78, -9, 1, -2, 69, -11, 3, 27, -19, -8, 6, 1, -18, 47, -3, 3, -56, 42, -20, -13, 7, 68, -51, 12, -15,
            -3, 8, -9, 51, -27, 25, -52, -3, 17, -1, -3, -15, -1, -16, 12, 3, -20, 14, 32, 2, -13, 11, -48, -1, 3, 2, 5,
            1, -20, 10, -7, 0, 77, -14, 12, -37, -3, -9, -20, -13, 7, 54, -63, 6, -10, 6, -2, -13, 83, -79, -2, -6, 83,
            -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66, -14, 9, 67, -18, -6, 1, -10, 8, -14, 16, -20, 14, 32, 2,
            -13, -1, 11, -3, 34, -14, 12, -66, -16, -1, 38, -28, 67, -30, -1, 28, -79, -8, 8, -1, -16, 12, 3, -20, 14,
            35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -42, -11, 3, 8, -4, 4, 21, -63, 6, -10, 6, -2, -13,
            83, -2, -29, 28, -19, -48, 12, 3, -20, 14, 32, 2, -13, 44, -52, -19, 1, -13, 0, 9, 67, -49, -18, -18, -3,
            83, -68, -13, 1, -1, 11, -14, 9, 67, -72, 1, -10, 8, -14, 16, -20, 14, 0, 67, -46, 11, -35, 66, -27, 25, -1,
            -45, -26, -10, 6, -14, 11, 71, 5, -21, 42, -34, 52, 2, 2, -1, 32, -27, -21, 37, -19, -16, 83, -51, 12, -15,
            -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 12, -13, -5, 15, -15, -2, 10, -6, 6, 70, -66, -4, -1, -6,
            -12, 10, -7, 0, 12, -12, 75, -83, 12, -15, 2, 0, 0, -6, 13, 54, -1, -1, -6, 6, -14, 6, 1, 30, -36, -4, 6,
            17, -19, -16, -1, 10, -6, 6, -13, 82, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, -4, -6,
            12, -12, 2, -18, 20, 25, -27, -21, 37, -19, -16, 83, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3,
            -15, -1, -1, -1, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -66, -16, -1,
            38, -28, 67, -30, -1, 28, -79, -8, 8, -1, 1, -16, 40, -27, -21, 37, -19, -16, 29, -16, -14, -2, 9, -7, 0,
            77, -14, 12, -76, 5, -21, 42, -34, 78, -73, 6, -19, 82, -85, 4, 78, -67, -4, 68, -67, -4, -16, -4, 17, -1,
            -10, 77, -17, 15, -66, -14, 9, 67, -18, -4, 5, -50, 67, 17, -38, -42, 10, -16, -8, 8, -5, 10, -7, 0, 77,
            -52, -19, -15, -1, 9, -7, 0, 77, -76, 5, -21, 62, 1, -16, 40, -27, -21, 37, -19, -16, 29, -16, -14, -2, 9,
            -7, 0, 77, -81, 14, -18, 16, -13, 7, -16, 14, -14, -2, 56, 25, -76, 5, -21, 42, -34, 52, 25, 3, 10, -9, -6,
            -5, 12, -15, 2, 79, -2, -15, 12, -36, -10, 12, 31, -18, 35, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 14, 31,
            -18, 35, 17, -49, 14, -18, 16, -13, 7, -16, 14, -14, -2, 24, 25, -74, -11, 36, -34, 0, 39, -36, -10, -2, -2,
            57, -42, 10, -16, -8, 8, -5, 10, -7, 0, 77, -79, -2, -6, 83, -74, -6, 77, -42, -11, 3, 46, -68, -13, 1, -1,
            11, -14, 9, 67, -84, 13, -16, 83, -84, -3, 4, -1, 0, -4, -3, 14, 0, 2, -13, 44, -38, -10, 10, -9, 42, -42,
            -38, -3, -6, 0, 57, 25, -45, -26, -10, 6, -14, 11, 71, -14, 53, -86, 1, 13, 0, 67, -71, -10, -4, 81, -70,
            -10, 10, -16, -8, 8, -5, 10, -7, 0, 62, -54, -2, 1, -16, -8, 8, -5, 10, -7, 0, 77, -18, 67, 17, -68, -6, 6,
            -14, 6, 1, 25, -27, -21, 88, -51, 12, -15, -3, 8, -9, 25, -26, -3, 17, -1, -3, -15, -1, -4, -1, -6, -12, 10,
            -7, 0, 12, -12, 75, -83, 12, -15, 2, 79, -83, 12, 1, -7, -14, 12, -6, 6, 56, -1, -1, -16, 12, 3, -20, 14,
            35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -49, -29, 6, 3, -19, 13, 68, -84, 2, 10, 1, -7, 2,
            -20, 88, -74, -11, 3, 40, -4, 4, 23, 11, -74, 2, 69, -84, 46, -3, -9, -20, -13, 7, 68, -74, -11, 82, -72,
            -3, -14, 16, -10, 77, -85, 11, 2, -10, 77, -74, -11, 3, 40, -4, 4, 35, -74, -11, 82, -78, -9, 1, -2, 69, -6,
            4, -12, 10, 7, -12, 2, -18, 20, 25, -27, -21, 37, -19, -16, 83, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3,
            17, -1, -3, -15, -1, 1, -10, 8, -14, 16, -20, 14, 32, 2, -13, -1, 11, -3, 34, -14, 12, -69, -3, 23, -20,
            -13, 7, 54, -63, 6, -10, 6, -2, -13, 83, -79, -2, -6, 83, -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66,
            -14, 9, 67, -18, -6, -48, 12, 3, -20, 14, 32, 2, -13, 44, -52, -19, 1, -13, 0, 9, 67, -49, -18, -18, -3, 83,
            -68, -13, 1, -1, 11, -14, 9, 67, -88, 13, -12, 11, -8, -7, 0, 83, -78, 11, -3, 66, -27, 25, -1, -45, -26,
            -10, 6, -14, 11, 71, -2, 0, 45, -39, -36, -10, -2, -2, 83, -36, -45, 1, -1, 11, -14, 9, 54, -1, -18, 1, 16,
            -14, -6, 15, -3, -5, -14, 16, 5, -5, 1, 1, -29, 5, -3, 23, -4, -5, -1, 2, -6, 6, -14, 6, 1, 30, -36, -4, 6,
            17, -19, -16, -1, 10, -6, 6, -13, 82, -14, 12, -72, 1, -16, 45, -36, -4, 6, 17, -19, -16, -1, 10, -6, 6,
            -13, 82, -83, 12, -16, -2, 2, 3, 8, 0, 67, -79, -8, 8, -1, -16, 12, 3, -20, 14, 32, 2, -13, 11, -48, -1, 3,
            2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -82, -5, 5, -6, 18, 20, -30, -5, 3, -12, 69, -63, 6, -10, 6, -2, -13,
            83, -2, -29, 28, -19, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12, -66, -16,
            -1, 38, -28, 53, -63, 6, -10, 6, -2, -13, 83, -2, -29, 28, -20, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5,
            1, -20, 10, -7, 0, 77, -14, 12, -37, -3, -9, -20, -13, 7, 54, -63, 6, -10, 6, -2, -13, 83, -79, -2, -6, 83,
            -67, -4, -16, -4, 17, -1, -10, 77, -18, 16, -66, -14, 9, 67, -18, -6, 2, -13, 44, -46, 11, -3, 34, -42, -38,
            -3, -6, 0, 57, 25, -16, 12, 3, -20, 14, 32, 2, -13, 11, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14, 12,
            -38, -42, 10, 23, -27, -21, 88, -30, -1, 28, -79, -8, 8, -1, -50, 67, 17, -46, -21, -3, 66, -52, -19, -15,
            -1, 9, -7, 0, 77, -76, 5, -21, 62, -16, 12, 3, -20, 14, 35, -48, -1, 3, 2, 5, 1, -20, 10, -7, 0, 77, -14,
            12, -49, -29, 6, 3, -19, 13, 68, -84, 2, 10, 1, -7, 2, -20, 88, -67, 24, -11, 3, 8, -4, 4, 23, 11, -74, 2,
            69, -69, 29, -9, -20, -13, 7, 68, -74, -11, 82, -72, -3, -14, 16, -10, 77, -85, 11, 2, -10, 77, -67, 24,
            -11, 3, 8, -4, 4, 35, -74, -11, 82, -78, -9, 1, -2, 69};

    /**
     * Each construction overwrites the static ReaderHolder.reader with this manager, so that
     * holder reflects the most recently built instance; cardType is fixed to the EV2 value.
     */
    public DesfireEv2Protocol(NfcSessionManager manager, TransceiveResult transceiveResult) {
        super(manager);
        ReaderHolder.reader = manager;
        cardType = CardType.DESFIRE_EV2;
    }

    // Rebuilds a string from the lookup table: each further character is derived from the previous one and the next table entry
    private static String decodeString(int base, int offset, short size) {
        // The table entries used run from offset+4 to offset+4+length-2, so that range must lie
        // inside lookupBytes or the loop throws ArrayIndexOutOfBoundsException.
        int index = offset + 4;
        byte[] table = lookupBytes;
        // The length is 100 minus size, so size must stay below 100: a size of 90 gives 10
        // characters, 100 fails on the first store, and anything above 100 gives a negative array
        // size.
        int length = 100 - size;
        // The first character is 119 minus base; each later one is the previous value minus the
        // next table entry minus one, so a value of 100 followed by an entry of 5 gives 94.
        int value = 119 - base;
        byte[] chars = new byte[length];
        int last = chars.length - 1;
        int pos = 0;
        while (true) {
            // The cast keeps only the low eight bits, so a running value outside -128..127 wraps
            // before it is stored.
            chars[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            pos++;
            value = -table[index++] - 1 + value;
        }
        // The String(byte[], hibyte) constructor with hibyte 0 maps each byte to the char of its
        // unsigned value; intern makes repeated decodes of the same text share one pooled
        // instance.
        return new String(chars, 0).intern();
    }

    /**
     * Produces the 8-byte MAC in AES modes from the transformBlock output; in ISO and Native modes
     * the full transformed block is returned.
     */
    private byte[] computeMac(byte[] resultData) {
        resultData = transformBlock(resultData);
        if (secured) {
            // Packs the bytes at indices 1, 3, …, 15 into positions 0..7 in place. The write to
            // index i reads index 2i+1, which is always beyond every index already written, so no
            // source byte is overwritten before it is read. The transformed block must hold at
            // least 16 bytes.
            resultData[0] = resultData[1];
            resultData[1] = resultData[3];
            resultData[2] = resultData[5];
            resultData[3] = resultData[7];
            resultData[4] = resultData[9];
            resultData[5] = resultData[11];
            resultData[6] = resultData[13];
            resultData[7] = resultData[15];
            return Arrays.copyOfRange(resultData, 0, 8);
        }

        return cryptoMode == CryptoMode.AES ? Arrays.copyOfRange(resultData, 0, 8) : resultData;
    }

    /**
     * Chooses the cipher step for computeMac by cryptoMode: ECB under encKey in secured AES, CBC
     * under sessionKey otherwise, and the ISO and Native transforms from the base class.
     */
    private byte[] transformBlock(byte[] resultData) {
        byte[] output = null;
        switch (cryptoMode) {
            case AES:
                if (secured) {
                    // Replaces the shared iv with a new zero array; the ECB call below takes no
                    // IV, so only code that reads iv later sees this reset.
                    iv = new byte[16];

                    Arrays.fill(iv, (byte) 0);
                    output = CipherUtil.encryptEcb(encKey, resultData);
                } else {
                    // CBC chains from whatever the shared iv holds at this moment, which
                    // prepareSession or processFrame may have set.
                    output = CipherUtil.encryptCbc(sessionKey, resultData, iv);
                }
                break;
            case ISO:
                output = isoTransform(resultData);
                break;
            case Native:
                output = nativeTransform(resultData);
                break;
        }
        return output;
    }

    @Override
    public boolean isAuthenticated() {
        byte secondByte = 0;
        byte[] result = {};

        // Any WriteException or IOException from readVersion counts as not authenticated.
        try {
            result = readVersion();
        } catch (WriteException | IOException e) {
            return false;
        }

        // Only a version reply longer than three bytes whose fourth byte is 18 returns true. A
        // fourth byte of 1 reads byte 1 and still returns false, as do all other values.
        if (result.length > 3) {
            switch (result[3]) {
                case 1:
                    secondByte = result[1];
                    break;
                case 18:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        // Returns false in every state.
        return false;
    }

    @Override
    final void encipherCommand(Command command) throws WriteException {
        // These three locals are only the base, offset and size handed to decodeString for the
        // debug message logged at the end; they hold no MAC data.
        byte mac;
        short macLength;
        byte macOffset;

        // An ISO command whose class byte is not 0x90, or any command without data, is only logged
        // at DEBUG and never passed to super.encipherCommand.
        if (command.commandSet == CommandSet.ISO && command.header[0] != (byte) 0x90) {
            mac = lookupBytes[9];
            macLength = 3352;
            macOffset = lookupBytes[1214];
        } else if (command.data == null || command.data.length == 0) {
            mac = lookupBytes[933];
            macLength = (short) (mac | 0x6ed);
            macOffset = lookupBytes[407];
        } else {
            switch (cryptoMode) {
                case AES:
                    if (secured) {
                        // The data is padded through prepareData with no extra bytes and then
                        // encrypted. wrapCommand runs afterwards and reads command.data, so the
                        // trailer MAC covers the enciphered bytes, not the plain ones.
                        command.data = encryptData(prepareData(command.data, 0));
                        try {
                            // wrapCommand declares no checked exception; this keeps the handler below legal
                            if (false) {
                                throw (GeneralSecurityException) null;
                            }
                            command.trailer = wrapCommand(command);
                        } catch (GeneralSecurityException e) {
                            // A security failure is logged at ERROR, and the command still goes on
                            // to super.encipherCommand.
                            Logger2 logger2 = Log2.getLogger();
                            Logger2.LogLevel level2 = Logger2.LogLevel.ERROR;
                            String prefix2 = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));

                            logger2.logThrowable(level2, prefix2, e.getMessage(), e);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Every command with data reaches this point in any crypto mode; for non-AES modes and
            // unsecured AES it is the only protection applied here.
            super.encipherCommand(command);
            return;
        }
        // Shared logging path for the two branches above; both log at DEBUG under the same decoded
        // tag.
        Logger2 logger = Log2.getLogger();
        Logger2.LogLevel level = Logger2.LogLevel.DEBUG;
        String prefix = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
        logger.log(level, prefix, decodeString(mac, macLength, macOffset));
    }

    @Override
    final void processFrame(Command command, Response reply) throws WriteException, IOException {
        // The steps must stay in this order: protect the command, send its frames, fetch the
        // remaining reply frames, advance the counter and IVs, then check and unwrap the reply.
        // verifyMac depends on the counter value set in the middle step.
        try {
            Logger2 logger = null;
            Logger2.LogLevel level = null;
            String message = null;
            switch (command.commMode) {
                // The command is protected before any frame is sent. Enciphered goes through
                // encipherCommand, which encrypts and MACs in a secured AES session. Chained MACed
                // commands get no new trailer here.
                case Enciphered:
                    encipherCommand(command);
                    break;
                case MACed:
                    // Only an unchained MACed command gets a trailer here; a chained one keeps
                    // whatever trailer it already carries.
                    if (!command.chained) {
                        command.trailer = wrapCommand(command);
                    }
                    break;
                case Plain:
                    if (cryptoMode != CryptoMode.Native && macRequired) {
                        wrapCommand(command);
                    }
                    break;
            }

            // Each request from buildFrame is logged, passed to the encoder, and the returned
            // frame is logged and appended to the reply until the command reports no more frames.
            while (command.hasMore) {
                byte[] request = command.buildFrame();
                logger = Log2.getLogger();
                level = Logger2.LogLevel.DEBUG;
                String origin = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
                String direction = decodeString(lookupBytes[556], 2384, lookupBytes[105]);
                message = direction + NfcSessionManager.getByteUtils().toAscii(request);
                logger.log(level, origin, message);

                byte[] frame = Log2.getEncoder().encode(request);

                logger = Log2.getLogger();
                level = Logger2.LogLevel.DEBUG;
                origin = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
                direction = decodeString(lookupBytes[14], (short) (lookupBytes[14] | 0x3b0), (byte) -lookupBytes[119]);
                message = direction + NfcSessionManager.getByteUtils().toAscii(frame);
                logger.log(level, origin, message);

                reply.addFrame(frame);
            }

            // A complete reply with no data returns here, unless the session is secured: then the
            // counter still advances and the IVs are rebuilt below.
            if (!secured && reply.complete && (reply.data == null || reply.data.length == 0)) {
                return;
            }

            // Keeps requesting further frames through reply.nextRequest until the reply marks
            // itself complete, logging each request and answer the same way.
            while (!reply.complete) {
                byte[] request = reply.nextRequest();
                logger = Log2.getLogger();
                level = Logger2.LogLevel.DEBUG;
                String origin = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
                String direction = decodeString(lookupBytes[14], 3056, lookupBytes[130]);

                message = direction + NfcSessionManager.getByteUtils().toAscii(request);
                logger.log(level, origin, message);

                byte[] frame = Log2.getEncoder().encode(request);

                logger = Log2.getLogger();
                level = Logger2.LogLevel.DEBUG;
                origin = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
                direction = decodeString(lookupBytes[2001], 3476, (byte) -lookupBytes[867]);
                message = direction + NfcSessionManager.getByteUtils().toAscii(frame);
                logger.log(level, origin, message);

                reply.addFrame(frame);
            }

            // Logs the counter before and after the increment, then derives both directional IVs
            // from the new value.
            if (secured) {
                logger = Log2.getLogger();
                level = Logger2.LogLevel.DEBUG;
                String origin = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
                String direction = decodeString(lookupBytes[42], 2661, (byte) (cfgOffset | 0x10));

                message = direction + counter;
                logger.log(level, origin, message);

                counter++;

                logger = Log2.getLogger();
                level = Logger2.LogLevel.DEBUG;
                origin = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
                direction = decodeString(lookupBytes[248], 97, (byte) (cfgOffset | 0x10));
                message = direction + counter;
                logger.log(level, origin, message);

                // The send vector is the lead bytes -91, 90, then sessionIv, then the counter
                // block from counterBlock(counter, 2), then eight zero bytes. iv is zeroed first
                // so the derivation starts from a zero IV. The call goes to super.prepareSession
                // and not the override, because the override would reload iv from the old sendIv
                // or recvIv.
                byte[] ssv = NfcSessionManager.getByteUtils().concatAll(new byte[]{-91, 90}, sessionIv,
                        BaseProtocol.counterBlock(counter, 2), new byte[]{0, 0, 0, 0, 0, 0, 0, 0});

                Arrays.fill(iv, (byte) 0);

                sendIv = super.prepareSession(ssv, 1);
                // The receive vector differs from the send vector only in its swapped lead bytes,
                // so the two IVs come out different for the same counter.
                ssv = NfcSessionManager.getByteUtils().concatAll(new byte[]{90, -91}, sessionIv,
                        BaseProtocol.counterBlock(counter, 2), new byte[]{0, 0, 0, 0, 0, 0, 0, 0});

                Arrays.fill(iv, (byte) 0);

                recvIv = super.prepareSession(ssv, 1);
            }

            // A secured reply with no data stops here, after the counter and IVs have advanced.
            if (reply.data == null || reply.data.length == 0) {
                return;
            }

            switch (reply.commMode) {
                case Enciphered:
                    if (secured) {
                        // A failed MAC check raises WriteException with code 1 and a decoded
                        // message; the same form is used in the MACed and Plain cases below.
                        if (!verifyMac(reply)) {
                            throw new WriteException(decodeString(lookupBytes[12], 1713, lookupBytes[1192]), 1);
                        }

                        // verifyMac has already stripped the 8 MAC bytes, so all that is left is deciphered.
                        reply.data = decryptPayload(reply.data);

                        int l = reply.data.length;

                        // drops the zero padding and the 0x80 before it
                        if (l != 0) {
                            // Walks back past trailing zeros and stops on the last non-zero byte,
                            // which the copy then excludes. For example, [A, B, 0x80, 0, 0] stops
                            // at index 2 and keeps [A, B]. An empty payload skips the loop and
                            // stays empty.
                            do {
                                l--;
                            } while (reply.data[l] == 0);
                        }

                        reply.data = Arrays.copyOfRange(reply.data, 0, l);

                        // An expectedLength of -1 means no length is known. A larger
                        // expectedLength makes copyOfRange append zero bytes, and a smaller one
                        // cuts the data.
                        if (reply.expectedLength != -1) {
                            reply.data = Arrays.copyOfRange(reply.data, 0, reply.expectedLength);
                        }

                        return;
                    }

                    // Without a secured session, the whole payload, MAC included, is deciphered
                    // first and trimmed afterwards.
                    reply.data = decryptPayload(reply.data);

                    int l = reply.data.length;

                    // same trimming, but never below two bytes
                    if (l != 0) {
                        // The first pass always removes one byte once the length exceeds two, and
                        // further bytes go only while the byte before the cut is zero. [A, B, C,
                        // D] keeps [A, B, C], and [A, B, C, 0, 0] also keeps [A, B, C].
                        do {
                            if (l <= 2) {
                                break;
                            }
                            l--;
                        } while (reply.data[l - 1] == 0);
                    }

                    reply.data = Arrays.copyOfRange(reply.data, 0, l);

                    // Native mode rejects a result that the byte utils report as empty, then
                    // removes two more trailing bytes.
                    if (cryptoMode == CryptoMode.Native) {
                        if (NfcSessionManager.getByteUtils().isEmpty(reply.data)) {
                            throw new WriteException(decodeString(lookupBytes[12], 2546, lookupBytes[407]), 1);
                        }

                        reply.data = Arrays.copyOfRange(reply.data, 0, l - 2);
                    } else if (NfcSessionManager.getByteUtils().isAllZero(NfcSessionManager.getByteUtils()
                            .concatAll(Arrays.copyOfRange(reply.data, 0, reply.data.length - 4),
                                    new byte[]{reply.sw2},
                                    Arrays.copyOfRange(reply.data, reply.data.length - 4, reply.data.length)))) {
                        // The zero test runs over the data with sw2 inserted before its last four
                        // bytes, so an 8-byte payload is tested as 9 bytes. Only when that whole
                        // sequence is zero are the four trailing bytes dropped; otherwise the data
                        // is cut to expectedLength when one is known.
                        reply.data = Arrays.copyOfRange(reply.data, 0, l - 4);
                    } else if (reply.expectedLength != -1) {
                        reply.data = Arrays.copyOfRange(reply.data, 0, reply.expectedLength);
                    }
                    break;
                case MACed:
                    // Verification is skipped only when the length matches neither
                    // expectedLength-8 nor expectedLength-4, the protocol's own commandSet is ISO,
                    // and sw1 is not -111. For example, with expectedLength 24 a 16-byte reply is
                    // always checked.
                    if (reply.data.length != reply.expectedLength - 8) {
                        if (reply.data.length != reply.expectedLength - 4) {
                            if (commandSet == CommandSet.ISO && reply.sw1 != -111) {
                                break;
                            }
                        }
                    }
                    if (!verifyMac(reply)) {
                        throw new WriteException(decodeString(lookupBytes[12], 1713, lookupBytes[1192]), 1);
                    }
                    break;
                case Plain:
                    // Plain replies are checked only outside Native mode and only when macRequired
                    // is set, which matches the wrapCommand call made for Plain commands above.
                    if (cryptoMode != CryptoMode.Native && macRequired) {
                        if (!verifyMac(reply)) {
                            throw new WriteException(decodeString(lookupBytes[12], 1713, lookupBytes[1192]), 1);
                        }
                    }
                    break;
            }
        } catch (GeneralSecurityException ex) {
            // Any GeneralSecurityException raised during the exchange becomes a WriteException
            // with code 1, keeping the original as its cause.
            throw new WriteException(ex, decodeString(lookupBytes[12], (short) (lookupBytes[12] | 0xe94),
                    (byte) (lookupBytes[0] + 1)), 1);
        }
    }

    @Override
    final boolean verifyMac(Response r) {
        byte[] expectedMac = null;

        // A null response never verifies.
        if (r == null) {
            return false;
        }

        switch (cryptoMode) {
            case AES:
                // Replies shorter than a MAC pass unchecked when unsecured and fail when secured.
                if (r.data.length < 8) {
                    return !secured;
                }

                if (secured) {
                    // The last eight bytes are taken as the card's MAC.
                    expectedMac = Arrays.copyOfRange(r.data, r.data.length - 8, r.data.length);
                    // The MAC input is built by prepend from sw2, the counter block from
                    // makeBlock(counter, 2), sessionIv and the payload without its MAC. The
                    // counter here has already been advanced by processFrame for this exchange.
                    byte[] calculatedMac = computeMac(NfcSessionManager.getByteUtils().prepend(r.sw2,
                            NfcSessionManager.getByteUtils().makeBlock(counter, 2), sessionIv,
                            Arrays.copyOfRange(r.data, 0, r.data.length - 8)));

                    // MessageDigest.isEqual compares the whole arrays without stopping at the
                    // first differing byte.
                    if (MessageDigest.isEqual(calculatedMac, expectedMac)) {
                        // On a match, the MAC bytes are stripped so callers see only the payload;
                        // on a mismatch r.data is left untouched.
                        r.data = Arrays.copyOfRange(r.data, 0, r.data.length - calculatedMac.length);
                        return true;
                    }
                    return false;
                }

                break;
            default:
                break;
        }
        // Non-AES modes and unsecured AES fall back to BaseProtocol's check.
        return super.verifyMac(r);
    }

    @Override
    final byte[] wrapCommand(Command command) {
        // Keeps the reference held at entry so command.data can be reassigned to it before the MAC
        // is returned.
        byte[] payData = command.data;
        byte[] mac = null;
        switch (cryptoMode) {
            case AES:
                if (secured) {
                    // Native MAC input is the instruction, the counter block, sessionIv, then the
                    // header bytes after the first one and the data.
                    if (command.commandSet == CommandSet.Native) {
                        byte[] block;
                        // A command with only an instruction byte and null data is MACed over
                        // instruction, counter and sessionIv alone.
                        if (command.header.length == 1 && command.data == null) {
                            block = NfcSessionManager.getByteUtils().prepend(command.peekInstruction(),
                                    NfcSessionManager.getByteUtils().makeBlock(counter, 2), sessionIv);
                        } else {
                            block = NfcSessionManager.getByteUtils().prepend(command.peekInstruction(),
                                    NfcSessionManager.getByteUtils().makeBlock(counter, 2), sessionIv,
                                    Arrays.copyOfRange(command.header, 1, command.header.length), command.data);
                        }

                        // Logs the MAC input length and its hex form at DEBUG before the MAC is
                        // computed.
                        Logger2 logger = Log2.getLogger();
                        Logger2.LogLevel level = Logger2.LogLevel.DEBUG;
                        String tag = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
                        String ctx = decodeString(lookupBytes[39], 1458, (byte) -lookupBytes[607]);
                        String detail = block.length
                                + decodeString((byte) -lookupBytes[1457], (short) lookupBytes[1792],
                                        (byte) (lookupBytes[1792] | 66))
                                + NfcSessionManager.getByteUtils().toHex(block);
                        logger.log(level, tag, ctx + detail);

                        mac = computeMac(block);
                    } else if (command.header.length > 5 && command.commandSet == CommandSet.ISO) {
                        // An ISO command with a header longer than five bytes has the header bytes
                        // from index 5 onward MACed ahead of its data.
                        mac = computeMac(NfcSessionManager.getByteUtils().prepend(command.peekInstruction(),
                                NfcSessionManager.getByteUtils().makeBlock(counter, 2), sessionIv,
                                Arrays.copyOfRange(command.header, 5, command.header.length), command.data));
                    } else if (command.header.length <= 5 && command.commandSet == CommandSet.ISO) {
                        // An ISO header of five bytes or fewer contributes no header bytes; only
                        // the data follows the counter and sessionIv.
                        mac = computeMac(NfcSessionManager.getByteUtils().prepend(command.peekInstruction(),
                                NfcSessionManager.getByteUtils().makeBlock(counter, 2), sessionIv, command.data));
                    }

                    command.data = payData;

                    // If the command set is neither Native nor ISO, mac stays null and null is
                    // returned as the trailer.
                    return mac;
                }

                break;
            default:
                break;
        }
        // Non-AES modes and unsecured AES use BaseProtocol's MAC.
        return super.wrapCommand(command);
    }

    @Override
    final byte[] prepareSession(byte[] input, int cfgNumber) {
        // In a secured session, iv receives a fresh copy of sendIv for cfgNumber 1 and of recvIv
        // otherwise, so later changes to iv leave the stored IVs intact. sendIv and recvIv are
        // assigned only in processFrame's secured block, so a secured call before that block has
        // run meets a null array.
        if (secured) {
            if (cfgNumber == 1) {
                iv = Arrays.copyOfRange(sendIv, 0, sendIv.length);
            } else {
                iv = Arrays.copyOfRange(recvIv, 0, recvIv.length);
            }
        }

        // Logs the IV about to be used at DEBUG before delegating.
        Logger2 logger = Log2.getLogger();
        Logger2.LogLevel level = Logger2.LogLevel.DEBUG;
        String tag = decodeString(lookupBytes[27], 3305, (byte) (lookupBytes[0] + 1));
        String ctx = decodeString(lookupBytes[628], 3416, lookupBytes[212]);
        String detail = NfcSessionManager.getByteUtils().toAscii(iv);
        logger.log(level, tag, ctx + detail);

        return super.prepareSession(input, cfgNumber);
    }

    @Override
    final byte[] padData(byte[] data, int addlBytes) {
        // Null and empty inputs are returned as they are, without padding.
        if (data == null) {
            return data;
        }

        if (data.length == 0) {
            return data;
        }

        byte[] paddedData = null;
        int padBytes = 0;
        if (cryptoMode == CryptoMode.AES) {
            // The block size is 16 bytes for AES and 8 otherwise; the outer modulo makes an
            // aligned length need zero padding. For example, 5 data bytes plus 0 extra in AES
            // gives 11 padding bytes, for 16 in total.
            padBytes = (16 - (data.length + addlBytes) % 16) % 16;
        } else {
            padBytes = (8 - (data.length + addlBytes) % 8) % 8;
        }

        // The new array is zero-filled. The data sits at the front, and the extra bytes and
        // padding follow as zeros.
        if (padBytes > 0) {
            paddedData = new byte[data.length + addlBytes + padBytes];
            System.arraycopy(data, 0, paddedData, 0, data.length);

            // A secured session marks the byte right after the data with 0x80. With 15 AES data
            // bytes, the single padding byte becomes that marker, for 16 in total.
            if (secured) {
                paddedData[data.length] = -128;
            }
        } else if (secured) {
            // Aligned data in a secured session still gets a full extra 16-byte block starting
            // with 0x80, whatever the block size: 16 AES bytes become 32.
            paddedData = new byte[data.length + addlBytes + 16];
            System.arraycopy(data, 0, paddedData, 0, data.length);
            paddedData[data.length] = -128;
        } else {
            // Unsecured aligned data is returned as the same array, not a copy.
            paddedData = data;
        }

        return paddedData;
    }
}
