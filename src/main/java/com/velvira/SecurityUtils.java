/*
 * Static helpers for the location permission, the NFC and update dialogs, byte, hex, Base64 and
 * UUID conversions, a byte checksum, version comparison, and a reversible byte mask. The mask adds
 * to each byte a sum of three nextRandom values drawn from a fresh RandomState seeded with 889,
 * and the result then passes through HammingCodec. Decoding undoes HammingCodec first and then
 * subtracts the same sums. Both directions must start from the same seed and draw exactly three
 * values per byte in the same order, so that byte i gets the same mask on both sides.
 */
package com.velvira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Various generic utils used
 */
public class SecurityUtils {

    public static void requestLocationPermission(Activity activity) {
        // A request is made only when neither fine nor coarse location is granted. Nothing happens
        // when the system says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        44);
            }
        }
    }

    public static void showNfcDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("NFC is off or unavailable")
                .setMessage("Do you want to open NFC settings to enable it?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the user to the wireless settings screen and leaves the dialog's
                        // activity running underneath.
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        activity.startActivity(intent);
                    }

                })
                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process, not just this activity.
                        System.exit(0);
                    }

                })
                .show();
    }

    public static void showUpdateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Mandatory update available")
                .setMessage("We've made some changes and we have to ask you to update the app. Would you like to update now?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = activity.getPackageName();
                        try {
                            // Tries the store app through the market scheme first.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            // Falls back to the web page when no installed app handles the market
                            // URI.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }

                })
                .setNegativeButton("Quit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }

                })
                .show();
    }

    /**
     * State of the pseudo-random generator used to mask bytes.
     */
    private static class RandomState {

        /**
         * Holds a seed that is mutable and public, so that nextRandom can advance it in place and
         * the callers share one sequence per run.
         */
        public RandomState(int seed) {
            this.seed = seed;
        }

        public int seed;

    }

    /**
     * The bytes are summed as signed values and then truncated to the low 8 bits, which gives the
     * same result as an unsigned sum modulo 256. For example, {0x7F, 0x02} sums to 129 and returns
     * (byte) 0x81, which is -127.
     */
    public static byte checksum(byte[] buffer) {
        int sum = 0;
        for (int i = 0; i < buffer.length; i++)
        {
            sum += buffer[i];
        }
        return (byte) (sum & 0xFF);
    }

    /**
     * Concatenate two byte arrays
     * @param a 1st array
     * @param b 2nd array
     * @return Concatenated array
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        // copyOf pads with zeros up to the combined length. The bytes of b then overwrite that
        // tail.
        byte[] c = Arrays.copyOf(a, aLen + bLen);
        System.arraycopy(b, 0, c, a.length, bLen);
        return c;
    }

    /**
     * Convert bytes to UUID
     * @param bytes 16 bytes
     * @return UUID
     */
    public static UUID bytesToUuid(byte[] bytes)
    {
        // The read is big-endian and needs at least 16 bytes, otherwise getLong throws
        // BufferUnderflowException. Any bytes after the sixteenth are ignored.
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        return new UUID(high, low);
    }

    /**
     * Convert byte buffer to hex
     * @return lowercase hex string
     */
    public static String bytesToHex(byte[] bytes) {
        String result = new String();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(255 & bytes[i]);
            // Pads a single digit so that every byte gives exactly two characters. For example,
            // 0x0A becomes "0a".
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            result = result + hex;
        }

        return result;
    }

    /**
     * Convert UUID to bytes
     * @param uuid UUID
     * @return bytes
     */
    public static byte[] uuidToBytes(UUID uuid) {
        // Writes the most significant half first, in big-endian order, which makes this the
        // inverse of bytesToUuid.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }


    public static String hexToBase64(String hex) {
        // Android's DEFAULT flag wraps lines, so the result ends with a newline.
        return Base64.encodeToString(hexToBytes(hex),Base64.DEFAULT);
    }

    /**
     * Convert hex to byte[]
     * @param s Hex String representation
     * @return bytes
     */
    public static byte[] hexToBytes(String s) {
        char[] data = s.toCharArray();
        // An odd trailing character is ignored. For example, "abc" yields the single byte 0xab.
        int len = data.length / 2;

        byte[] r = new byte[len];

        for (int i = 0, j = 0; i < len; i++) {
            int high = Character.digit(data[j++], 16);
            int low = Character.digit(data[j++], 16);
            // Character.digit returns -1 for a character that is not hex, and that case is
            // rejected.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException();
            }
            // For example, "3f" gives 3 << 4 | 15, which is 0x3f.
            r[i] = (byte) (high << 4 | low);
        }

        return r;
    }

    /**
     * Decodes the given bytes and removes the pseudo-random mask.
     * @param m encoded bytes
     */
    public static byte[] deobfuscateBytes(byte[] m) {
        // Undoes HammingCodec first, because the encoding applied it after masking.
        byte[] T = HammingCodec.decode(m);
        byte[] S = new byte[T.length];
        final RandomState state = new RandomState(889);

        for(int i = 0; i < T.length; ++i) {
            // Java evaluates left to right, so the three draws happen in the same order as when
            // encoding. Int overflow in the mask sum does not matter, because only the low 8 bits
            // survive the & 0xFF, and subtraction modulo 256 reverses the earlier addition.
            S[i] = (byte) (((long) T[i] - (nextRandom(state) * 5 + nextRandom(state) * 9 + nextRandom(state) * 19)) & 0xFF);
        }

        return S;
    }

    /**
     * Decodes a Base64 string, removes the pseudo-random mask and reads the result as a UUID.
     * @param m Base64 encoded bytes
     * @return a UUID String
     */
    public static String decryptToUuid(String m) {
        // Works like the byte-unmasking method above, with a Base64 decode added in front.
        byte[] R = Base64.decode(m, Base64.DEFAULT);
        byte[] T = HammingCodec.decode(R);
        byte[] S = new byte[T.length];
        final RandomState state = new RandomState(889);

        for(int i = 0; i < T.length; ++i) {
            S[i] = (byte) (((long) T[i] - (nextRandom(state) * 5 + nextRandom(state) * 9 + nextRandom(state) * 19)) & 0xFF);
        }

        // The decoded data must hold at least 16 bytes to form a UUID.
        return bytesToUuid(S).toString();
    }

    /**
     * Masks and encodes the bytes, returned as Base64.
     * @param T plain bytes
     */
    public static String encodeBytes(byte[] T) {
        // Masks and Hamming-encodes the bytes first, then Base64-encodes the result with a
        // trailing newline.
        byte[] S = obfuscateBytes(T);
        return Base64.encodeToString(S, Base64.DEFAULT);
    }

    public static byte[] obfuscateBytes(byte[] T) {
        byte[] S = new byte[T.length];
        final RandomState state = new RandomState(889);

        for(int i = 0; i < T.length; ++i) {
            // Masking with 0xFF reads the byte as unsigned, 0 to 255, before the mask is added.
            // The sum is then kept modulo 256.
            S[i] = (byte) ((((0xFF & (long) T[i])) + nextRandom(state) * 5 + nextRandom(state) * 9 + nextRandom(state) * 19) & 0xFF);
        }

        return HammingCodec.encode(S);
    }

    /**
     * Masks and encodes the bytes of a UUID, returned as Base64.
     * @param uuid UUID string
     */
    public static String uuidToEncodedString(String uuid) {
        // UUID.fromString throws IllegalArgumentException when the string is not in UUID form.
        byte[] T = uuidToBytes(UUID.fromString(uuid));
        byte[] S = new byte[T.length];
        final RandomState state = new RandomState(889);

        for(int i = 0; i < T.length; ++i) {
            S[i] = (byte) ((((0xFF & (long) T[i])) + nextRandom(state) * 5 + nextRandom(state) * 9 + nextRandom(state) * 19) & 0xFF);
        }

        // Applies Hamming encoding after masking, in the same order as the general byte-masking
        // method.
        S = HammingCodec.encode(S);

        return Base64.encodeToString(S, Base64.DEFAULT);
    }

    /**
     * Advances the shared seed three times with a linear congruential step. Int arithmetic wraps
     * modulo 2^32, so the seed can turn negative, and then the division and remainder give
     * negative parts. Each step takes the bits above the low 16, limited to 11, 10 and 10 bits,
     * and packs them at offsets 20, 10 and 0 by XOR. Callers use only the low 8 bits of their
     * weighted sum.
     */
    public static int nextRandom(RandomState s) {
        int a = 1103515245;
        int c = 12345;
        int m = 1 << 16;

        s.seed = (s.seed * a + c);
        int r1 = (s.seed / m) % (1 << 11);

        s.seed = (s.seed * a + c);
        int r2 = (s.seed / m) % (1 << 10);

        s.seed = (s.seed * a + c);
        int r3 = (s.seed / m) % (1 << 10);

        return ((r1 << 20) ^ (r2 << 10) ^ r3);
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated numeric levels.
     */
    public static Integer compareVersions(String version1, String version2) {
        String[] levels1 = version1.split("\\.");
        String[] levels2 = version2.split("\\.");

        // skip the leading levels that are equal
        int i = 0;
        // Equal levels are compared as strings, so "01" and "1" count as different and are then
        // compared numerically.
        while (i < levels1.length && i < levels2.length && levels1[i].equals(levels2[i])) {
            i++;
        }
        if (i < levels1.length && i < levels2.length) {
            // Compares numbers, not text. For example, "1.2.10" against "1.2.9" skips the first
            // two levels and compares 10 with 9, returning 1. A level that is not numeric throws
            // NumberFormatException.
            return Integer.signum(Integer.valueOf(levels1[i]).compareTo(Integer.valueOf(levels2[i])));
        }
        // Reached when one version is a prefix of the other, so the longer one is greater. For
        // example, "1.2" against "1.2.0" returns -1.
        return Integer.signum(levels1.length - levels2.length);
    }

}
