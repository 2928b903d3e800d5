package welroren.secsignerext;

import java.util.Locale;

/**
 * Brings text into the form the archive search compares: lower case, white space runs as one space,
 * no surrounding space.
 */
public final class TextNormalizer {

	private TextNormalizer() {
	}

	/** For example, " Jane\n DOE " gives "jane doe"; null stays null. */
	public static String normalize(String text) {
		return text == null ? null : StringUtils.compress(text).toLowerCase(Locale.ROOT);
	}
}
