package welroren.secsignerext;

/**
 * A byte array with a total ordering applied.
 */

public class SortableBytes extends BinaryValue implements Comparable<SortableBytes> {

    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 100005L;

    protected SortableBytes() {}

    public SortableBytes(byte[] value) {
        super(value);
    }

    @Override
    public int compareTo(SortableBytes o) {
        return super.compareBytes(o);
    }

}
