package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored shared access state (table SharedAccessState).
 */
public class SharedAccessState extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "sharedAccessId", "qbeSubPattern" };

	private Long sharedAccessId;
	private String qbeSubPattern;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSharedAccessId() {
		return sharedAccessId;
	}

	public void setSharedAccessId(Long sharedAccessId) {
		this.sharedAccessId = sharedAccessId;
	}

	public String getQbeSubPattern() {
		return qbeSubPattern;
	}

	public void setQbeSubPattern(String qbeSubPattern) {
		this.qbeSubPattern = qbeSubPattern;
	}
}
