/*
 * Holds one id profile shadow record as nullable boxed values: shadow-prefixed fields, the user
 * id, phone number, content, export dates, and the profile's action, grace period and pending
 * state. Each field has a plain getter and setter with no validation or defaults, so every value
 * stays null until it is set. defAttributes hands the Entity superclass a fixed list of attribute
 * names.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored id profile shadow (table IdProfileShadow).
 */
public class IdProfileShadow extends Entity {

	/**
	 * Kept fixed so that, if instances are serialized, forms written by one build still read back
	 * in another; changing it breaks reading of stored forms.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * Order and spelling here are what defAttributes reports; a new field appears in that list
	 * only if its name is also added to this array.
	 */
	private static final String[] attributeNames = { "shadowDateCreated", "userIdId", "shadowCreatedBy", "shadowOrgId", "mobilPhoneNr", "shadowActionType", "content", "bbsExportDate1", "bbsExportDate2", "createdBy", "dateCreated", "actionType", "resetFlag", "gracePeriodBegin", "gracePeriodDuration", "actionDate", "pending", "secSignId" };

	private Date shadowDateCreated;
	private Long userIdId;
	private String shadowCreatedBy;
	private Long shadowOrgId;
	private String mobilPhoneNr;
	private Integer shadowActionType;
	private String content;
	private Date bbsExportDate1;
	private Date bbsExportDate2;
	private Date dateCreated;
	private Integer actionType;
	private Boolean resetFlag;
	private Date gracePeriodBegin;
	private Long gracePeriodDuration;
	private Date actionDate;
	private Boolean pending;
	private String secSignId;

	@Override
	public String[] defAttributes() {
		// Returns the one static array shared by all instances, so a caller that writes into it
		// changes the list for every object.
		return attributeNames;
	}

	public Date getShadowDateCreated() {
		return shadowDateCreated;
	}

	/**
	 * Stores the given Date reference, not a copy, so later changes the caller makes to that Date
	 * show up here as well; the other Date setters behave the same way.
	 */
	public void setShadowDateCreated(Date shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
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

	public String getMobilPhoneNr() {
		return mobilPhoneNr;
	}

	public void setMobilPhoneNr(String mobilPhoneNr) {
		this.mobilPhoneNr = mobilPhoneNr;
	}

	public Integer getShadowActionType() {
		return shadowActionType;
	}

	public void setShadowActionType(Integer shadowActionType) {
		this.shadowActionType = shadowActionType;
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
	 * Returns null if never set, and unboxing that result into a boolean throws a
	 * NullPointerException.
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
}
