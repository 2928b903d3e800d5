/*
 * Entity with one pin id, which is the only name in attributeNames.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored access token (table AccessToken).
 */
public class AccessToken extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "pinId" };

	/**
	 * Nullable Long that stays null until setPinId runs; nothing checks its value.
	 */
	private Long pinId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPinId() {
		return pinId;
	}

	public void setPinId(Long pinId) {
		this.pinId = pinId;
	}
}
