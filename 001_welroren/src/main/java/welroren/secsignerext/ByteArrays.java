package welroren.secsignerext;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for byte arrays.
 */
public final class ByteArrays {

    private ByteArrays() {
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
}
