/*
 * Carries one SmartCrdCertProf record, linking smartcardProfileId with certProfileId and holding
 * nullAttributes, keyLabel and certLabel, through plain getters and setters. defAttributes returns
 * those five names in declaration order from one static array.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smart crd cert prof (table SmartCrdCertProf).
 */
public class SmartCrdCertProf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "smartcardProfileId", "certProfileId", "nullAttributes", "keyLabel", "certLabel" };

	private Long smartcardProfileId;
	private Long certProfileId;
	private String nullAttributes;
	/**
	 * keyLabel and certLabel are independent strings: setting one never changes the other, and
	 * both are null until set.
	 */
	private String keyLabel;
	private String certLabel;

	@Override
	public String[] defAttributes() {
		// Returns the shared array itself, not a copy.
		return attributeNames;
	}

	public Long getSmartcardProfileId() {
		return smartcardProfileId;
	}

	public void setSmartcardProfileId(Long smartcardProfileId) {
		this.smartcardProfileId = smartcardProfileId;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getNullAttributes() {
		return nullAttributes;
	}

	public void setNullAttributes(String nullAttributes) {
		this.nullAttributes = nullAttributes;
	}

	public String getKeyLabel() {
		return keyLabel;
	}

	public void setKeyLabel(String keyLabel) {
		this.keyLabel = keyLabel;
	}

	public String getCertLabel() {
		return certLabel;
	}

	public void setCertLabel(String certLabel) {
		this.certLabel = certLabel;
	}
}
