/*
 * Holds one history record for an email encryption condition: that condition's id in
 * emailEncrConId, with its organisation, pattern, condition index and action. It stores only these
 * five values; mode, condition, enabled, value and user id are not among them.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email encr con hist (table EmailEncrConHist).
 */
public class EmailEncrConHist extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "emailEncrConId", "orgId", "pattern", "conditionIndex", "action" };

	/**
	 * Set by the caller, and nothing here checks that the id exists.
	 */
	private Long emailEncrConId;
	private Long orgId;
	private String pattern;
	private Integer conditionIndex;
	private String action;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getEmailEncrConId() {
		return emailEncrConId;
	}

	public void setEmailEncrConId(Long emailEncrConId) {
		this.emailEncrConId = emailEncrConId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Integer getConditionIndex() {
		return conditionIndex;
	}

	public void setConditionIndex(Integer conditionIndex) {
		this.conditionIndex = conditionIndex;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
