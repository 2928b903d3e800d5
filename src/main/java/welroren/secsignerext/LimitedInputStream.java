package welroren.secsignerext;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads at most a given number of bytes from the given
 * stream. Closing this stream has no effect on the given stream.
 */
public class LimitedInputStream extends FilterInputStream {

    /**
     * Bytes still allowed. Once this reaches zero or below, reads report end of stream even if the
     * wrapped stream has more data.
     */
    private int remaining;
    private int markedRemaining;

    /**
     * Create a LimitedInputStream that reads at most remaining bytes from
     * the given InputStream.
     */
    public LimitedInputStream(InputStream in, int remaining) {
        super(in);
        this.remaining = remaining;
    }

    @Override
    public final int read() throws IOException {
        if (remaining > 0) {
            int r = in.read();
            if (r != -1) {
                remaining--;
            }
            return r;
        }
        return -1;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        if (remaining > 0) {
            len = Math.min(len, remaining);
            int r = in.read(b, off, len);
            // End of stream (-1) or zero bytes read leaves the limit unchanged.
            if (r > 0) {
                remaining -= r;
            }
            return r;
        }
        return -1;
    }

    @Override
    public final long skip(long n) throws IOException {
        long maxSkip = n > remaining ? remaining : n;
        long r = in.skip(maxSkip);
        if (r > 0) {
            remaining -= r;
        }
        return r;
    }

    @Override
    public final int available() throws IOException {
        return Math.min(super.available(), remaining);
    }

    @Override
    public final void close() {
    }

    @Override
    public final synchronized void mark(int readlimit) {
        // The limit is saved with the mark, so bytes read again after reset count against the
        // limit again.
        super.mark(readlimit);
        markedRemaining = remaining;
    }

    @Override
    public final synchronized void reset() throws IOException {
        super.reset();
        remaining = markedRemaining;
    }
}
