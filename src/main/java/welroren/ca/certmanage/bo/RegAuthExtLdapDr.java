/*
 * Carries one RegAuthExtLdapDr record: four Long ids and the strings fetchFilter and selectFields,
 * each with a plain getter and setter that store and return the value unchanged. defAttributes
 * returns their six names, in declaration order, from one static array shared by every instance.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored reg auth ext ldap dr (table RegAuthExtLdapDr).
 */
public class RegAuthExtLdapDr extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "extLdapDirId", "certProfileId", "smartcardProfileId", "registAuthId", "fetchFilter", "selectFields" };

	private Long extLdapDirId;
	private Long certProfileId;
	private Long smartcardProfileId;
	private Long registAuthId;
	/**
	 * Kept as the string passed in: nothing here parses or checks it, and it is null until set.
	 */
	private String fetchFilter;
	private String selectFields;

	@Override
	public String[] defAttributes() {
		// Returns the shared array itself, so a caller writing into it changes it for all
		// instances.
		return attributeNames;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public String getFetchFilter() {
		return fetchFilter;
	}

	public void setFetchFilter(String fetchFilter) {
		this.fetchFilter = fetchFilter;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}
}
