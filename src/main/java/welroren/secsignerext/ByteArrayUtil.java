package welroren.secsignerext;

/**
 * Helpers for arrays of numbers.
 */
public final class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    /**
     * @return the largest of the values
     */
    public static int max(int... values) {
        int max = Integer.MIN_VALUE;
        for (int v : values)
            max = Math.max(max, v);
        return max;
    }
}
