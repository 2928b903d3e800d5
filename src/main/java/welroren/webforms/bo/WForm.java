/*
 * Plain data holder for a Web form: an external id, a name, creation and change dates, createdBy
 * and modifiedBy ids and an orgId, with get and set pairs, a debug string and a fixed, ordered
 * list of attribute names returned by defAttributes.
 */
package welroren.webforms.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Describes a Web form.
 */
public class WForm extends Entity {

  /**
   * Fixed here so Java serialization does not derive a UID from the class shape; changing it makes
   * previously serialized WForm objects unreadable.
   */
  private static final long serialVersionUID = 20260230008L;

  private String externalId;
  private String name;
  private Date dateCreated;
  private Date dateChanged;
  private Long createdBy;
  private Long modifiedBy;
  private Long orgId;

  /**
   * id is inherited from Entity, not declared here, and it is absent from both attributeNames and
   * toString.
   */
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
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

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  @Override
  public String toString() {
    return "WForm{" + "externalId='" + externalId + '\''
            + ", name='" + name + '\'' + ", dateCreated=" + dateCreated
            + ", dateChanged=" + dateChanged + ", createdBy=" + createdBy
            + ", modifiedBy=" + modifiedBy + ", orgId=" + orgId + '}';
  }

  /**
   * The index comments mark each name's position; defAttributes hands out this one static array,
   * so callers must not write into it.
   */
  private static final String[] attributeNames = {
    "externalId",   // 0
    "name",         // 1
    "dateCreated",  // 2
    "dateChanged",  // 3
    "createdBy",    // 4
    "modifiedBy",   // 5
    "orgId",        // 6
  };

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
}
