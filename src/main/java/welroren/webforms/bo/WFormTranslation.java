/*
 * Holds one record keyed to a template through wFormTemplateID, with a language code, a title and
 * a description. It also keeps lastSourceTitle and lastSrcDescription, plus audit fields and an
 * orgId. The description and audit accessors override Entity declarations, so the base type reads
 * and writes the fields declared here. language and wFormTemplateID have both a getter and a
 * setter, while externalId and orgId have only setters in this class.
 */
package welroren.webforms.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class WFormTranslation extends Entity {

    private static final long serialVersionUID = 20260230017L;
    /**
     * Twelve names in field order, with orgId last; the inherited id is not listed.
     */
    private static final String[] attributeNames = {"externalId","wFormTemplateID","language","title","description","lastSourceTitle","lastSrcDescription","dateCreated","dateChanged","createdBy","modifiedBy","orgId"};

    private String externalId;
    private Long wFormTemplateID;
    private String language;
    private String title;
    private String description;
    private String lastSourceTitle;
    private String lastSrcDescription;
    private Date dateCreated;
    private Date dateChanged;
    private Long createdBy;
    private Long modifiedBy;
    private Long orgId;

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Long getWFormTemplateID() {
        return wFormTemplateID;
    }

    public void setWFormTemplateID(Long wFormTemplateID) {
        this.wFormTemplateID = wFormTemplateID;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }@Override
    public String getDescription() {
        return description;
    }@Override
    public void setDescription(String description) {
        this.description = description;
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

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String toString() {
        // The field lastSrcDescription is printed under the longer key lastSourceDescription. Text
        // fields, including language, are quoted; ids, dates and orgId are not. A null prints as
        // the text null.
        return (new StringBuilder())
                .append("WFormTranslation{")
                .append("externalId=").append(externalId)
                .append(", wFormTemplateID=").append(wFormTemplateID)
                .append(", language='").append(language).append('\'')
                .append(", title='").append(title).append('\'')
                .append(", description='").append(description).append('\'')
                .append(", lastSourceTitle='").append(lastSourceTitle).append('\'')
                .append(", lastSourceDescription='").append(lastSrcDescription).append('\'')
                .append(", dateCreated=").append(dateCreated)
                .append(", dateChanged=").append(dateChanged)
                .append(", createdBy=").append(createdBy)
                .append(", modifiedBy=").append(modifiedBy)
                .append(", orgId=").append(orgId)
                .append('}')
                .toString();
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
