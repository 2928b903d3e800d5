package welroren.secsignerext;

/**
 * Something that provides a label.
 */
public interface Labeled2 {

    /**
     * Returns the label of the implementing object. Implementations define its content.
     */
    String getLabel();

}
