/*
 * Holds one email signing condition: a condition and mode, an enabled flag, organisation and user
 * ids, a recipient name, a condition index, sign flags and a PDF file name suffix.
 * EmailSignConHist keeps a subset of these under an emailSignConId.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email sign con (table EmailSignCon).
 */
public class EmailSignCon extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "condition", "mode", "enabled", "orgId", "recipientName", "conditionIndex", "signFlags", "pdfFilenameSuffix", "nullColumn", "userIdId" };

	private String condition;
	private Integer mode;
	/**
	 * isEnabled returns a Boolean wrapper that may be null, and unboxing null throws
	 * NullPointerException.
	 */
	private Boolean enabled;
	private Long orgId;
	private String recipientName;
	private Integer conditionIndex;
	/**
	 * The flags are kept as one String, not as a number or a set, and this class does not parse
	 * them.
	 */
	private String signFlags;
	/**
	 * The suffix string is passed through unchanged.
	 */
	private String pdfFilenameSuffix;
	/**
	 * Stored and returned like any other String attribute.
	 */
	private String nullColumn;
	private Long userIdId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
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

	public String getNullColumn() {
		return nullColumn;
	}

	public void setNullColumn(String nullColumn) {
		this.nullColumn = nullColumn;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
