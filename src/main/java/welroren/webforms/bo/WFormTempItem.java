/*
 * One question of a Web form template: it points to its template and item type by id and carries a
 * title, a required flag, a sequence and creation and change data. Its config map and option list
 * are transient fields that attributeNames and toString leave out. getItemTypeName turns the
 * stored type id into a type name.
 */
package welroren.webforms.bo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import welroren.secsignerext.Entity;
import welroren.secsignerext.FormItemOptionData;
import welroren.secsignerext.WebformItemType;

/** Holds the items (questions) of a Web form. Connected to WebFormTemplate. */
public class WFormTempItem extends Entity {

  public WFormTempItem(){}

  private static final long serialVersionUID = 20260230011L;
  private String externalId;
  /**
   * Write-only through this class: there is a setter but no getter.
   */
  private Long wFormTemplateId;
  private String title;
  /**
   * Also only set here; it is read only through getItemTypeName.
   */
  private Long wFormItemTypeId;
  private Boolean required;
  private Integer sequence;
  private Date dateCreated;
  private Date dateChanged;
  private Long createdBy;
  private Long modifiedBy;
  /** The item's config entries (key to value); stored in WFormTmplConfig, not in this table. */
  private transient Map<String, Object> config;
  /** The item's options; stored in WFormTmplItemOpt, not in this table. */
  private transient List<FormItemOptionData> options;

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public void setWFormTemplateId(Long wFormTemplateId) {
    this.wFormTemplateId = wFormTemplateId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Maps wFormItemTypeId through WebformItemType.fromId and returns that type's value; when fromId
   * returns null the result is "short_answer" instead.
   */
  public String getItemTypeName() {
    WebformItemType webformItemType = WebformItemType.fromId(wFormItemTypeId);
    return webformItemType != null ? webformItemType.getValue() : "short_answer";
  }

  public void setWFormItemTypeId(Long wFormItemTypeId) {
    this.wFormItemTypeId = wFormItemTypeId;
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

  /**
   * required is a Boolean, so it may be null as well as true or false; callers unboxing it need a
   * null check.
   */
  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  /**
   * sequence is also boxed and may be null; nothing here enforces order or uniqueness among items.
   */
  public Integer getSequence() {
    return sequence;
  }

  public void setSequence(Integer sequence) {
    this.sequence = sequence;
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

  @Override
  public String toString() {
    return "WFormTempItem" + "{" + "externalId=" + externalId + "wFormTemplateID=" + wFormTemplateId
            + ", title='" + title + '\'' + ", wFormItemTypeID=" + wFormItemTypeId
            + ", required=" + required + ", sequence=" + sequence
            + ", dateCreated=" + dateCreated + ", dateChanged=" + dateChanged
            + ", createdBy=" + createdBy + ", modifiedBy=" + modifiedBy + '}';
  }

  /**
   * Ten names, in the order the stored fields are declared.
   */
  private static final String[] attributeNames = {
    "externalId",
    "wFormTemplateID",
    "title",
    "wFormItemTypeID",
    "required",
    "sequence",
    "dateCreated",
    "dateChanged",
    "createdBy",
    "modifiedBy",
  };

  /**
   * Returns the shared static array itself, so callers must not change its entries.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
}
