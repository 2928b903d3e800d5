package welroren.secsignerext;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

	public static final String[] EMPTY_ARRAY = new String[0];

	private StringUtils() {
	}

	/** @return whether the text is null or has no characters */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(byte[] b) {
		return b == null || b.length == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static boolean isNotEmpty(byte[] b) {
		return !isEmpty(b);
	}

	/** @return whether the text is null or has only white space */
	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().isBlank();
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	/** @return whether one of the texts is null or empty */
	public static boolean isAnyEmpty(String... values) {
		for (String v : values) {
			if (isEmpty(v)) {
				return true;
			}
		}
		return false;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String emptyToNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** @return the trimmed text, or null when it is null or blank */
	public static String trimToNull(String s) {
		return isBlank(s) ? null : s.trim();
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String defaultIfEmpty(String s, String defaultValue) {
		return isEmpty(s) ? defaultValue : s;
	}

	/** @return the first of the texts that is not empty, or null */
	public static String firstNotEmpty(String... values) {
		for (String v : values) {
			if (isNotEmpty(v)) {
				return v;
			}
		}
		return null;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqualIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** @return whether the text contains the part; false when either is null */
	public static boolean contains(String s, String part) {
		return s != null && part != null && s.contains(part);
	}

	public static boolean containsIgnoreCase(String s, String part) {
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}

	/** @return the text cut to at most maxLength characters */
	public static String truncate(String s, int maxLength) {
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	/** @return whether the text is not empty and has only the digits 0-9 */
	public static boolean isNumeric(String s) {
		return isNotEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	/** @return whether the text is not empty and has only hex digits */
	public static boolean isHex(String s) {
		return isNotEmpty(s) && s.chars().allMatch(c -> Character.digit(c, 16) >= 0);
	}

	/** @return whether the bytes start with the PDF header {@code %PDF-} */
	public static boolean isPdf(byte[] data) {
		return data != null && data.length >= 5 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
	}

	/**
	 * @return whether the bytes start like a PDF, ZIP, PNG, JPEG or XML file
	 */
	public static boolean isKnownHeader(byte[] header) {
		if (header == null || header.length < 4) {
			return false;
		}
		String h = new String(header, 0, 4, StandardCharsets.ISO_8859_1);
		return h.equals("%PDF") || h.equals("PK\u0003\u0004") || h.equals("\u0089PNG") || h.startsWith("\u00FF\u00D8\u00FF")
				|| h.equals("<?xm");
	}

	public static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** @return the parts of the text between the separators; empty for null */
	public static String[] split(String s, char separator) {
		if (s == null) {
			return EMPTY_ARRAY;
		}
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(EMPTY_ARRAY);
	}

	/** @return the parts between the separators, each mapped, without empty ones if asked */
	public static String[] split(String s, char separator, boolean skipEmpty, java.util.function.UnaryOperator<String> mapper) {
		List<String> parts = new ArrayList<>();
		for (String part : split(s, separator)) {
			part = mapper.apply(part);
			if (!skipEmpty || !isEmpty(part)) {
				parts.add(part);
			}
		}
		return parts.toArray(EMPTY_ARRAY);
	}

	/** @return the text without surrounding white space; null stays null */
	public static String normalize(String s) {
		return s == null ? null : s.strip();
	}

	/** @return the text with every occurrence of target replaced; null stays null */
	public static String replace(String s, String target, String replacement) {
		return s == null || isEmpty(target) ? s : s.replace(target, replacement);
	}

	/** @return the text with the HTML special characters escaped */
	public static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** @return the text with each run of repeated parts (e.g. "//") cut to one part */
	public static String collapseRepeated(String s, String part) {
		String doubled = part + part;
		while (s.contains(doubled)) {
			s = s.replace(doubled, part);
		}
		return s;
	}

	/** @return the trimmed text without one pair of enclosing double quotes */
	public static String unquote(String s) {
		String t = s.trim();
		return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
	}

	public static String removePrefix(String s, String prefix) {
		return s != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	/** @return the text without all trailing occurrences of the suffix */
	public static String removeTrailing(String s, String suffix) {
		while (s != null && !suffix.isEmpty() && s.endsWith(suffix)) {
			s = s.substring(0, s.length() - suffix.length());
		}
		return s;
	}

	public static String ensureEndsWith(String s, String suffix) {
		return s.endsWith(suffix) ? s : s + suffix;
	}

	public static String decode(byte[] data, String charset) {
		return decode(data, 0, data.length, charset);
	}

	/** @return the bytes in the range decoded with the charset (UTF-8 when null) */
	public static String decode(byte[] data, int offset, int length, String charset) {
		return new String(data, offset, length, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
	}
}
