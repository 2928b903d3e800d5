/*
 * Holds one encryption condition for email: a mode, a condition and pattern, an action and value,
 * an index, an enabled flag, and its organisation and user ids. EmailEncrConHist keeps a subset of
 * these fields together with an emailEncrConId.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email encr con (table EmailEncrCon).
 */
public class EmailEncrCon extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "mode", "condition", "enabled", "orgId", "pattern", "conditionIndex", "action", "value", "userIdId" };

	/**
	 * An Integer code with no values defined here.
	 */
	private Integer mode;
	private String condition;
	/**
	 * isEnabled returns the Boolean wrapper, not a primitive, so it can return null. Using that
	 * null directly in an if throws NullPointerException.
	 */
	private Boolean enabled;
	private Long orgId;
	private String pattern;
	/**
	 * A boxed index. The class itself keeps no ordering or uniqueness among conditions.
	 */
	private Integer conditionIndex;
	private String action;
	private String value;
	private Long userIdId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}
}
