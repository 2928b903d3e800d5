package welroren.secsignerext;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A byte array compared and hashed by its content, usable as a map key.
 */
public class BinaryValue implements Serializable {

    private static final long serialVersionUID = 100004L;

    private byte[] value;

    protected BinaryValue() {
        this.value = new byte[0];
    }

    public BinaryValue(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getBytes() {
        return value.clone();
    }

    /** Compares the bytes as unsigned values, a shorter prefix first. */
    protected int compareBytes(BinaryValue other) {
        return Arrays.compareUnsigned(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BinaryValue && Arrays.equals(value, ((BinaryValue) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
