package welroren.secsignerext;

import java.io.Serial;

/**
 * Form field options
 */
public class FormFieldOptions extends TransferObject {

    @Serial
    private static final long serialVersionUID = -4934611601116312933L;

    /**
     * Name of the form field defined in the document
     */
    private String name;

    /**
     * Flag if the field is enabled
     */
    private Boolean enabled;

    /**
     * Flag if the field is visible
     */
    private Boolean visible;

    /**
     * Flag if the field is required
     */
    private Boolean required;

    /**
     * SecSign ID of the user a contact directory is shared with; null for a share with the whole
     * organisation
     */
    private String name3;


    // #################################################################################################################
    // ###   G E T T E R   A N D   S E T T E R
    // #################################################################################################################

    public String getName() {
        // Must match a form field name defined in the document.
        return name;
    }

    /**
     * Enabled, visible and required are Boolean wrappers and may be null when unset, so unboxing
     * them without a check throws NullPointerException.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }
}
