package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Collects bytes in runs and single bytes, then decodes them all at once, so multi-byte characters
 * split across runs stay intact.
 */
public class ByteAccumulator extends ByteArrayOutputStream {

    public ByteAccumulator(int initialSize) {
        super(Math.max(initialSize, 0));
    }

    public void append(byte[] bytes, int offset, int length) {
        write(bytes, offset, length);
    }

    public void appendByte(byte b) {
        write(b);
    }

    public String decode(Charset charset) {
        return toString(charset);
    }
}
