/*
 * One config value of a Web form template: it links a template, a config type and a template item
 * by id to a String value, with creation and change data and an orgId. WFormTempItem's config map
 * is documented as stored in rows of this kind.
 */
package welroren.webforms.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class WFormTmplConfig extends Entity {

    private static final long serialVersionUID = 20260230014L;

    private Long wFormTemplateId;
    private Long wFormConfigTypeId;
    private Long wFormTempItemId;
    /**
     * value is always a String, so typed config entries must be turned into text and back by
     * callers.
     */
    private String value;
    private Date dateCreated;
    private Date dateChanged;
    private Long createdBy;
    private Long modifiedBy;
    private Long orgId;


    /**
     * Only a setter exists for wFormTemplateId; as with orgId, this class offers no way to read it
     * back except toString.
     */
    public void setWFormTemplateId(Long wFormTemplateId) {
      this.wFormTemplateId = wFormTemplateId;
    }

    public Long getWFormConfigTypeId() {
      return wFormConfigTypeId;
    }

    public void setWFormConfigTypeId(Long wFormConfigTypeId) {
      this.wFormConfigTypeId = wFormConfigTypeId;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public Long getWFormTempItemId() {
        return wFormTempItemId;
    }

    public void setWFormTempItemId(Long wFormTempItemId) {
        this.wFormTempItemId = wFormTempItemId;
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

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * attributeNames is declared below, but it is a static final field set when the class is
     * initialized, so this method never sees it null.
     */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Nine names, one per stored field, in declared order.
     */
    private static final String[] attributeNames = {
            "wFormTemplateID",
            "wFormConfigTypeID",
            "wFormTempItemID",
            "value",
            "dateCreated",
            "dateChanged" ,
            "createdBy",
            "modifiedBy",
            "orgId",
    };

    /**
     * The printed label reads WFormTemplateConfig, not the class name, which matters when
     * searching logs.
     */
    @Override
    public String toString() {
    return "WFormTemplateConfig{" +
            "id=" + id +
            ", wFormTemplateID=" + wFormTemplateId +
            ", wFormConfigTypeID=" + wFormConfigTypeId +
            ", wFormTempItemID=" + wFormTempItemId +
            ", value='" + value + '\'' +
            ", dateCreated=" + dateCreated +
            ", dateChanged=" + dateChanged +
            ", createdBy=" + createdBy +
            ", modifiedBy=" + modifiedBy +
            ", orgId=" + orgId +
            '}';
    }
}
