package welroren.secsignerext;

/**
 * Bytes decoded from one group of a filter's input, with a flag (for example end of data).
 */
public final class ByteResult {

    private final byte[] data;
    private final boolean flag;

    public ByteResult(byte[] data, boolean flag) {
        this.data = data;
        this.flag = flag;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isFlag() {
        return flag;
    }
}
