/*
 * Static helpers that format byte arrays as uppercase two-digit hex and build two-byte arrays.
 */
package support.util;

public final class ByteUtils {


    public static byte[] pair(byte b1, byte b2) {

        return new byte[] { b1, b2 };
    }


    public static String toHex(byte[] bytes) {

        StringBuffer sb = new StringBuffer();

        // Null input fails on bytes.length; empty gives "". Negative bytes print unsigned, so -1
        // becomes FF.
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }

        return sb.toString();
    }



    public static String toHexWithPrefix(byte[] bytes) {

        return toHexWithSeparator(bytes, "0x", "");
    }


    public static String toHexWithSeparator(byte[] bytes, String prefix, String separator) {

        // toHexWithPrefix lands here with "0x", so null or empty gives "0x[none]".
        if (bytes == null || bytes.length == 0) {
            return prefix + "[none]";
        }

        StringBuffer sb = new StringBuffer();

        sb.append(prefix);

        // Separator goes between bytes only: {0x0A, 0x1B} with ":" gives prefix + "0A:1B".
        for (int i = 0; i < bytes.length - 1; i++) {
            sb.append(String.format("%02X%s", bytes[i], separator));
        }

        sb.append(String.format("%02X", bytes[bytes.length-1]));

        return sb.toString();
    }

}
