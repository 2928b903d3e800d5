/*
 * Holds two nullable attributes, orgId and state, whose names defAttributes returns from one
 * static array shared by every instance.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored incr hash tree (table IncrHashTree).
 */
public class IncrHashTree extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "state" };

	private Long orgId;
	/**
	 * Not initialised, so a new instance holds null here rather than DEFAULT_STATE; callers must
	 * set it.
	 */
	private Integer state;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	/** State of a new tree. */
	public static final Integer DEFAULT_STATE = 0;
}
