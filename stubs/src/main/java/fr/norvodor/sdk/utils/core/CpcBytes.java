package fr.norvodor.sdk.utils.core;

/**
 * Stand-in for the maker's utilities library: byte array helpers.
 */
public class CpcBytes {

    /**
     * @return a new array holding each byte of data with its bits in reverse order
     */
    public static byte[] mirrorBitsByteInArray(byte[] data) {
        byte[] res = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            res[i] = (byte) (Integer.reverse(data[i] & 0xFF) >>> 24);
        }
        return res;
    }

    /**
     * @return a new array holding the bytes of data in reverse order
     */
    public static byte[] mirrorArray(byte[] data) {
        byte[] res = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            res[i] = data[data.length - 1 - i];
        }
        return res;
    }

    /**
     * @return true when both arrays hold the same bytes
     */
    public static boolean arrayCmp(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /**
     * @return the first length bytes of data in hexadecimal, for the logs
     */
    public static String byteArrayToString(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && i < data.length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString().trim();
    }
}
