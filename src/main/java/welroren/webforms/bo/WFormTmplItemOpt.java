/*
 * One option of a Web form template item, linked to its item by wFormTempItemId, with a label, a
 * value and a sequence plus creation and change data.
 */
package welroren.webforms.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * WebformItemOption object
 */
public class WFormTmplItemOpt extends Entity {

  /**
   * Explicit no-argument constructor; no other constructor exists, so every field starts null.
   */
  public WFormTmplItemOpt() {
  }

  private static final long serialVersionUID = 20260230015L;

  private String externalId;
  private Long wFormTempItemId;
  private String label;
  /**
   * value is a String separate from label; nothing here requires either to be non-null or unique
   * within an item.
   */
  private String value;
  private Integer sequence;
  private Date dateCreated;
  private Date dateChanged;
  private Long createdBy;
  private Long modifiedBy;

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  public Long getWFormTempItemId() {
    return wFormTempItemId;
  }

  public void setWFormTempItemId(Long wFormTempItemId) {
    this.wFormTempItemId = wFormTempItemId;
  }

  /**
   * label and value are read-only through this class: they have getters but no setters.
   */
  public String getLabel() {
    return label;
  }

  public String getValue() {
    return value;
  }

  /**
   * sequence is a boxed Integer, so it may be null; nothing here orders options by it.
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

  /**
   * Prints all nine stored fields.
   */
  @Override
  public String toString() {
    return "WFormTmplItemOpt"  + "{" + "externalId=" + externalId + "wFormTempItemId="
            + wFormTempItemId + '\'' + ", label='" + label
            + '\'' + ", value='" + value + '\'' + ", sequence="
            + sequence + ", dateCreated=" + dateCreated + ", dateChanged="
            + dateChanged + ", createdBy=" + createdBy
            + ", modifiedBy=" + modifiedBy + '}';
  }

  /**
   * Indices 0 to 8 follow the declared field order; defAttributes returns this shared array
   * itself.
   */
  private static final String[] attributeNames = {
    "externalId",    // 0
    "wFormTempItemID",    // 1
    "label",    // 2
    "value",      // 3
    "sequence",     // 4
    "dateCreated",    // 5
    "dateChanged",     // 6
    "createdBy",     // 7
    "modifiedBy",     // 8
  };

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
}
