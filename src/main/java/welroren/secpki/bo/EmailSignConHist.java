/*
 * Holds one history record for an email signing condition: that condition's id in emailSignConId,
 * with its organisation, recipient name, condition index, sign flags and PDF file name suffix.
 * Condition, mode, enabled, nullColumn and the user id are not kept here.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email sign con hist (table EmailSignConHist).
 */
public class EmailSignConHist extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this array itself, and its six names match the six fields below one to
	 * one.
	 */
	private static final String[] attributeNames = { "emailSignConId", "orgId", "recipientName", "conditionIndex", "signFlags", "pdfFilenameSuffix" };

	private Long emailSignConId;
	private Long orgId;
	private String recipientName;
	/**
	 * Boxed, so null when unset.
	 */
	private Integer conditionIndex;
	private String signFlags;
	private String pdfFilenameSuffix;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getEmailSignConId() {
		return emailSignConId;
	}

	public void setEmailSignConId(Long emailSignConId) {
		this.emailSignConId = emailSignConId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public Integer getConditionIndex() {
		return conditionIndex;
	}

	public void setConditionIndex(Integer conditionIndex) {
		this.conditionIndex = conditionIndex;
	}

	public String getSignFlags() {
		return signFlags;
	}

	public void setSignFlags(String signFlags) {
		this.signFlags = signFlags;
	}

	public String getPdfFilenameSuffix() {
		return pdfFilenameSuffix;
	}

	public void setPdfFilenameSuffix(String pdfFilenameSuffix) {
		this.pdfFilenameSuffix = pdfFilenameSuffix;
	}
}
