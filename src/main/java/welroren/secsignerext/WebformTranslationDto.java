/*
 * Holds one language's translation of a web form template, with item translations keyed by item
 * external id; WebformTranslationMapper fills it from maps and turns it back into them.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

public class WebformTranslationDto extends TransferObject {
    private static final long serialVersionUID = 20260230007L;
    private String externalId;
    private String language;
    private String title;
    private String description;
    /**
     * The last source title and description are stored alongside the translated text but play no
     * part in equality.
     */
    private String lastSourceTitle;
    private String lastSourceDescription;
    /**
     * Keyed by the external id of the translated form item.
     */
    private Map<String, WebformTranslationItemDto> items;

    public String getExternalId() {
        return externalId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Map<String, WebformTranslationItemDto> getItems() {
        return items;
    }

    public void setItems(Map<String, WebformTranslationItemDto> items) {
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebformTranslationDto that = (WebformTranslationDto) o;
        // Compares language, title, description and items only, so two translations that differ
        // only in external id or last source text are equal.
        return Objects.equals(language, that.language) && Objects.equals(title, that.title) && Objects.equals(description, that.description) && Objects.equals(items, that.items);
    }

    @Override
    public int hashCode() {
        return Objects.hash(language, title, description, items);
    }

    @Override
    public String toString() {
        return "WebformTranslationDto{externalId=" + externalId + ", language='" + language + '\'' + ", title='" + title + '\'' + ", description='" + description + '\'' + ", lastSourceTitle='" + lastSourceTitle + '\'' + ", lastSrcDescription='" + lastSourceDescription + '\'' + ", items=" + items + '}';
    }
}
