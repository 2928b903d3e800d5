/*
 * Carries one webform template item between the API and the server as a plain bean: each property
 * has a getter that returns the field and a setter that replaces it, with no checks or defaults,
 * so every property stays null until set.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;

/**
 * One item of a webform template as the API sends and receives it.
 */
public class FormItemData extends TransferObject {
    /**
     * Version stamp for Java serialization; changing it breaks reading instances written with the
     * old value.
     */
    private static final long serialVersionUID = 20260230010L;
    private String externalId;
    private String label;
    private String type;
    /**
     * Boxed, so it may be null as well as true or false; unboxing callers must check.
     */
    private Boolean required;
    private Integer sequence;
    private Map<String, Object> config;
    private List<FormItemOptionData> options;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public List<FormItemOptionData> getOptions() {
        return options;
    }

    public void setOptions(List<FormItemOptionData> options) {
        this.options = options;
    }
}
