package welroren.secsignersigg;

import java.util.Arrays;

/**
 * A byte array usable as a map key: equal when the contents are equal.
 */
public final class ByteArrayKey {

	private final byte[] bytes;

	public ByteArrayKey(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ByteArrayKey && Arrays.equals(bytes, ((ByteArrayKey)o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
