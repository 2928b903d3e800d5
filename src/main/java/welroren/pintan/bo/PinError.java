/*
 * Holds one stored pin error row, which records only the id of the pin it concerns; defAttributes
 * names that single field.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;

/**
 * Stored pin error (table PinError).
 */
public class PinError extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "pinId" };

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
