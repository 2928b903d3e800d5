package welroren.secsignerext;

/**
 * Byte order marks that start Unicode text.
 */
public final class ByteOrderMarks {

    public static final byte[] UTF16_BE_BOM = {(byte) 0xFE, (byte) 0xFF};
    public static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    private ByteOrderMarks() {
    }
}
