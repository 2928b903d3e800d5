package welroren.secsignerext;

/**
 * The PNG row filters, by their PDF predictor codes 10 to 14. Undoing a filter works in place on
 * the current row, with the decoded previous row.
 */
public enum PngFilterType {

    NONE(10), SUB(11), UP(12), AVERAGE(13), PAETH(14);

    private final byte code;

    PngFilterType(int code) {
        this.code = (byte) code;
    }

    /**
     * @return the filter of the code; unknown codes give NONE
     */
    public static PngFilterType fromCode(byte code) {
        for (PngFilterType t : values())
            if (t.code == code)
                return t;
        return NONE;
    }

    /**
     * Undoes the filter on the current row.
     * @param bytesPerPixel distance of the left neighbour
     */
    public void apply(byte[] previous, byte[] current, int bytesPerPixel) {
        for (int i = 0; i < current.length; i++) {
            int a = i >= bytesPerPixel ? current[i - bytesPerPixel] & 0xff : 0;
            int b = i < previous.length ? previous[i] & 0xff : 0;
            int c = i >= bytesPerPixel && i - bytesPerPixel < previous.length ? previous[i - bytesPerPixel] & 0xff : 0;
            int add;
            switch (this) {
                case SUB: add = a; break;
                case UP: add = b; break;
                case AVERAGE: add = (a + b) / 2; break;
                case PAETH:
                    int p = a + b - c;
                    int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                    add = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                    break;
                default: add = 0;
            }
            current[i] = (byte) (current[i] + add);
        }
    }
}
