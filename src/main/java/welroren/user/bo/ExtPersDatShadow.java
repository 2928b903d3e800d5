/*
 * Holds a flat record of plain fields behind paired accessors: a group prefixed shadow (action
 * type, creator, organisation id, creation date) beside the values of an external person data row,
 * which it points to through extPersonDataId. defAttributes hands the Entity base one static name
 * array shared by every instance. No method checks or links the fields, so setting one never
 * changes another; setContent, for example, leaves dateCreated and every shadow field as they
 * were.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored ext pers dat shadow (table ExtPersDatShadow).
 */
public class ExtPersDatShadow extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The same array object is returned by defAttributes on every call and for every instance, so
	 * its contents are not per record.
	 */
	private static final String[] attributeNames = { "shadowActionType", "shadowCreatedBy", "shadowOrgId", "shadowDateCreated", "content", "bbsExportDate1", "bbsExportDate2", "createdBy", "dateCreated", "actionType", "resetFlag", "gracePeriodBegin", "gracePeriodDuration", "actionDate", "pending", "secSignId", "personId", "personDataTypeId", "extPersonDataId" };

	/**
	 * An Integer rather than an int, so an unset value reads back as null, and unboxing that into
	 * an int throws NullPointerException.
	 */
	private Integer shadowActionType;
	private String shadowCreatedBy;
	private Long shadowOrgId;
	private Date shadowDateCreated;
	private String content;
	private Date bbsExportDate1;
	private Date bbsExportDate2;
	private Date dateCreated;
	private Integer actionType;
	private Boolean resetFlag;
	private Date gracePeriodBegin;
	/**
	 * Kept apart from gracePeriodBegin and never combined with it here, so any end of the grace
	 * period is left for the caller to work out; this class fixes no unit for it.
	 */
	private Long gracePeriodDuration;
	private Date actionDate;
	private Boolean pending;
	/**
	 * A String here while IdProfile keeps secSignId as a Long, so moving the value between the two
	 * needs a conversion.
	 */
	private String secSignId;
	private Long personId;
	private Long personDataTypeId;
	/** The external data row the change is for. */
	private Long extPersonDataId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getShadowActionType() {
		return shadowActionType;
	}

	public void setShadowActionType(Integer shadowActionType) {
		this.shadowActionType = shadowActionType;
	}

	public String getShadowCreatedBy() {
		return shadowCreatedBy;
	}

	public void setShadowCreatedBy(String shadowCreatedBy) {
		this.shadowCreatedBy = shadowCreatedBy;
	}

	public Long getShadowOrgId() {
		return shadowOrgId;
	}

	public void setShadowOrgId(Long shadowOrgId) {
		this.shadowOrgId = shadowOrgId;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so changing it through the caller changes
	 * this record as well.
	 */
	public Date getShadowDateCreated() {
		return shadowDateCreated;
	}

	public void setShadowDateCreated(Date shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getBbsExportDate1() {
		return bbsExportDate1;
	}

	public void setBbsExportDate1(Date bbsExportDate1) {
		this.bbsExportDate1 = bbsExportDate1;
	}

	public Date getBbsExportDate2() {
		return bbsExportDate2;
	}

	public void setBbsExportDate2(Date bbsExportDate2) {
		this.bbsExportDate2 = bbsExportDate2;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}

	public Boolean getResetFlag() {
		return resetFlag;
	}

	public void setResetFlag(Boolean resetFlag) {
		this.resetFlag = resetFlag;
	}

	public Date getGracePeriodBegin() {
		return gracePeriodBegin;
	}

	public void setGracePeriodBegin(Date gracePeriodBegin) {
		this.gracePeriodBegin = gracePeriodBegin;
	}

	public Long getGracePeriodDuration() {
		return gracePeriodDuration;
	}

	public void setGracePeriodDuration(Long gracePeriodDuration) {
		this.gracePeriodDuration = gracePeriodDuration;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}

	/**
	 * Three states: TRUE, FALSE and null when never set; a caller writing if (getPending()) gets a
	 * NullPointerException in the null case.
	 */
	public Boolean getPending() {
		return pending;
	}

	public void setPending(Boolean pending) {
		this.pending = pending;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getPersonDataTypeId() {
		return personDataTypeId;
	}

	public void setPersonDataTypeId(Long personDataTypeId) {
		this.personDataTypeId = personDataTypeId;
	}

	public Long getExtPersonDataId() {
		return extPersonDataId;
	}

	public void setExtPersonDataId(Long extPersonDataId) {
		this.extPersonDataId = extPersonDataId;
	}
}
