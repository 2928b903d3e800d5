package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A byte array output stream that also lends its internal buffer.
 */
public class BufferOutputStream extends ByteArrayOutputStream {

	public BufferOutputStream(int initialSize) {
		super(Math.max(initialSize, 1));
	}

	/**
	 * @param copy false: the internal buffer itself when it holds exactly the written bytes
	 */
	public byte[] toByteArray(boolean copy) {
		return !copy && count == buf.length ? buf : Arrays.copyOf(buf, count);
	}

	/** @return the internal buffer; only its first {@link #getLength()} bytes are written ones */
	public byte[] getBuffer() {
		return buf;
	}

	public int getLength() {
		return count;
	}
}
