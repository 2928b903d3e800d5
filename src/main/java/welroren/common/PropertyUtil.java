package welroren.common;

import java.awt.Color;
import java.util.Properties;

/**
 * Properties with typed getters; a missing or unreadable value gives the default.
 */
public class PropertyUtil extends Properties {

	private static final long serialVersionUID = 1L;

	public int getPropertyInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public float getPropertyFloat(String key, float defaultValue) {
		try {
			return Float.parseFloat(getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return a file name extension, with "." put before a value that starts with no separator
	 *         ("pdf" gives ".pdf", "-signed.pdf" stays), or the default when not set
	 */
	public String getPropertyFilenameExt(String key, String defaultValue) {
		String value = getProperty(key, "").trim();
		if (value.isEmpty()) {
			return defaultValue;
		}
		char first = value.charAt(0);
		return first == '.' || first == '-' || first == '_' ? value : "." + value;
	}

	/**
	 * @return the colour of a value such as {@code #003399} or {@code 0x003399}, or null
	 */
	public Color getPropertyColor(String key) {
		return getPropertyColor(key, null);
	}

	public Color getPropertyColor(String key, Color defaultValue) {
		String value = getProperty(key);
		try {
			return value == null ? defaultValue : Color.decode(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
