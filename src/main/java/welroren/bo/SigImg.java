/*
 * Holds one signature image row as nullable fields: the owning user id, the raw image bytes and an
 * active flag, all named in attributeNames and returned through defAttributes.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * The handwritten signature image of a user (table SigImg).
 */
public class SigImg extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userIdId", "image", "active" };

	private Long userIdId;
	private byte[] image;
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public byte[] getImage() {
		return image;
	}

	/**
	 * Keeps the array passed in, not a copy, and getImage returns that same array, so later edits
	 * to it on either side show in this object.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
