/*
 * Holds one record with a title and a lastSourceTitle, two Long references (wFormTranslationID and
 * wFormTempItemID), an externalId and creation and change audit fields. The audit accessors
 * override ones declared by Entity, so code working through the Entity type reads and writes the
 * fields declared here. The reference fields and externalId have plain setters, and only
 * wFormTempItemID also has a getter here.
 */
package welroren.webforms.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class WFormTransItem extends Entity {

    private static final long serialVersionUID = 20260230016L;
    /**
     * Nine names, in the same order as the field declarations below; the inherited id is not part
     * of this list.
     */
    private static final String[] attributeNames = {"externalId","wFormTranslationID","wFormTempItemID","title","lastSourceTitle","dateCreated","dateChanged","createdBy","modifiedBy"};

    private String externalId;
    private Long wFormTranslationID;
    private Long wFormTempItemID;
    private String title;
    private String lastSourceTitle;
    private Date dateCreated;
    private Date dateChanged;
    private Long createdBy;
    private Long modifiedBy;

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setWFormTranslationID(Long wFormTranslationID) {
        this.wFormTranslationID = wFormTranslationID;
    }

    public Long getWFormTempItemID() {
        return wFormTempItemID;
    }

    public void setWFormTempItemID(Long wFormTempItemID) {
        this.wFormTempItemID = wFormTempItemID;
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
        // The label is WFormTranslationItem rather than the class name. Titles are wrapped in
        // single quotes, while ids and dates are not. A null value prints as the text null,
        // because StringBuilder.append writes "null" for a null reference.
        return (new StringBuilder())
                .append("WFormTranslationItem{")
                .append("externalId=").append(externalId)
                .append(", wFormTranslationID=").append(wFormTranslationID)
                .append(", wFormTempItemID=").append(wFormTempItemID)
                .append(", title='").append(title).append('\'')
                .append(", lastSourceTitle='").append(lastSourceTitle).append('\'')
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
