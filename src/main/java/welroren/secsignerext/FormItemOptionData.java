package welroren.secsignerext;

/**
 * One option of a multiple-choice webform item as the API sends and receives it.
 */
public class FormItemOptionData extends TransferObject {
    private static final long serialVersionUID = 20260230011L;
    private String externalId;
    private String label;
    private String value;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
