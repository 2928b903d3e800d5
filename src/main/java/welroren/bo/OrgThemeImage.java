/*
 * Holds one theme image: its code, raw image bytes and orgId. getImageId and setImageId read and
 * write the entity ID itself, so a call to setId and a call to setImageId change the same value.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * An image (logo, favicon) of an organisation's theme (table OrgThemeImage).
 */
public class OrgThemeImage extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "code", "name", "description", "imageData" };

	private Long orgId;
	private String code;
	/**
	 * The image bytes are passed as the array itself in both directions, so changing the array in
	 * place changes the stored image.
	 */
	private byte[] imageData;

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	/** The image ID: the entity ID. */
	public Long getImageId() {
		return getId();
	}

	public void setImageId(Long imageId) {
		setId(imageId);
	}
}
