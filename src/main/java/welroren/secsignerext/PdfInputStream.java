/*
 * Reads a PDF held wholly in a byte array through one position, which read, readFully, seek and
 * reset all move; peek looks ahead or behind without moving it.
 */
package welroren.secsignerext;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Random-access input stream over the bytes of a PDF file.
 */
public class PdfInputStream extends InputStream {

    private final byte[] data;
    private int pos;
    private int markPos;

    public PdfInputStream(byte[] data) {
        this(data, 0);
    }

    public PdfInputStream(byte[] data, int position) {
        this.data = data;
        this.pos = position;
    }

    @Override
    public int read() {
        return pos < data.length ? data[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // At the end of the data, a zero-length request returns 0 as InputStream requires, and any
        // other request returns -1.
        if (pos >= data.length)
            return len == 0 ? 0 : -1;
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Reads exactly b.length bytes.
     * @throws EOFException if the input ends before
     */
    public void readFully(byte[] b) throws EOFException {
        // The remaining length is checked before anything is read, so a short input throws without
        // consuming any bytes.
        if (data.length - pos < b.length)
            throw new EOFException("PDF data ends at " + data.length);
        read(b, 0, b.length);
    }

    /**
     * @return the byte at the current position plus offset without moving, or -1 past the end
     */
    public int peek(int offset) {
        int p = pos + offset;
        return p >= 0 && p < data.length ? data[p] & 0xff : -1;
    }

    public void seek(long position) {
        // Positions are clamped to [0, length], so seeking past the end leaves the stream at end
        // of input.
        pos = (int) Math.max(0, Math.min(position, data.length));
    }

    public long getFilePointer() {
        return pos;
    }

    public int getPosition() {
        return pos;
    }

    public long getLength() {
        return data.length;
    }

    @Override
    public int available() {
        return data.length - pos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        // The read limit is ignored because all data stay in memory; markPos starts at 0, so reset
        // without an earlier mark returns to the start.
        markPos = pos;
    }

    @Override
    public synchronized void reset() {
        pos = markPos;
    }
}
