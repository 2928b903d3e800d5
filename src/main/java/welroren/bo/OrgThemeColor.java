/*
 * Holds one theme colour. defAttributes reports orgId, name and colorValue, and the accessors pass
 * orgId and colorValue through unchanged.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A colour (CSS variable) of an organisation's theme (table OrgThemeColor).
 */
public class OrgThemeColor extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "name", "colorValue" };

	private Long orgId;
	/**
	 * The colour is a plain String with no format check. The attribute list also names name, for
	 * which this class declares no field.
	 */
	private String colorValue;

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

	public String getColorValue() {
		return colorValue;
	}

	public void setColorValue(String colorValue) {
		this.colorValue = colorValue;
	}
}
