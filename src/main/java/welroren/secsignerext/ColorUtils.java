package welroren.secsignerext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeColor;

/**
 * Creates theme colours and lists them as CSS variables.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	@NotNull
	public static OrgThemeColor create(String name, String value) {
		OrgThemeColor color = new OrgThemeColor();
		color.setName(name);
		color.setColorValue(value);
		return color;
	}

	/** @return the colours as variable name to value */
	@NotNull
	public static Map<String, String> toMap(@NotNull Collection<OrgThemeColor> colors) {
		Map<String, String> map = new HashMap<>();
		colors.forEach(c -> map.put(c.getName(), c.getColorValue()));
		return map;
	}
}
