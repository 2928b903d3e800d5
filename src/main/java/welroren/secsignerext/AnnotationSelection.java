package welroren.secsignerext;

import java.io.Serial;

import welroren.bo.SigAnnotation;

/**
 * Helper class encapsulating:
 * - which annotation is selected by the user;
 * - the position, of the selected plugin in the dropdown.
 */
public class AnnotationSelection extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20230418001L;

    /**
     * Currently selected annotation (type). Null means, that no annotation is selected by the user.
     */
    private SigAnnotation annotation;

    /**
     * Flag indicating, whether this the selected plugin or not
     */
    private Boolean selected;

    /**
     * The position of the current plugin inside the list of all plugins applicable for the corresponding contact
     */
    private Long position;

    public SigAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * Passing null clears the selection, meaning no annotation is chosen.
     */
    public void setAnnotation(SigAnnotation annotation) {
        this.annotation = annotation;
    }

    public Boolean getSelected() {
        return selected;
    }

    /**
     * Boolean wrapper; null is possible, so unboxing needs a check.
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Long getPosition() {
        return position;
    }

    /**
     * Position in the list of plugins applicable to the contact; null when unset.
     */
    public void setPosition(Long position) {
        this.position = position;
    }
}
