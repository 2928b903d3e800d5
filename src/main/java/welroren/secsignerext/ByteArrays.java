package welroren.secsignerext;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for byte arrays.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    /** A copy of the address bytes with all bits after the first prefixLength bits cleared. */
    public static byte[] maskToPrefix(byte[] address, int prefixLength) {
        byte[] masked = address.clone();
        for (int i = 0; i < masked.length; i++) {
            int bits = Math.max(0, Math.min(8, prefixLength - 8 * i));
            masked[i] &= (byte) (0xFF00 >> bits);
        }
        return masked;
    }

    /**
     * @return the arrays joined in order; null arrays are skipped
     */
    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] a : arrays)
            if (a != null)
                out.writeBytes(a);
        return out.toByteArray();
    }

    /** @return true if data begins with all bytes of prefix */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && java.util.Arrays.equals(data, 0, prefix.length, prefix, 0, prefix.length);
    }

    /** @return true if the array is null or empty */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** @return the length of the array, 0 for null */
    public static int length(Object[] array) {
        return array == null ? 0 : array.length;
    }

    /** @return a modifiable list of the elements */
    public static <T> java.util.List<T> asList(T[] array) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(array));
    }

    /** @return true if both arrays hold the same bytes (or both are null) */
    public static boolean areEqual(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /** @return the first maxLength bytes, or the array itself if it is shorter */
    public static byte[] truncate(byte[] data, int maxLength) {
        return data == null || data.length <= maxLength ? data : java.util.Arrays.copyOf(data, maxLength);
    }

    /**
     * @return true if the array has elements
     */
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    /**
     * @return true if a[aFrom..aTo) and b[bFrom..bTo) hold the same bytes
     */
    public static boolean regionEquals(byte[] a, int aFrom, int aTo, byte[] b, int bFrom, int bTo) {
        return java.util.Arrays.equals(a, aFrom, aTo, b, bFrom, bTo);
    }

    /**
     * @return the lexicographic order of a and b, bytes compared as signed or as unsigned values
     */
    public static int compare(byte[] a, byte[] b, boolean signed) {
        return signed ? java.util.Arrays.compare(a, b) : java.util.Arrays.compareUnsigned(a, b);
    }

    /** @return a new array with a[i] ^ b[i]; b must be at least as long as a */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    /** @return the value as 4 bytes, big-endian */
    public static byte[] fromInt(int value) {
        return java.nio.ByteBuffer.allocate(4).putInt(value).array();
    }

    /** @return the last length bytes of a, left-padded with zero bytes if a is shorter */
    public static byte[] toFixedLength(byte[] a, int length) {
        byte[] out = new byte[length];
        int n = Math.min(a.length, length);
        System.arraycopy(a, a.length - n, out, length - n, n);
        return out;
    }

    /** @return the first index of needle in haystack, or -1. */
    public static int indexOf(byte[] needle, byte[] haystack) {
        return indexOfFrom(needle, haystack, 0);
    }

    /** @return the first index, from the given one on, of needle in haystack, or -1. */
    public static int indexOfFrom(byte[] needle, byte[] haystack, int from) {
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            if (regionEquals(haystack, i, i + needle.length, needle, 0, needle.length)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the 8 bytes of the value, most significant first */
    public static byte[] fromLong(long value) {
        return java.nio.ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }
}
