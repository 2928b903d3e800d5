package welroren.secsignerext;

/**
 * The annotation flags of the /F entry, by their 1-based bit position.
 */
public enum AnnotationFlags implements BitFlag {
    INVISIBLE(1), HIDDEN(2), PRINT(3), NO_ZOOM(4), NO_ROTATE(5), NO_VIEW(6), READ_ONLY(7), LOCKED(8),
    TOGGLE_NO_VIEW(9), LOCKED_CONTENTS(10);

    private final int position;

    AnnotationFlags(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }
}
