/*
 * Holds one theme font: its style, weight and raw font bytes. defAttributes reports six attribute
 * names, and getFontId returns the entity ID, so the font is addressed by the ID of its own row.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A font of an organisation's theme (table OrgThemeFont).
 */
public class OrgThemeFont extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "name", "description", "style", "weight", "fontData" };

	private Long orgId;
	/**
	 * style is a String and weight an Integer, with no range check. Both stay null until set.
	 */
	private String style;
	private Integer weight;
	/**
	 * The font bytes are passed as the array itself in both directions, so changing the array in
	 * place changes the stored font.
	 */
	private byte[] fontData;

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

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public byte[] getFontData() {
		return fontData;
	}

	public void setFontData(byte[] fontData) {
		this.fontData = fontData;
	}

	/** The font ID: the entity ID. */
	public Long getFontId() {
		return getId();
	}
}
