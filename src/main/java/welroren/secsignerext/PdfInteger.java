package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * This contains an integer value of a PDF Object.
 */
public final class PdfInteger extends PdfNumber {
    /**
     * Cache values between -257 and 256
     */
    private static final PdfInteger[] SMALL_VALUES_CACHE = new PdfInteger[514];

    static {
        for (int i = 0; i < SMALL_VALUES_CACHE.length; i++) {
            SMALL_VALUES_CACHE[i] = new PdfInteger(i - 257);
        }
    }

    /**
     * Create or look up a PdfInteger with a primitive int value.
     * @return a "pooled" PdfInteger in case of small values
     */
    public static PdfInteger valueOf(long value) {
        if (value < -257 || value > 256) {
            return new PdfInteger(value);
        } else {
            return SMALL_VALUES_CACHE[(int) value + 257];
        }
    }

    private final long value;

    private PdfInteger(long value) {
        this.value = value;
    }


    @Override
    public int intValue() {
        // Values outside the int range are truncated by the cast.
        return (int) this.value;
    }


    @Override
    public double doubleValue() {
        return this.value;
    }


    @Override
    public String toString() {
        return Long.toString(value);
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PdfInteger)) {
            return false;
        }
        PdfInteger other = (PdfInteger) o;
        return value == other.value;
    }

    /**
     * This will output the number as a string to the stream.
     *
     * @param output The stream to write to.
     * @throws IOException If there is an error with the stream.
     */
    @Override
    public void writeTo(@NotNull ByteArrayOutputStream output, EncryptionHandler enc) throws IOException {
        output.write(toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PdfInteger copy() {
        // Always a fresh instance, so setting its object ref does not affect cached values.
        PdfInteger result = new PdfInteger(value);
        result.setObjectRef(objectNumber, generationNumber);
        return result;
    }

    private static final int[] POWERS_OF_TEN =
            { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };

    /**
     * Digits are read right to left as ASCII '0' to '9'. Length is at most 10 because
     * POWERS_OF_TEN has ten entries. For example, "123" gives 3*1 + 2*10 + 1*100 = 123.
     */
    public static int parseDigits(byte[] digits, int offset, int length) {
        int result = 0;
        int powOf10 = 0;
        for (int i = offset - 1 + length; i > offset - 1; i--) {
            result += (digits[i] - '0') * POWERS_OF_TEN[powOf10];
            powOf10++;
        }
        return result;
    }
}
