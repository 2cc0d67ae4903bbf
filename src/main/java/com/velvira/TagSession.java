package com.velvira;

import android.app.Activity;
import android.nfc.Tag;

import app.crypto.api.CardSession;
import app.crypto.session.UltralightAuth;
import app.crypto.session.UltralightCard;
import app.crypto.session.UltralightReader;
import app.error.CodedException;
import app.error.ReadException;
import app.error.WrappedException;
import app.flags.AdvancedTagCommands;
import app.flags.AuthTagCommands;
import app.flags.BasicTagCommands;
import app.flags.ExtendedTagCommands;
import app.flags.TagAccess;
import app.flags.TagDriver;
import app.state.LargeHandlerResult;
import app.state.PlainHandlerResult;
import app.state.SlixLargeResult;
import app.state.SlixResult;
import app.state.SlixSmallResult;
import app.state.SmallHandlerResult;
import app.state.Verifier;
import lib.nfc.app.secure.SecureCardSession;
import lib.nfc.reader.result.DesfireResult;
import lib.nfc.reader.result.ResultCard;
import nfc.reader.NfcCallback;
import nfc.reader.NfcReader;
import nfc.tag.mifare.MifareAccess;
import nfc.tag.mifare.MifareReadyAccess;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

public class TagSession {
    /**
     * Only set by connect's callback and reset; no method shown branches on it.
     */
    private CardType cardType;
    /**
     * At most one of the two handles is set by connect, and ultralightTag wins when both are set.
     */
    private AdvancedTagCommands classicTag;
    private UltralightAuth ultralightTag;
    private static final byte[] defaultKey = new byte[] { 0x22, 0x42 };
    /**
     * Set once in create; connect's callback needs it set.
     */
    private TagCallback tagCallback;
    private NfcReader reader;

    private enum CardType {
        EnumUltraLight,
        EnumClassic,
        EnumUltraLightC,
        EnumUltraLightEV1,
        EnumPlus,
        EnumPlusSL1,
        EnumNTag203x,
        EnumNTag210,
        EnumNTag213215216,
        EnumNTag213F216F,
        EnumNTagI2C,
        EnumNTagI2CPLUS,
        EnumICodeSLI,
        EnumICodeSLIS,
        EnumICodeSLIL,
        EnumICodeSLIX,
        EnumICodeSLIXS,
        EnumICodeSLIXL,
        EnumICodeSLIX2,
        EnumDESFireEV1,
        EnumPlusX,
        EnumPlusS,
        EnumClassicEV1,
        EnumNone
    }

    /**
     * The reader must be in a session with the activity before connect can read tags.
     */
    public static TagSession create(Activity activity, TagCallback tagCallback) {
        TagSession session = new TagSession();

        session.reader = NfcReader.getInstance();
        session.reader.startSession(activity);
        session.tagCallback = tagCallback;

        return session;
    }

    private UUID readUuidAt(int offset) throws ChecksumException, NfcException {
        byte chksm;
        byte[] uuid;
        try {
            // The second read starts four pages after the first.
            byte[] block0 = readPage(offset);
            byte[] block1 = readPage(offset + 4);
            // The stored checksum is byte 8 of the second read. If each read returns 16 bytes,
            // that is the first byte of page offset+6, where writeBlocks puts the checksum for 24
            // bytes of data.
            chksm = block1[8];
            // The encoded UUID is the whole first read plus the first 8 bytes of the second.
            uuid = SecurityUtils.concat(block0, Arrays.copyOf(block1, 8));
        } catch (IOException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        } catch (CodedException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        } catch (WrappedException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        }
        if (chksm != SecurityUtils.checksum(uuid))
            throw new ChecksumException();

        byte[] decoded = SecurityUtils.deobfuscateBytes(uuid);
        return SecurityUtils.bytesToUuid(decoded);
    }

    public boolean writeUuid(String uuid) {
        // A malformed string makes UUID.fromString throw IllegalArgumentException, which this
        // method does not catch.
        byte[] bytes = SecurityUtils.uuidToBytes(UUID.fromString(uuid));
        try {
            if (ultralightTag != null) {
                ultralightTag.authenticate(bytes);
            } else if (classicTag != null) {
                // Uses the first four UUID bytes and the class's default key.
                classicTag.setPassword(Arrays.copyOf(bytes, 4), defaultKey);
            }
            // Also reports true when no tag is connected, since neither branch runs.
            return true;
        } catch (IOException | GeneralSecurityException | CodedException e) {
            Logger2.logException(e);
            return false;
        }
    }

    public void reset() {
        // Closed before the handles are cleared; closeConnection needs them to find what to close.
        closeConnection();
        ultralightTag = null;
        classicTag = null;
        // After reset, each read and write method falls through to its no-tag branch.
        cardType = CardType.EnumNone;
    }

    public void closeConnection() {
        try {
            CardSession tagInfo;
            // For Ultralight the session comes from openSession, for the other type from getInfo;
            // with no tag there is nothing to close.
            if (ultralightTag != null)
                tagInfo = ultralightTag.openSession();
            else if (classicTag != null)
                tagInfo = classicTag.getInfo();
            else
                return;

            tagInfo.close();
        } catch (WrappedException e) {
            Logger2.logException(e);
        }
    }

    public void connect(final Tag tag) throws ReadException {
        try {
            // The reader calls one of these methods according to the type of tag it detects.
            reader.readTag(tag, new NfcCallback() {

                @Override
                public void onSlixResult(SlixResult card) {
                    // This type, onSecureCardSession and onDesfireResult report an
                    // unsupported-card error; other types report cancellation unless they are
                    // stored below.
                    tagCallback.onError(new Exception("Card Is Not Supported"));
                }

                @Override
                public void onSlixLargeResult(SlixLargeResult card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onSlixSmallResult(SlixSmallResult card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onExtendedTagCommands(ExtendedTagCommands card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onAdvancedTagCommands(AdvancedTagCommands card) {
                    // The handle is stored before connecting, so it stays set even when connect
                    // fails and onError is reported.
                    classicTag = card;
                    cardType = CardType.EnumNTag213215216;
                    try {
                        card.getInfo().connect();
                        // onTagDetected is called only after connect succeeds, so the page methods
                        // can be used from it.
                        tagCallback.onTagDetected(tag);
                    } catch (WrappedException e) {
                        Logger2.logException(e);
                        tagCallback.onError(e);
                    }

                    Logger2.logError("", "");
                }

                @Override
                public void onTagDiscovered(Tag discoveredTag) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onBasicTagCommands(BasicTagCommands card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onPlainHandlerResult(PlainHandlerResult card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onMifareAccess(MifareAccess card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onAuthTagCommands(AuthTagCommands card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onSecureCardSession(SecureCardSession card) {
                    tagCallback.onError(new Exception("Card Is Not Supported"));
                }

                @Override
                public void onLargeHandlerResult(LargeHandlerResult card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onSmallHandlerResult(SmallHandlerResult card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onMifareReadyAccess(MifareReadyAccess card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onVerifier(Verifier card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onUltralightAuth(UltralightAuth card) {
                    // Same order as the advanced-command case: store, connect through a new
                    // session, then report.
                    ultralightTag = card;
                    cardType = CardType.EnumUltraLightC;
                    try {
                        card.openSession().connect();
                        tagCallback.onTagDetected(tag);
                        Logger2.logDebug("", "");
                    } catch (WrappedException e) {
                        Logger2.logException(e);
                        tagCallback.onError(e);
                    }
                }

                @Override
                public void onTagDriver(TagDriver card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onUltralightCard(UltralightCard card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onUltralightReader(UltralightReader card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onTagAccess(TagAccess card) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onResultCard(ResultCard data) {
                    tagCallback.onCancelled();
                }

                @Override
                public void onDesfireResult(DesfireResult data) {
                    tagCallback.onError(new Exception("Card Is Not Supported"));
                }
            });

        } catch (ReadException re) {
            // Logged and rethrown to the caller.
            Logger2.logException(re);
            throw re;
        }
    }

    public boolean isPresent() throws NfcException {
        boolean present = false;
        try {
            if (ultralightTag != null) {
                // Returns the result of the tag's lock query for 20; with no tag it stays false.
                present = ultralightTag.isLocked(20);
            } else if (classicTag != null) {
                present = classicTag.isPageLocked(20);
            }
            return present;
        } catch (CodedException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        } catch (IOException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        }
    }

    /**
     * Returns an empty array when no tag is connected.
     */
    byte[] readPage(final int page) throws CodedException, IOException {
        if (ultralightTag != null)
            return ultralightTag.readPage(page);
        else if (classicTag != null)
            return classicTag.readPage(page);

        return new byte[0];
    }

    public UUID readPrimaryUuid() throws ChecksumException, NfcException {
        // The primary UUID is read at page 27 and written by writePrimaryUuid at the same page.
        final int page = 27;
        return readUuidAt(page);
    }

    public UUID readSecondaryUuid() throws ChecksumException, NfcException {
        // The secondary UUID lives at page 20.
        final int page = 20;
        return readUuidAt(page);
    }

    byte[] readVersion() throws NfcException {
        try {
            final byte[] GET_VERSION = {0x3c, 0x00};
            if (ultralightTag != null) {
                try {
                    // For Ultralight, the first four bytes read at page 3.
                    return Arrays.copyOf(readPage(3), 4);
                } catch (CodedException e) {
                    Logger2.logException(e);
                    throw new NfcException(e);
                } catch (IOException e) {
                    Logger2.logException(e);
                    throw new NfcException(e);
                }
            } else if (classicTag != null) {
                // Sends the version command bytes directly through the tag's session.
                return classicTag.getInfo().transceive(GET_VERSION);
            }
        } catch (WrappedException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        }

        // With no tag, returns 16 zero bytes instead of throwing.
        return new byte[16];
    }

    void writePage(final int page, final byte[] bytes) throws CodedException, IOException {
        // With no tag connected, nothing is written and no error is raised.
        if (ultralightTag != null)
            ultralightTag.writePage(page, bytes);
        else if (classicTag != null)
            classicTag.writePage(page, bytes);
    }

    public void writePrimaryUuid(final UUID uuid) throws NfcException {
        final int page = 27;
        final byte[] bytes = SecurityUtils.uuidToBytes(uuid);
        final byte[] obfuscated = SecurityUtils.obfuscateBytes(bytes);
        writeBlocks(page, obfuscated);
    }

    /**
     * Writes data 4 bytes per page starting at page, then a checksum page right after. Only
     * data.length/4 whole pages are written: 18 bytes give pages page to page+3 (bytes 16 and 17
     * are dropped) and the checksum at page+4.
     */
    public void writeBlocks(final int page, final byte[] data) throws NfcException {
        try {
            final Object lock = new Object();
            // Single-element arrays let the anonymous workers update shared values; all access
            // happens while holding lock.
            Exception[] exception = {null};
            // The caller holds lock while starting workers, so each worker blocks until lock.wait
            // releases the lock.
            synchronized (lock) {
                int[] counter = {0};
                for (int i = 0; i < data.length / 4; i++) {
                    final int blockIndex = i;
                    // Each page gets its own thread, but the lock serializes the writes, in no
                    // fixed order.
                    ThreadUtils.startThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                final byte[] bytes = Arrays.copyOfRange(data, blockIndex * 4,
                                        data.length < (blockIndex + 1) * 4 ? data.length : (blockIndex + 1) * 4);
                                try {
                                    writePage(page + blockIndex, bytes);
                                } catch (IOException e) {
                                    Logger2.logException(e);
                                    // Only the last failure is kept; later workers still run after
                                    // a failure.
                                    exception[0] = e;
                                } catch (CodedException e) {
                                    Logger2.logException(e);
                                    exception[0] = e;
                                }
                                // Counted even on failure, so the waiting caller always wakes.
                                counter[0]++;
                                if (counter[0] >= data.length / 4) {
                                    // The worker that brings the count to the total wakes the
                                    // caller.
                                    lock.notify();
                                }
                            }
                        }
                    });
                }

                // Waits until every worker has written its page; only then is the checksum page
                // written.
                while (counter[0] < data.length / 4) lock.wait();
                // Any worker failure stops here, before the checksum page is written.
                if (exception[0] != null) {
                    throw new NfcException(exception[0]);
                }
                // Byte 0 holds the checksum of all of data, including dropped trailing bytes; the
                // other three bytes are zero.
                byte[] lastBlock = new byte[] { SecurityUtils.checksum(data), 0x00, 0x00, 0x00};
                // Data shorter than 4 bytes starts no workers and writes only this page, at page.
                writePage(page + data.length / 4, lastBlock);
            }
        } catch (IOException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        } catch (CodedException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        } catch (InterruptedException e) {
            Logger2.logException(e);
            throw new NfcException(e);
        }
    }

    public void writeSecondaryUuid(final UUID uuid) throws NfcException{
        // Same layout as the primary UUID, written from page 20.
        final int page = 20;
        final byte[] bytes = SecurityUtils.uuidToBytes(uuid);
        final byte[] obfuscated = SecurityUtils.obfuscateBytes(bytes);
        writeBlocks(page, obfuscated);
    }
}
