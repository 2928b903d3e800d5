package welroren.secsignerext;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for streams.
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Copies the input to its end into the output.
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    /**
     * Copies exactly length bytes of the input into the output.
     * @throws EOFException if the input ends before
     */
    public static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buf = new byte[8192];
        for (long left = length; left > 0; ) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) {
                throw new EOFException("The stream ended " + left + " bytes early.");
            }
            out.write(buf, 0, n);
            left -= n;
        }
    }

    /**
     * Reads the input to its end, feeding every byte to the digests and, if not null, copying it
     * into the output.
     * @return the number of bytes read
     */
    public static long feedDigests(InputStream in, OutputStream out, Digest[] digests) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        for (int n; (n = in.read(buf)) > 0; total += n) {
            for (Digest digest : digests) {
                digest.update(buf, 0, n);
            }
            if (out != null) {
                out.write(buf, 0, n);
            }
        }
        return total;
    }

    /**
     * Reads one line (ISO-8859-1) up to "\n"; a "\r" before it is dropped.
     * @return the line, or null at the end of the stream
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        if (c == -1 && sb.length() == 0) {
            return null;
        }
        int n = sb.length();
        return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
    }
}
