/*
 * Builds OrgThemeStyle objects from colour, font size and font weight; copy also keeps the ID and
 * org, and merge fills a stored style's gaps from a default style.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeStyle;

/**
 * Creates, copies and completes the text styles of a theme.
 */
public final class ThemeStyles {

	private ThemeStyles() {
	}

	@NotNull
	public static OrgThemeStyle create(String name, String color, String fontSize, String fontWeight) {
		OrgThemeStyle style = new OrgThemeStyle();
		style.setName(name);
		style.setColor(color);
		style.setFontSize(fontSize);
		style.setFontWeight(fontWeight);
		return style;
	}

	@NotNull
	public static OrgThemeStyle copy(@NotNull OrgThemeStyle style) {
		OrgThemeStyle copy = create(style.getName(), style.getColor(), style.getFontSize(), style.getFontWeight());
		// create leaves the ID and org unset, so the copy takes them from the original here.
		copy.setId(style.getId());
		copy.setOrgId(style.getOrgId());
		return copy;
	}

	/** @return the stored style with its unset values taken from the default style */
	@NotNull
	public static OrgThemeStyle merge(@NotNull OrgThemeStyle stored, @NotNull OrgThemeStyle defaults) {
		// Merging into a copy leaves the stored style unchanged; for example, a stored font size
		// of null with a default of 14px gives a merged size of 14px.
		OrgThemeStyle merged = copy(stored);
		if (merged.getColor() == null) merged.setColor(defaults.getColor());
		if (merged.getFontSize() == null) merged.setFontSize(defaults.getFontSize());
		if (merged.getFontWeight() == null) merged.setFontWeight(defaults.getFontWeight());
		return merged;
	}
}
