/*
 * Carries one RegASmartCrdProf record: four Long ids and the string selectFields, stored as given
 * through plain getters and setters with no checks. defAttributes returns their five names from
 * one static array in declaration order, so that array and the fields must be edited together.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored reg a smart crd prof (table RegASmartCrdProf).
 */
public class RegASmartCrdProf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "extLdapDirId", "certProfileId", "smartcardProfileId", "registAuthId", "selectFields" };

	private Long extLdapDirId;
	private Long certProfileId;
	private Long smartcardProfileId;
	private Long registAuthId;
	private String selectFields;

	@Override
	public String[] defAttributes() {
		// Returns the shared array itself rather than a copy, so callers must not write into it.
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

	public String getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(String selectFields) {
		this.selectFields = selectFields;
	}
}
