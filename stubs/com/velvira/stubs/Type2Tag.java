/*
 * Stand-in for the NFC tag device: a simulated NXP type 2 tag (NTAG 203/21x/I2C, MIFARE
 * Ultralight, Ultralight C, Ultralight EV1) with its page memory. It answers READ, WRITE,
 * GET_VERSION, READ_SIG, PWD_AUTH, SECTOR_SELECT and the Ultralight C AUTHENTICATE from that
 * memory, as the chip's datasheet describes them.
 */
package com.velvira.stubs;

import android.os.Bundle;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Type2Tag extends SimulatedTag {

    static final byte ACK = 0x0A;
    static final byte NAK = 0x00;

    /**
     * Ultralight C's factory key, "BREAKMEIFYOUCAN!".
     */
    public static final byte[] DEFAULT_KEY = "BREAKMEIFYOUCAN!".getBytes();

    /**
     * 256 pages of 4 bytes a sector; most tags have only sector 0, filled up to pageCount.
     */
    public final byte[][] memory;
    final int pageCount;
    final byte[] version;
    final byte[] signature;
    /**
     * Page of PWD (PACK follows it), or -1.
     */
    final int passwordPage;
    /**
     * The Ultralight C 3DES key, or null for tags without AUTHENTICATE.
     */
    public byte[] key;
    public int sector;
    private boolean selecting;
    private byte[] rndB;
    private byte[] lastCipher;

    public Type2Tag(byte[] uid, int pageCount, int sectors, byte[] version, byte[] signature, int passwordPage, byte[] key) {
        super(uid, new int[]{NFC_A, MIFARE_ULTRALIGHT}, new Bundle[]{nfcA(0x00, new byte[]{0x44, 0x00}), ultralightExtras(key != null)});
        this.pageCount = pageCount;
        this.version = version;
        this.signature = signature;
        this.passwordPage = passwordPage;
        this.key = key;
        memory = new byte[sectors][256 * 4];
        System.arraycopy(uid, 0, memory[0], 0, 3);
        memory[0][3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
        System.arraycopy(uid, 3, memory[0], 4, 4);
        memory[0][8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
    }

    private static Bundle ultralightExtras(boolean ultralightC) {
        Bundle extras = new Bundle();
        extras.putBoolean("isulc", ultralightC);
        return extras;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    static byte[] uid(int last) {
        return bytes(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, last);
    }

    /**
     * A made-up signature: a simulated tag has none of the chip maker's.
     */
    static byte[] signature() {
        byte[] sig = new byte[32];
        new SecureRandom().nextBytes(sig);
        return sig;
    }

    public static Type2Tag ntag203() {
        return new Type2Tag(uid(0x03), 42, 1, null, null, -1, null);
    }

    public static Type2Tag ntag210() {
        return new Type2Tag(uid(0x10), 20, 1, bytes(0, 4, 4, 1, 1, 0, 0x0b, 3), signature(), 18, null);
    }

    public static Type2Tag ntag212() {
        return new Type2Tag(uid(0x12), 41, 1, bytes(0, 4, 4, 1, 1, 0, 0x0e, 3), signature(), 39, null);
    }

    public static Type2Tag ntag213() {
        return new Type2Tag(uid(0x13), 45, 1, bytes(0, 4, 4, 2, 1, 0, 0x0f, 3), signature(), 43, null);
    }

    public static Type2Tag ntag215() {
        return new Type2Tag(uid(0x15), 135, 1, bytes(0, 4, 4, 2, 1, 0, 0x11, 3), signature(), 133, null);
    }

    public static Type2Tag ntag216() {
        return new Type2Tag(uid(0x16), 231, 1, bytes(0, 4, 4, 2, 1, 0, 0x13, 3), signature(), 229, null);
    }

    public static Type2Tag ntag213F() {
        return new Type2Tag(uid(0x1F), 45, 1, bytes(0, 4, 4, 1, 1, 0, 0x0f, 3), signature(), 43, null);
    }

    public static Type2Tag ntag216F() {
        return new Type2Tag(uid(0x6F), 231, 1, bytes(0, 4, 4, 4, 1, 0, 0x13, 3), signature(), 229, null);
    }

    /**
     * NTAG I2C 1K: pages 0 to 233 in sector 0; sector 3 holds the session registers.
     */
    public static Type2Tag ntagI2c1k() {
        return new Type2Tag(uid(0x21), 234, 4, bytes(0, 4, 4, 5, 2, 0, 0x13, 3), null, -1, null);
    }

    /**
     * NTAG I2C 2K: sector 0 and sector 1 (pages 0 to 233 in it), sector 3 for the registers.
     */
    public static Type2Tag ntagI2c2k() {
        return new Type2Tag(uid(0x22), 256, 4, bytes(0, 4, 4, 5, 2, 0, 0x15, 3), null, -1, null);
    }

    public static Type2Tag ntagI2cPlus1k() {
        return new Type2Tag(uid(0x31), 256, 4, bytes(0, 4, 4, 5, 2, 2, 0x13, 3), signature(), -1, null);
    }

    public static Type2Tag ntagI2cPlus2k() {
        return new Type2Tag(uid(0x32), 256, 4, bytes(0, 4, 4, 5, 2, 2, 0x15, 3), signature(), -1, null);
    }

    /**
     * MIFARE Ultralight: 16 pages, no GET_VERSION.
     */
    public static Type2Tag ultralight() {
        return new Type2Tag(uid(0x40), 16, 1, null, null, -1, null);
    }

    /**
     * MIFARE Ultralight C: 48 pages and the 3DES key.
     */
    public static Type2Tag ultralightC() {
        return new Type2Tag(uid(0x4C), 48, 1, null, null, -1, DEFAULT_KEY.clone());
    }

    /**
     * MIFARE Ultralight EV1 (MF0UL11): 20 pages.
     */
    public static Type2Tag ultralightEv1() {
        return new Type2Tag(uid(0xE1), 20, 1, bytes(0, 4, 3, 1, 1, 0, 0x0b, 3), signature(), 18, null);
    }

    /**
     * Page n of the current sector.
     */
    public byte[] page(int n) {
        return Arrays.copyOfRange(memory[sector], n * 4, n * 4 + 4);
    }

    public void setPage(int n, byte[] data) {
        System.arraycopy(data, 0, memory[sector], n * 4, 4);
    }

    private boolean inRange(int page) {
        return page >= 0 && page < (sector == 0 || sector == 1 ? pageCount : 256);
    }

    /**
     * Static lock bits of page 2: bytes 2 and 3 lock pages 3 to 15.
     */
    private boolean locked(int page) {
        if (sector != 0 || page < 3 || page > 15) return false;
        int bit = page < 8 ? (memory[0][10] >> page) & 1 : (memory[0][11] >> (page - 8)) & 1;
        return bit == 1;
    }

    @Override
    protected byte[] answer(byte[] frame) throws IOException {
        if (selecting) {
            // SECTOR_SELECT's second frame is acknowledged passively: no answer.
            selecting = false;
            sector = frame[0];
            throw new IOException("Transceive failed");
        }
        int command = frame[0] & 0xFF;
        switch (command) {
            case 0x30:
                return read(frame[1] & 0xFF);
            case 0xA2:
                return write(frame[1] & 0xFF, Arrays.copyOfRange(frame, 2, 6));
            case 0x60:
                if (version == null) throw new IOException("Transceive failed");
                return version.clone();
            case 0x3C:
                return signature == null ? new byte[]{NAK} : signature.clone();
            // Unlike the chip, PWD_AUTH here only compares the password and answers with PACK: no
            // page is guarded by AUTH0, so reads and writes behave the same before and after it.
            case 0x1B:
                if (passwordPage < 0) return new byte[]{NAK};
                return Arrays.equals(Arrays.copyOfRange(frame, 1, 5), page(passwordPage)) ? Arrays.copyOf(page(passwordPage + 1), 2) : new byte[]{NAK};
            case 0xC2:
                if (memory.length == 1) return new byte[]{NAK};
                selecting = true;
                return new byte[]{ACK};
            case 0x1A:
                return authenticate();
            case 0xAF:
                return authenticate(Arrays.copyOfRange(frame, 1, frame.length));
            default:
                return new byte[]{NAK};
        }
    }

    private byte[] read(int page) {
        // The Ultralight C key pages (44 to 47) cannot be read; reads roll over after page 43.
        int limit = key != null ? 44 : sector == 0 || sector == 1 ? pageCount : 256;
        if (!inRange(page) || page >= limit) return new byte[]{NAK};
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
            int p = (page + i) % limit;
            // PWD and PACK read as zeros.
            if (passwordPage < 0 || p != passwordPage && p != passwordPage + 1) {
                System.arraycopy(memory[sector], p * 4, out, i * 4, 4);
            }
        }
        return out;
    }

    private byte[] write(int page, byte[] data) {
        // Unlike the chip, only the static lock bits of page 2 are checked here; the dynamic lock
        // bytes never refuse a write.
        if (!inRange(page) || page < 2 || locked(page)) return new byte[]{NAK};
        if (page == 2 || page == 3) {
            // Lock bytes and the capability container are one-time programmable: bits only set.
            byte[] current = page(page);
            for (int i = page == 2 ? 2 : 0; i < 4; i++) current[i] |= data[i];
            setPage(page, current);
        } else {
            setPage(page, data);
        }
        return new byte[]{ACK};
    }

    private byte[] authenticate() throws IOException {
        if (key == null) return new byte[]{NAK};
        rndB = new byte[8];
        new SecureRandom().nextBytes(rndB);
        lastCipher = des(Cipher.ENCRYPT_MODE, new byte[8], rndB);
        byte[] out = new byte[9];
        out[0] = (byte) 0xAF;
        System.arraycopy(lastCipher, 0, out, 1, 8);
        return out;
    }

    private byte[] authenticate(byte[] token) throws IOException {
        if (rndB == null || token.length != 16) return new byte[]{NAK};
        byte[] plain = des(Cipher.DECRYPT_MODE, lastCipher, token);
        byte[] rotatedB = rotate(rndB);
        rndB = null;
        if (!Arrays.equals(Arrays.copyOfRange(plain, 8, 16), rotatedB)) return new byte[]{NAK};
        byte[] answer = des(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(token, 8, 16), rotate(Arrays.copyOf(plain, 8)));
        byte[] out = new byte[9];
        System.arraycopy(answer, 0, out, 1, 8);
        return out;
    }

    private static byte[] rotate(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = data[(i + 1) % data.length];
        return out;
    }

    private byte[] des(int mode, byte[] iv, byte[] data) throws IOException {
        try {
            byte[] key24 = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
