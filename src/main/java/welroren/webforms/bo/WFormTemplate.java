/*
 * A versioned Web form template tied to its Web form by wFormId, with a status id, name, title,
 * description, language, publishing data and an orgId alongside the creation and change fields.
 * Title, language, datePublished, publishedBy and orgId have only setters here, so they can be
 * filled in but not read back through this class except via toString.
 */
package welroren.webforms.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class WFormTemplate extends Entity {
  private static final long serialVersionUID = 20260230012L;
  private String externalId;
  private Long wFormId;
  /**
   * version is a boxed Long and may be null; nothing here increments it or checks it against other
   * templates of the same form.
   */
  private Long version;
  /**
   * The status is held only as an id; this class does not interpret it.
   */
  private Long wFormTmplStatusId;
  private String name;
  private String title;
  private String description;
  private String language;
  private Date dateCreated;
  private Date dateChanged;
  private Date datePublished;
  private Long createdBy;
  private Long modifiedBy;
  private Long publishedBy;
  private Long orgId;

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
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

  public Long getWFormTmplStatusId() {
    return wFormTmplStatusId;
  }

  public void setWFormTmplStatusId(Long wFormTmplStatusId) {
    this.wFormTmplStatusId = wFormTmplStatusId;
  }

  /**
   * name has a getter and a setter but, unlike title, is not printed by toString.
   */
  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  @Override
  public Date getDateCreated() {
    return dateCreated;
  }

  @Override
  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  @Override
  public Date getDateChanged() {
    return dateChanged;
  }

  @Override
  public void setDateChanged(Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  @Override
  public Long getCreatedBy() {
    return createdBy;
  }

  @Override
  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  @Override
  public Long getModifiedBy() {
    return modifiedBy;
  }

  @Override
  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  /**
   * datePublished and publishedBy are set independently; nothing here keeps them consistent with
   * each other or with the status id.
   */
  public void setDatePublished(Date datePublished) {
    this.datePublished = datePublished;
  }

  public void setPublishedBy(Long publishedBy) {
    this.publishedBy = publishedBy;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  @Override
  public String toString() {
    return "WFormTemplate{" + "externalId='" + externalId + '\'' + ", wFormId="
            + wFormId + ", version=" + version + ", wFormTmplStatusID="
            + wFormTmplStatusId + ", title='" + title + '\'' + ", description='"
            + description + '\'' + ", language='" + language + '\''
            + ", dateCreated=" + dateCreated + ", dateChanged=" + dateChanged
            + ", datePublished=" + datePublished + ", createdBy=" + createdBy
            + ", modifiedBy=" + modifiedBy + ", publishedBy=" + publishedBy
            + ", orgId=" + orgId + '}';
  }

  /**
   * Fifteen names, matching the fifteen stored fields in declared order.
   */
  private static final String[] attributeNames = {
    "externalId",
    "wFormId",
    "version",
    "wFormTmplStatusID",
    "name",
    "title",
    "description",
    "language",
    "dateCreated",
    "dateChanged",
    "datePublished",
    "createdBy",
    "modifiedBy",
    "publishedBy",
    "orgId",
  };

  /**
   * Returns the shared static array, not a copy.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
}
