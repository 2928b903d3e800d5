/*
 * Turns LZWDecode stream bytes back into the raw bytes they encode and, when the predictor is 10
 * or more, undoes the PNG row filters on the result. decode(byte[], OutputStream) runs the LZW
 * code table alone and writes each string as soon as it is known. decode(byte[], byte[]) buffers
 * that output, strips the filter byte of each row and copies what fits into the caller's array.
 * The width, predictor and bitsPerComponent given to the constructor are read only by that second
 * method.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoder of the LZWDecode filter (variable code length 9 to 12 bits, early change), with the
 * PNG predictors applied for predictor values from 10.
 */
public class LzwDecoder {

    private final int width;
    private final int predictor;
    private final int bitsPerComponent;

    public LzwDecoder(int width, int height, int predictor, int bitsPerComponent) {
        this.width = width;
        this.predictor = predictor;
        this.bitsPerComponent = bitsPerComponent;
    }

    /**
     * Decodes the data into the output stream.
     */
    public void decode(byte[] data, OutputStream out) throws IOException {
        // Slots 0 to 255 hold the single-byte strings, while 256 (clear) and 257 (end of data)
        // stay null. The first new string therefore goes to 258, and 4096 slots bound the 12-bit
        // codes.
        byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++)
            table[i] = new byte[] {(byte) i};
        int next = 258;
        int codeLen = 9;
        byte[] prev = null;
        long bitBuf = 0;
        int bits = 0;
        for (int pos = 0; ; ) {
            while (bits < codeLen && pos < data.length) {
                bitBuf = (bitBuf << 8) | (data[pos++] & 0xff);
                bits += 8;
            }
            // Data that ends partway through a code ends decoding without error, as if an end code
            // had come.
            if (bits < codeLen)
                return;
            // Codes are read most significant bit first: bytes 0x80 0x0B give bits=16 and a 9-bit
            // code of (0x800B >> 7) & 0x1FF = 256, a clear. Since bits never exceeds codeLen + 7,
            // any high bits shifted out of bitBuf were already used.
            int code = (int) (bitBuf >> (bits - codeLen)) & ((1 << codeLen) - 1);
            bits -= codeLen;
            if (code == 257)
                return;
            if (code == 256) {
                next = 258;
                codeLen = 9;
                prev = null;
                continue;
            }
            byte[] entry;
            if (code < next && table[code] != null)
                entry = table[code];
            else if (prev != null && code == next) {
                entry = new byte[prev.length + 1];
                System.arraycopy(prev, 0, entry, 0, prev.length);
                entry[prev.length] = prev[0];
            } else
                throw new IOException("Bad LZW code " + code);
            out.write(entry);
            // After a clear prev is null, so the first code adds no entry; once all 4096 slots are
            // filled the table stops growing until the next clear.
            if (prev != null && next < 4096) {
                byte[] added = new byte[prev.length + 1];
                System.arraycopy(prev, 0, added, 0, prev.length);
                added[prev.length] = entry[0];
                table[next++] = added;
            }
            prev = entry;
            // Early change: the width grows one entry before the code space fills, e.g. next=511
            // already switches to 10 bits.
            codeLen = next >= 2047 ? 12 : next >= 1023 ? 11 : next >= 511 ? 10 : 9;
        }
    }

    /**
     * Decodes the data into the array, as far as it reaches; broken data ends the output early.
     */
    public void decode(byte[] data, byte[] out) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            decode(data, buffer);
        } catch (IOException e) {
            Logger.warn("LZW data broken: " + e.getMessage());
        }
        byte[] result = buffer.toByteArray();
        // Bytes per row, rounded up: width 10 at 1 bit gives 2. Each encoded row carries one byte
        // more, the filter type.
        int row = (width * bitsPerComponent + 7) / 8;
        if (predictor >= 10 && row > 0) {
            // Only whole filtered rows are kept; a trailing partial row is dropped.
            byte[] plain = new byte[result.length / (row + 1) * row];
            for (int r = 0; r < plain.length / row; r++) {
                int type = result[r * (row + 1)];
                for (int i = 0; i < row; i++) {
                    int x = result[r * (row + 1) + 1 + i] & 0xff;
                    // a is the byte to the left, b the byte above and c the upper-left one, each 0
                    // outside the data. Types 1 to 4 are Sub, Up, Average and Paeth, and any other
                    // type adds nothing.
                    int a = i > 0 ? plain[r * row + i - 1] & 0xff : 0;
                    int b = r > 0 ? plain[(r - 1) * row + i] & 0xff : 0;
                    int c = i > 0 && r > 0 ? plain[(r - 1) * row + i - 1] & 0xff : 0;
                    int p = a + b - c;
                    // Paeth takes whichever of a, b, c lies nearest p, preferring a, then b, on
                    // ties.
                    int pr = Math.abs(p - a) <= Math.abs(p - b) && Math.abs(p - a) <= Math.abs(p - c) ? a
                            : Math.abs(p - b) <= Math.abs(p - c) ? b : c;
                    plain[r * row + i] = (byte) (x + (type == 1 ? a : type == 2 ? b : type == 3 ? (a + b) / 2 : type == 4 ? pr : 0));
                }
            }
            result = plain;
        }
        // Output longer than out is cut; if it is shorter, the rest of out keeps its old bytes.
        System.arraycopy(result, 0, out, 0, Math.min(result.length, out.length));
    }
}
