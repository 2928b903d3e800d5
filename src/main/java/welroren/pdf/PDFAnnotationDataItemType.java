package welroren.pdf;

/**
 * Kinds of annotation data items, by their stored number.
 */
public enum PDFAnnotationDataItemType {
    SIGNATURE(0), QR_CODE(1);

    private final int value;

    PDFAnnotationDataItemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return true if the stored number is this kind's
     */
    public boolean equalsValue(Integer type) {
        return type != null && type == value;
    }
}
