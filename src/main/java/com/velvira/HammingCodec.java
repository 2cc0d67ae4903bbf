/*
 * Encodes each 8-bit group as a 12-bit Hamming block and decodes it back, fixing a single flipped
 * bit per block. Bits are taken in BitSet order, so bit 0 is the low bit of byte 0. Every block
 * has its parity bits at 1-based positions 1, 2, 4 and 8, and its data bits at the other eight
 * positions. encode randomly flips one bit in each block, and decodeBlock uses the syndrome to
 * undo that flip.
 */
package com.velvira;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.Random;

public class HammingCodec {
    /**
     * Seeded from the current time, so the flipped positions differ between runs.
     */
    static private Random random = new Random(new Date().getTime());

    public static byte[] decode(byte[] bytes) {
        BitSet cipherBits = BitSet.valueOf(bytes);
        BitSet dataBits = new BitSet((int) (bytes.length * 8 / 1.5));

        int k = 0;
        // Only whole 12-bit blocks are decoded; 3 input bytes (24 bits) give 2 blocks.
        for (int i = 0; i < bytes.length * 8 - 11; i += 12) {
            BitSet original = decodeBlock(cipherBits.get(i, i + 12));

            for (int j = 0; j < 8; ++j)
                dataBits.set(k++, original.get(j));
        }

        // toByteArray drops trailing zero bytes, so copyOf pads the result back to length/1.5: 3
        // bytes in gives 2 bytes out.
        return Arrays.copyOf(dataBits.toByteArray(), (int) (bytes.length / 1.5));
    }

    private static int extractBits(BitSet originalBlock, BitSet cipherBlock, int size, Syndrome syndrome) {
        int index = 0;
        int parity_check = 0;

        // The syndrome is the XOR of the 1-based positions of all set bits; a valid block gives 0.
        for (int i = 0; i < size; ++i) {
            if (cipherBlock.get(i))
                parity_check ^= i + 1;

            // Keeps a bit only if its 1-based position is not a power of two, so the eight data
            // bits fill align in order.
            if (((i + 1) & i) != 0)
                originalBlock.set(index++, cipherBlock.get(i));
        }

        syndrome.value = parity_check;
        return index;
    }

    public static BitSet decodeBlock(BitSet cipher) {
        final int cipherSize = 12;
        final int originalSize = 8;
        BitSet align = new BitSet(originalSize);
        Syndrome syndrome = new Syndrome();

        extractBits(align, cipher, cipherSize, syndrome);

        // A syndrome of 0 means no error, and a power of two means a parity bit flipped while the
        // data stayed intact; only other positions up to 12 are data bits to correct.
        if (syndrome.value != 0 && syndrome.value <= cipherSize
                && ((syndrome.value - 1) & syndrome.value) != 0) {
            int align_parity = 0;

            while ((1 << align_parity) < syndrome.value)
                align_parity++;

            // align_parity counts the parity positions below the syndrome; for syndrome 6,
            // positions 1, 2 and 4 lie below it, so data index 6-3-1 = 2 is flipped.
            align.flip(syndrome.value - align_parity - 1);
        }

        return align;
    }

    public static byte[] encode(byte[] bytes) {
        BitSet dataBits = BitSet.valueOf(bytes);
        BitSet cipherBits = new BitSet((int) (bytes.length * 8 * 1.5));

        int k = 0;
        // Example: 2 bytes give 2 blocks, or 24 bits, which copyOf trims or pads to 3 bytes.
        for (int i = 0; i < bytes.length * 8 - 7; i += 8) {
            BitSet cipher = encodeBlock(dataBits.get(i, i + 8));
            // inject a single bit error that decoding corrects
            cipher.flip(random.nextInt(8));
            for (int j = 0; j < 12; ++j)
                cipherBits.set(k++, cipher.get(j));
        }

        return Arrays.copyOf(cipherBits.toByteArray(), (int) (bytes.length * 1.5));
    }

    public static BitSet encodeBlock(BitSet word) {
        final int cipherSize = 12;
        final int originalSize = 8;
        BitSet cipher = new BitSet(cipherSize);
        int index = 0;
        int ndx = 0;
        int parity_check = 0;

        while (index < originalSize) {
            // Data fills 0-based slots 2, 4, 5, 6, 8, 9, 10 and 11, leaving ndx at 12, and
            // parity_check XORs the position of each set data bit.
            if (((ndx + 1) & ndx) != 0) {
                if (word.get(index))
                    parity_check ^= ndx + 1;
                cipher.set(ndx, word.get(index++));
            }
            ndx++;
        }

        // set hamming parity bits
        int parity = 1;
        while (parity < ndx) {
            // Each parity bit takes its bit of parity_check, so the block's total XOR is 0. With
            // only data bit 0 set (position 3), parity bits 1 and 2 get set.
            cipher.set(parity - 1, (parity_check & parity) != 0);
            parity <<= 1;
        }

        return cipher;
    }

    private static class Syndrome {
        public int value;
    }
}
