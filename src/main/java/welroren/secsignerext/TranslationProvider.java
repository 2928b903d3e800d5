package welroren.secsignerext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The texts by message code in the server's languages, with the translations of a custom theme
 * taking precedence over the message catalogue.
 */
public final class TranslationProvider {

	/** The languages the server offers texts in. */
	public static final List<String> LANGUAGES = List.of("en", "de");

	/** A message code in a text: {@code %<code>%}. */
	private static final Pattern CODE = Pattern.compile("%(\\d{8})%");

	private TranslationProvider() {
	}

	/** @return the text of the code in each language, language to text */
	@NotNull
	public static Map<String, String> getTranslations(@NotNull String code) {
		Map<String, String> texts = new HashMap<>();
		for (String lang : LANGUAGES) {
			texts.put(lang, Messages.getMessage(lang, Integer.parseInt(code)));
		}
		return texts;
	}

	/**
	 * @param data placeholders put into the text, HTML-escaped if isHtml
	 * @param sourceTranslations the theme's texts by code, preferred over the catalogue
	 */
	@NotNull
	public static String translate(@NotNull String code, @Nullable Map<String, String> data, @Nullable String lang, boolean isHtml, @Nullable Map<String, String> sourceTranslations) {
		String text = sourceTranslations != null && sourceTranslations.get(code) != null ? sourceTranslations.get(code)
				: Messages.getMessage(lang == null || lang.isEmpty() ? "en" : lang, Integer.parseInt(code));
		if (data == null || data.isEmpty()) {
			return text;
		}
		return StringUtils.replaceTokens(new StringBuilder(text), data, isHtml).toString();
	}

	/** @return the text with each message code {@code %<code>%} replaced by its translation */
	@NotNull
	public static StringBuilder translateInto(@NotNull CharSequence text, @Nullable String lang, @Nullable Map<String, String> sourceTranslations) {
		Matcher m = CODE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(result, Matcher.quoteReplacement(translate(m.group(1), null, lang, false, sourceTranslations)));
		}
		return m.appendTail(result);
	}
}
