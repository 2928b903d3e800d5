/*
 * Carries one RegistAuth record: email settings, group and org ids, the active flag, flags,
 * nullAttributes, selectFields and fetchFilter, each behind a plain getter and setter that keep
 * the value exactly as passed. defAttributes returns the shared attributeNames array, fourteen
 * names in the order the record's attributes are listed. No field is derived from another: setting
 * emailGroupId does not touch emailGroupName, and setting regAuthId changes nothing else.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored regist auth (table RegistAuth).
 */
public class RegistAuth extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "emailAddress", "name", "adminUserGroupId", "emailGroupId", "orgId", "active", "debtorNumber", "adminEMailAddr", "nullAttributes", "regAuthId", "flags", "emailGroupName", "selectFields", "fetchFilter" };

	private String emailAddress;
	private Long adminUserGroupId;
	private Long emailGroupId;
	private Long orgId;
	/**
	 * Boxed, so null until set; unboxing getActive in a condition then throws
	 * NullPointerException.
	 */
	private Boolean active;
	private String debtorNumber;
	private String adminEMailAddr;
	private String nullAttributes;
	private Long regAuthId;
	/**
	 * flags is held as a plain string, and nothing here splits or parses it.
	 */
	private String flags;
	private String emailGroupName;
	private String selectFields;
	/**
	 * Like flags, selectFields and fetchFilter are stored as given, are null until set, and are
	 * never checked here.
	 */
	private String fetchFilter;

	@Override
	public String[] defAttributes() {
		// Returns the static array itself, not a copy; it is shared by every instance.
		return attributeNames;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Long getAdminUserGroupId() {
		return adminUserGroupId;
	}

	public void setAdminUserGroupId(Long adminUserGroupId) {
		this.adminUserGroupId = adminUserGroupId;
	}

	public Long getEmailGroupId() {
		return emailGroupId;
	}

	public void setEmailGroupId(Long emailGroupId) {
		this.emailGroupId = emailGroupId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getDebtorNumber() {
		return debtorNumber;
	}

	public void setDebtorNumber(String debtorNumber) {
		this.debtorNumber = debtorNumber;
	}

	public String getAdminEMailAddr() {
		return adminEMailAddr;
	}

	public void setAdminEMailAddr(String adminEMailAddr) {
		this.adminEMailAddr = adminEMailAddr;
	}

	public String getNullAttributes() {
		return nullAttributes;
	}

	public void setNullAttributes(String nullAttributes) {
		this.nullAttributes = nullAttributes;
	}

	public Long getRegAuthId() {
		return regAuthId;
	}

	public void setRegAuthId(Long regAuthId) {
		this.regAuthId = regAuthId;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public String getEmailGroupName() {
		return emailGroupName;
	}

	public void setEmailGroupName(String emailGroupName) {
		this.emailGroupName = emailGroupName;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}

	public String getFetchFilter() {
		return fetchFilter;
	}

	public void setFetchFilter(String fetchFilter) {
		this.fetchFilter = fetchFilter;
	}
}
