/*
 * Carries one RegAuthCrtProf record: four Long ids, the active flag and two strings,
 * nullAttributes and selectFields, each kept as given by a plain getter and setter. defAttributes
 * returns the seven field names from a shared static array in declaration order, so the array and
 * the fields change together.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored reg auth crt prof (table RegAuthCrtProf).
 */
public class RegAuthCrtProf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "registAuthId", "certProfileId", "extLdapDirId", "smartcardProfileId", "active", "nullAttributes", "selectFields" };

	private Long registAuthId;
	private Long certProfileId;
	private Long extLdapDirId;
	private Long smartcardProfileId;
	/**
	 * Boxed flag, null until set, so the result of getActive must be null-checked before it is
	 * unboxed, or a NullPointerException follows.
	 */
	private Boolean active;
	private String nullAttributes;
	private String selectFields;

	@Override
	public String[] defAttributes() {
		// Returns the static array itself, not a copy; it is shared by every instance.
		return attributeNames;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getNullAttributes() {
		return nullAttributes;
	}

	public void setNullAttributes(String nullAttributes) {
		this.nullAttributes = nullAttributes;
	}

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}
}
