/*
 * Carries a web form template between the loosely typed map form handled by WebformTemplateMapper
 * and the WFormTemplate entity. The mapper fills it from an incoming map, applies defaults, and
 * reads it back into a map or an entity. Equality and hashing cover only the content fields. Two
 * templates with the same wording, items, config and translations therefore compare equal whatever
 * their ids, version, status or dates.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WebformTemplateDto extends TransferObject {
    private static final long serialVersionUID = 20260230003L;
    /**
     * Public identifier of the template. The mapper clears it to null when the incoming "id" is
     * missing or blank, and writes it back out under the key "id".
     */
    private String externalId;
    private Long orgId;
    private String name;
    /**
     * Written to the outgoing map as "wformexternalid" only when it is not null.
     */
    private String wFormExternalId;
    /**
     * Read from the incoming map by a case-insensitive "wformid" lookup, and kept only when the
     * value is a Long.
     */
    private Long wFormId;
    private Long version;
    /**
     * The numeric id and text value of the status are set together by the mapper from
     * WebformTemplateStatus, and default to DRAFT when no status was given.
     */
    private Long statusCode;
    private String status;
    private String title;
    private String description;
    private Date createdDate;
    private Date modifiedDate;
    private Date datePublished;
    /**
     * Items in input order; after mapping, only multiple choice items keep their options.
     */
    private List<FormItemData> items;
    private String language;
    private Map<String, Object> config;
    /**
     * Keyed by language code; the key also becomes each translation's language.
     */
    private Map<String, WebformTranslationDto> translations;
    private Boolean active;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWFormExternalId() {
        return wFormExternalId;
    }

    public void setWFormExternalId(String wFormExternalId) {
        this.wFormExternalId = wFormExternalId;
    }

    public Long getWFormId() {
        return wFormId;
    }

    public void setWFormId(Long wFormId) {
        this.wFormId = wFormId;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Long statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setModifiedDate(Date modified) {
        this.modifiedDate = modified;
    }

    public Date getDatePublished() {
        return datePublished;
    }

    public List<FormItemData> getItems() {
        return items;
    }

    public void setItems(List<FormItemData> items) {
        this.items = items;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public Map<String, WebformTranslationDto> getTranslations() {
        return translations;
    }

    public void setTranslations(Map<String, WebformTranslationDto> translations) {
        this.translations = translations;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebformTemplateDto that = (WebformTemplateDto) o;
        // Compares name, title, description, language, items, config and translations only; for
        // example, the same template at version 1 and at version 2 is equal.
        return Objects.equals(name, that.name) && Objects.equals(title, that.title) && Objects.equals(description, that.description) && Objects.equals(language, that.language) && Objects.equals(items, that.items) && Objects.equals(config, that.config) && Objects.equals(translations, that.translations);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal templates hash alike.
        return Objects.hash(name, title, description, language, items, config, translations);
    }

    @Override
    public String toString() {
        return "WebformTemplateTO{externalId=" + externalId + ", orgId=" + orgId + ", name='" + name + '\'' + ", wFormExternalId='" + wFormExternalId + '\'' + ", wFormId=" + wFormId + ", version=" + version + ", status='" + status + '\'' + ", title='" + title + '\'' + ", description='" + description + '\'' + ", created=" + createdDate + ", modified=" + modifiedDate + ", datePublished=" + datePublished + ", items=" + items + ", language='" + language + '\'' + ", translations=" + translations + '}';
    }
}
