/*
 * Holds one record with a label and a lastSourceLabel, two Long references (wFormTransItemID and
 * wFormTmplItemOptID), an externalId and creation and change audit fields. The audit accessors
 * override Entity declarations, so the base type reaches these fields through them. Of the two
 * references, only wFormTmplItemOptID has both a getter and a setter here.
 */
package welroren.webforms.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class WFormTransOption extends Entity {

    private static final long serialVersionUID = 20260230018L;
    /**
     * Nine names, following the order of the field declarations; the inherited id is not listed.
     */
    private static final String[] attributeNames = {"externalId","wFormTransItemID","wFormTmplItemOptID","label","lastSourceLabel","dateCreated","dateChanged","createdBy","modifiedBy"};

    private String externalId;
    private Long wFormTransItemID;
    private Long wFormTmplItemOptID;
    private String label;
    private String lastSourceLabel;
    private Date dateCreated;
    private Date dateChanged;
    private Long createdBy;
    private Long modifiedBy;

    public void setWFormTransItemID(Long wFormTransItemID) {
        this.wFormTransItemID = wFormTransItemID;
    }

    public Long getWFormTmplItemOptID() {
        return wFormTmplItemOptID;
    }

    public void setWFormTmplItemOptID(Long wFormTmplItemOptID) {
        this.wFormTmplItemOptID = wFormTmplItemOptID;
    }@Override
    public Date getDateCreated() {
        return dateCreated;
    }@Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }@Override
    public Date getDateChanged() {
        return dateChanged;
    }@Override
    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }@Override
    public Long getCreatedBy() {
        return createdBy;
    }@Override
    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }@Override
    public Long getModifiedBy() {
        return modifiedBy;
    }@Override
    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    @Override
    public String toString() {
        // The label reads WFormTranslationOption, and wFormTransItemID is printed under the key
        // wFormTranslationItemID, so the printed keys do not all match the field names. Nulls
        // print as the text null.
        return (new StringBuilder())
                .append("WFormTranslationOption{")
                .append("externalId=").append(externalId)
                .append(", wFormTranslationItemID=").append(wFormTransItemID)
                .append(", wFormTmplItemOptID=").append(wFormTmplItemOptID)
                .append(", label='").append(label).append('\'')
                .append(", lastSourceLabel='").append(lastSourceLabel).append('\'')
                .append(", dateCreated=").append(dateCreated)
                .append(", dateChanged=").append(dateChanged)
                .append(", createdBy=").append(createdBy)
                .append(", modifiedBy=").append(modifiedBy)
                .append('}')
                .toString();
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
