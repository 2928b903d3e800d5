/*
 * Decodes CCITT fax bit streams into a packed bitmap of one bit per pixel. The static tables turn
 * space-separated code strings into maps keyed by code length and value, which run() searches one
 * bit at a time; mode() does the same for the 2D mode codes. decode() works row by row, keeping
 * the previous row's colour changes as the reference for 2D coding, and sets the bits of black
 * spans in the output. The data and bit position are instance state reset by each decode() call,
 * so one instance must not decode two inputs at once.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

/**
 * Decoder of CCITT fax data (CCITTFaxDecode): type 2 = Group 3 mixed 1D/2D (K &gt; 0), 3 = Group 3
 * 1D (K = 0), 4 = Group 4 (K &lt; 0). Writes rows of packed bits, MSB first, 1 for black.
 */
public class CcittFaxDecoder {

    private static final String WHITE = "00110101 000111 0111 1000 1011 1100 1110 1111 10011 10100 00111 01000 001000 000011 110100 110101 "
            + "101010 101011 0100111 0001100 0001000 0010111 0000011 0000100 0101000 0101011 0010011 0100100 0011000 00000010 00000011 "
            + "00011010 00011011 00010010 00010011 00010100 00010101 00010110 00010111 00101000 00101001 00101010 00101011 00101100 "
            + "00101101 00000100 00000101 00001010 00001011 01010010 01010011 01010100 01010101 00100100 00100101 01011000 01011001 "
            + "01011010 01011011 01001010 01001011 00110010 00110011 00110100";
    private static final String WHITE_MAKEUP = "11011 10010 010111 0110111 00110110 00110111 01100100 01100101 01101000 01100111 "
            + "011001100 011001101 011010010 011010011 011010100 011010101 011010110 011010111 011011000 011011001 011011010 "
            + "011011011 010011000 010011001 010011010 011000 010011011";
    private static final String BLACK = "0000110111 010 11 10 011 0011 0010 00011 000101 000100 0000100 0000101 0000111 00000100 "
            + "00000111 000011000 0000010111 0000011000 0000001000 00001100111 00001101000 00001101100 00000110111 00000101000 "
            + "00000010111 00000011000 000011001010 000011001011 000011001100 000011001101 000001101000 000001101001 000001101010 "
            + "000001101011 000011010010 000011010011 000011010100 000011010101 000011010110 000011010111 000001101100 000001101101 "
            + "000011011010 000011011011 000001010100 000001010101 000001010110 000001010111 000001100100 000001100101 000001010010 "
            + "000001010011 000000100100 000000110111 000000111000 000000100111 000000101000 000001011000 000001011001 000000101011 "
            + "000000101100 000001011010 000001100110 000001100111";
    private static final String BLACK_MAKEUP = "0000001111 000011001000 000011001001 000001011011 000000110011 000000110100 "
            + "000000110101 0000001101100 0000001101101 0000001001010 0000001001011 0000001001100 0000001001101 0000001110010 "
            + "0000001110011 0000001110100 0000001110101 0000001110110 0000001110111 0000001010010 0000001010011 0000001010100 "
            + "0000001010101 0000001011010 0000001011011 0000001100100 0000001100101";
    private static final String EXTENDED = "00000001000 00000001100 00000001101 000000010010 000000010011 000000010100 000000010101 "
            + "000000010110 000000010111 000000011100 000000011101 000000011110 000000011111";
    /** 2D mode codes: pass, horizontal, vertical -3 to +3 */
    private static final String[] MODES = {"0001", "001", "0000010", "000010", "010", "1", "011", "000011", "0000011"};

    /**
     * The key holds both the length and the value of a code, so codes such as "10" and "010" stay
     * distinct.
     */
    private static final Map<Integer, Integer> WHITE_CODES = new HashMap<>();
    private static final Map<Integer, Integer> BLACK_CODES = new HashMap<>();

    static {
        // The code at index i maps to first + i * step; for example, index 2 of WHITE_MAKEUP maps
        // to 64 + 2 * 64 = 192. The EXTENDED codes, from 1792 up, go into both colours' maps.
        add(WHITE_CODES, WHITE, 0, 1);
        add(WHITE_CODES, WHITE_MAKEUP, 64, 64);
        add(WHITE_CODES, EXTENDED, 1792, 64);
        add(BLACK_CODES, BLACK, 0, 1);
        add(BLACK_CODES, BLACK_MAKEUP, 64, 64);
        add(BLACK_CODES, EXTENDED, 1792, 64);
    }

    private static void add(Map<Integer, Integer> map, String codes, int first, int step) {
        String[] c = codes.split(" ");
        for (int i = 0; i < c.length; i++)
            map.put(key(c[i]), first + i * step);
    }

    /**
     * The length sits above bit 16 and the value below it, so "011" gives (3 << 16) | 3.
     */
    private static int key(String bits) {
        return (bits.length() << 16) | Integer.parseInt(bits, 2);
    }

    private final int columns;
    private final int rows;
    private final int type;
    private final int fillOrder;
    private byte[] data;
    private int bitPos;

    public CcittFaxDecoder(int columns, int rows, int fillOrder, int type) {
        this.columns = columns;
        this.rows = rows;
        this.type = type;
        this.fillOrder = fillOrder;
    }

    /**
     * With fill order 2 each byte is read from its lowest bit up; any other value reads from its
     * highest bit down.
     */
    private int bit() {
        int byteIndex = bitPos >> 3;
        if (byteIndex >= data.length)
            throw new IllegalStateException("CCITT data ends early");
        int shift = fillOrder == 2 ? bitPos & 7 : 7 - (bitPos & 7);
        bitPos++;
        return (data[byteIndex] >> shift) & 1;
    }

    /** Reads one run length (makeup codes included) of the given colour */
    private int run(boolean black) {
        // A code of 64 or more is a makeup code, so codes are added until one below 64 ends the
        // run; makeup 128 followed by 5 gives 133. A code must match within 13 bits or decoding
        // fails.
        int total = 0;
        while (true) {
            int code = 0;
            Integer len = null;
            for (int n = 1; n <= 13 && len == null; n++) {
                code = (code << 1) | bit();
                len = (black ? BLACK_CODES : WHITE_CODES).get((n << 16) | code);
            }
            if (len == null)
                throw new IllegalStateException("Bad CCITT run code at bit " + bitPos);
            total += len;
            if (len < 64)
                return total;
        }
    }

    /**
     * Returns the index into MODES: 0 is pass, 1 is horizontal, and 2 to 8 are vertical with
     * offset m - 5, so 2 means -3 and 8 means +3.
     */
    private int mode() {
        int code = 0;
        for (int n = 1; n <= 7; n++) {
            code = (code << 1) | bit();
            for (int m = 0; m < MODES.length; m++)
                if (MODES[m].length() == n && key(MODES[m]) == ((n << 16) | code))
                    return m;
        }
        throw new IllegalStateException("Bad CCITT mode code at bit " + bitPos);
    }

    /** Skips fill bits and an EOL code, if one follows */
    private void skipEol() {
        // The loop also consumes the 1 bit that ends the zeros; with fewer than 11 zeros there is
        // no EOL, and the position goes back to the start.
        int start = bitPos;
        int zeros = 0;
        while ((bitPos >> 3) < data.length && bit() == 0)
            zeros++;
        if (zeros < 11)
            bitPos = start;
    }

    /**
     * Decodes the data into out; rows stop at the end of out or of the data.
     */
    public void decode(byte[] in, byte[] out) {
        data = in;
        bitPos = 0;
        // Rows are padded to whole bytes: 10 columns need 2 bytes.
        int rowBytes = (columns + 7) / 8;
        // refCount 0 makes the first 2D row see no changes, so b1 and b2 both fall back to
        // columns.
        int[] ref = {columns, columns};
        int refCount = 0;
        for (int row = 0; row < rows && (row + 1) * rowBytes <= out.length && (bitPos >> 3) < data.length; row++) {
            boolean twoD = type == 4;
            if (type != 4) {
                skipEol();
                // For type 2, one bit after the EOL chooses the coding: 0 selects 2D and 1 selects
                // 1D.
                if (type == 2)
                    twoD = bit() == 0;
            }
            // cur lists the positions where the colour changes; even indices start a black span
            // and odd indices end it.
            int[] cur = new int[columns + 2];
            int count = 0;
            int a0 = -1;
            boolean black = false;
            while (a0 < columns) {
                int m = twoD ? mode() : 1;
                if (m == 1) {
                    int start = Math.max(a0, 0);
                    int r1 = run(black);
                    // In 1D coding, a first run that reaches the row end is not followed by a
                    // second run.
                    int r2 = !twoD && start + r1 >= columns ? 0 : run(!black);
                    cur[count++] = Math.min(start + r1, columns);
                    cur[count++] = Math.min(start + r1 + r2, columns);
                    a0 = start + r1 + r2;
                    continue;
                }
                int i = 0;
                // b1 is the first reference change right of a0 whose index parity matches the
                // current colour, so an even index is chosen while the colour is white.
                while (i < refCount && (ref[i] <= a0 || (i & 1) != (black ? 1 : 0)))
                    i++;
                int b1 = i < refCount ? ref[i] : columns;
                int b2 = i + 1 < refCount ? ref[i + 1] : columns;
                if (m == 0) {
                    a0 = b2;
                } else {
                    // A vertical mode places a1 at b1 + (m - 5), kept within the row; m = 6 with
                    // b1 = 100 gives 101. Pass mode only moves a0 to b2, keeping the colour.
                    int a1 = Math.min(Math.max(b1 + m - 5, 0), columns);
                    cur[count++] = a1;
                    a0 = a1;
                    black = !black;
                }
            }
            // Pixels from cur[0] to cur[1], from cur[2] to cur[3] and so on are set. With cur {3,
            // 5}, bits 3 and 4 are set. Bits are OR-ed in, so out should start zeroed.
            boolean on = false;
            for (int i = 0, x = 0; i <= count; i++) {
                int end = i < count ? Math.min(cur[i], columns) : columns;
                for (; x < end; x++)
                    if (on)
                        out[row * rowBytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                on = !on;
            }
            // The finished row becomes the reference for the next row's 2D codes.
            ref = cur;
            refCount = count;
        }
    }
}
