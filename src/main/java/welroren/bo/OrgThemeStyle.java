/*
 * Holds one theme text style. defAttributes reports orgId, name, color, fontSize and fontWeight,
 * and the accessors pass their values through without checks.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A text style (colour, size, weight) of an organisation's theme (table OrgThemeStyle).
 */
public class OrgThemeStyle extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "name", "color", "fontSize", "fontWeight" };

	private Long orgId;
	/**
	 * color is a String with no format check.
	 */
	private String color;
	/**
	 * fontSize and fontWeight are Strings, not numbers, so a value such as "12px" or "bold" is
	 * stored as it is. Nothing in this class parses or validates them.
	 */
	private String fontSize;
	private String fontWeight;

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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}
}
