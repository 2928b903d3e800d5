/*
 * Holds the translation of one form item: its translated title plus option translations keyed by
 * option external id; WebformTranslationMapper builds it under the item's external id.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

public class WebformTranslationItemDto extends TransferObject {
    private static final long serialVersionUID = 20260230005L;
    private String externalId;
    /**
     * Set by the mapper from the map key the item translation was stored under, overriding any
     * value copied from the body.
     */
    private String itemExternalId;
    private String title;
    private String lastSourceTitle;
    private Map<String, WebformTranslationOptionDto> options;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setItemExternalId(String itemExternalId) {
        this.itemExternalId = itemExternalId;
    }

    public Map<String, WebformTranslationOptionDto> getOptions() {
        return options;
    }

    public void setOptions(Map<String, WebformTranslationOptionDto> options) {
        this.options = options;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebformTranslationItemDto that = (WebformTranslationItemDto) o;
        // Compares item external id, title and options only; its own external id and last source
        // title are ignored, so copies with different ids still compare equal.
        return Objects.equals(itemExternalId, that.itemExternalId) && Objects.equals(title, that.title) && Objects.equals(options, that.options);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemExternalId, title, options);
    }

    @Override
    public String toString() {
        return "WebformTranslationItemDto{externalId=" + externalId + ", itemExternalId='" + itemExternalId + '\'' + ", title='" + title + '\'' + ", lastSourceTitle='" + lastSourceTitle + '\'' + ", options=" + options + '}';
    }
}
