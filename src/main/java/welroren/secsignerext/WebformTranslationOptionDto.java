/*
 * Holds one option's translated label alongside its source label, and compares options by option
 * reference and label only. Because the parent item's equals compares its options map, two item
 * translations whose options differ only in externalId or lastSourceLabel still count as equal.
 */
package welroren.secsignerext;

import java.util.Objects;

/**
 * Translated label of one option, keyed in its parent by the option's external id.
 */
public class WebformTranslationOptionDto extends TransferObject {
    private static final long serialVersionUID = 20260230006L;
    private String externalId;
    private String optionExternalId;
    private String label;
    private String lastSourceLabel;

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setOptionExternalId(String optionExternalId) {
        this.optionExternalId = optionExternalId;
    }

    /**
     * Equality ignores externalId and lastSourceLabel; only the option reference and label count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes instead of using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        WebformTranslationOptionDto that = (WebformTranslationOptionDto) o;
        return Objects.equals(optionExternalId, that.optionExternalId) && Objects.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        // Uses exactly the two fields that equals compares, so equal options always hash alike.
        return Objects.hash(optionExternalId, label);
    }

    @Override
    public String toString() {
        return "WebformTranslationOptionDto{externalId=" + externalId + ", optionExternalId='" + optionExternalId + '\'' + ", label='" + label + '\'' + ", lastSourceLabel='" + lastSourceLabel + '\'' + '}';
    }
}
