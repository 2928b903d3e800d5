package welroren.secsignerext;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

	/**
	 * Hides all but the given number of characters of the text, e.g. ("1701234567", 3, true, '*', 5)
	 * gives "*****567".
	 *
	 * @param visible the number of characters kept
	 * @param keepEnd true to keep the last characters, false to keep the first
	 * @param maxMask the most mask characters put in place of the hidden ones
	 * @return the masked text; null or a text not longer than {@code visible} unchanged
	 */
	public static String mask(String s, int visible, boolean keepEnd, char maskChar, int maxMask) {
		if (s == null || s.length() <= visible) {
			return s;
		}
		String masked = String.valueOf(maskChar).repeat(Math.max(0, Math.min(s.length() - visible, maxMask)));
		return keepEnd ? masked + s.substring(s.length() - visible) : s.substring(0, visible) + masked;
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
	 * @return whether the bytes are a signature container: CMS/PKCS#7 (a DER sequence), a ZIP
	 *         container (ASiC) or XML; with a marker, only when the marker text occurs in the bytes
	 */
	public static boolean isContainerData(byte[] data, String marker) {
		if (data == null || data.length < 4) {
			return false;
		}
		String h = new String(data, 0, 4, StandardCharsets.ISO_8859_1);
		boolean container = (data[0] == 0x30 && (data[1] & 0xFF) >= 0x80) || h.equals("PK\u0003\u0004") || h.equals("<?xm");
		return container && (marker == null || new String(data, StandardCharsets.ISO_8859_1).contains(marker));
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

	/**
	 * @param rootElement name the root element must have, or null for any
	 * @return whether the bytes (UTF-8, BOM and white space skipped) start with an XML tag
	 */
	public static boolean looksLikeXml(byte[] data, String rootElement) {
		if (data == null) {
			return false;
		}
		String head = new String(data, 0, Math.min(data.length, 4096), StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
		return head.startsWith("<") && (rootElement == null || head.matches("(?s).*<([\\w.-]+:)?" + java.util.regex.Pattern.quote(rootElement) + "[\\s/>].*"));
	}

	public static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * @return the non-empty parts of the text between the separators (adjacent separators count as
	 *         one, so "=subject=Hello" gives "subject" and "Hello"); empty for null
	 */
	public static String[] split(String s, char separator) {
		List<String> parts = new ArrayList<>();
		for (String part : splitAll(s, separator)) {
			if (!part.isEmpty()) {
				parts.add(part);
			}
		}
		return parts.toArray(EMPTY_ARRAY);
	}

	/** @return the parts of the text between the separators, empty ones included; empty for null */
	private static String[] splitAll(String s, char separator) {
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
		for (String part : splitAll(s, separator)) {
			part = mapper.apply(part);
			if (!skipEmpty || !isEmpty(part)) {
				parts.add(part);
			}
		}
		return parts.toArray(EMPTY_ARRAY);
	}

	/**
	 * Cuts the text into trimmed segments of at most maxLength characters, at the separators where
	 * possible; a part longer than maxLength is cut within. Empty segments are left out.
	 */
	public static List<String> split(String s, int maxLength, char separator) {
		List<String> segments = new ArrayList<>();
		StringBuilder segment = new StringBuilder();
		for (String part : split(s, separator)) {
			if (segment.length() > 0 && segment.length() + 1 + part.length() > maxLength) {
				addTrimmed(segments, segment.toString());
				segment.setLength(0);
			}
			if (segment.length() > 0) {
				segment.append(separator);
			}
			segment.append(part);
			while (maxLength > 0 && segment.length() > maxLength) {
				addTrimmed(segments, segment.substring(0, maxLength));
				segment.delete(0, maxLength);
			}
		}
		addTrimmed(segments, segment.toString());
		return segments;
	}

	private static void addTrimmed(List<String> segments, String segment) {
		if (!segment.isBlank()) {
			segments.add(segment.trim());
		}
	}

	/** @return the pattern with {0}, {1}, ... replaced by the arguments; null stays null */
	public static String format(String pattern, String[] args) {
		if (pattern == null) {
			return null;
		}
		for (int i = 0; i < args.length; i++) {
			pattern = pattern.replace("{" + i + "}", nullToEmpty(args[i]));
		}
		return pattern;
	}

	/**
	 * @return the text for HTML display: HTML escaped unless keepHtml, line breaks as HTML line
	 *         breaks unless keepLineBreaks; null stays null
	 */
	public static String format(String text, boolean keepHtml, boolean keepLineBreaks) {
		String s = keepHtml ? text : escapeHtml(text);
		return keepLineBreaks ? s : toHtmlLineBreaks(s);
	}

	/** @return the text without surrounding white space; null stays null */
	public static String normalize(String s) {
		return s == null ? null : s.strip();
	}

	/** @return the text without surrounding blanks, control characters and the markup characters {@code <>"'}, for showing a value from outside; null stays null */
	public static String sanitize(String s) {
		return s == null ? null : s.replaceAll("[\\p{Cntrl}<>\"']", "").strip();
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

	public static String defaultIfNull(String s, String defaultValue) {
		return s == null ? defaultValue : s;
	}

	public static boolean endsWith(String s, String suffix) {
		return s != null && suffix != null && s.endsWith(suffix);
	}

	/** @return whether the text is "true", in any case */
	public static boolean isTrue(String s) {
		return "true".equalsIgnoreCase(trim(s));
	}

	public static String wrap(String s, char open, char close) {
		return open + s + close;
	}

	public static String join(String[] parts, char separator) {
		return String.join(String.valueOf(separator), parts);
	}

	public static String join(Collection<?> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object p : parts) {
			sb.append(first ? "" : separator).append(p);
			first = false;
		}
		return sb.toString();
	}

	/** @return the parts that are not empty */
	public static String[] removeEmpty(String[] parts) {
		return java.util.Arrays.stream(parts).filter(StringUtils::isNotEmpty).toArray(String[]::new);
	}

	/** @return the text between the first open character and the next close character, or null */
	public static String substringBetween(String s, char open, char close) {
		int i = s == null ? -1 : s.indexOf(open);
		int j = i < 0 ? -1 : s.indexOf(close, i + 1);
		return j < 0 ? null : s.substring(i + 1, j);
	}

	/** @return the text without the first of the prefixes it starts with */
	public static String removePrefixes(String s, String[] prefixes) {
		for (String p : prefixes) {
			if (s != null && s.startsWith(p)) {
				return s.substring(p.length());
			}
		}
		return s;
	}

	/** @return Base64 text without its trailing "=" padding */
	public static String removePadding(String s) {
		return removeTrailing(s, "=");
	}

	/** @return the text with "\r\n" and "\r" line breaks as "\n" */
	public static String normalizeLineBreaks(String s) {
		return s == null ? null : s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** @return the text with its line breaks as HTML line breaks */
	public static String toHtmlLineBreaks(String s) {
		return s == null ? null : normalizeLineBreaks(s).replace("\n", "<br>\n");
	}

	/** @return the text with runs of more than max blank lines cut to max */
	public static String limitBlankLines(String s, int max) {
		return s == null ? null : normalizeLineBreaks(s).replaceAll("\n([ \t]*\n){" + (max + 1) + ",}", "\n".repeat(max + 1));
	}

	/** @return the text of HTML: tags dropped, line breaks for br and block ends, entities decoded */
	public static String htmlToText(String html) {
		if (html == null) {
			return null;
		}
		String t = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|li|h\\d|tr)>", "\n").replaceAll("<[^>]*>", "");
		return unescapeXml(t.replace("&nbsp;", " "));
	}

	/** @return the text with the five XML special characters escaped */
	public static String escapeXml(String s) {
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** @return the text with the XML entities of the five special characters and "&#39;" decoded */
	public static String unescapeXml(String s) {
		return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	// Page patterns: tokens such as "%name%" are replaced by values; a section is the text from a
	// marker to the next occurrence of the same marker.

	public static StringBuilder replaceTokens(StringBuilder sb, Map<String, ?> values) {
		return replaceTokens(sb, values, null, false);
	}

	public static StringBuilder replaceTokens(StringBuilder sb, Map<String, ?> values, boolean escapeHtml) {
		return replaceTokens(sb, values, null, escapeHtml);
	}

	/**
	 * Replaces every occurrence of each token (a key of the map) by its value; null gives "".
	 * Longer tokens go first, so a token inside another one (OTP in OTP_LINK) leaves it whole.
	 *
	 * @param replaced collects the tokens that occurred, or null
	 * @param escapeHtml whether the values are HTML-escaped
	 * @return sb
	 */
	public static StringBuilder replaceTokens(StringBuilder sb, Map<String, ?> values, Set<String> replaced, boolean escapeHtml) {
		List<Map.Entry<String, ?>> entries = new ArrayList<>(values.entrySet());
		entries.sort((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()));
		for (Map.Entry<String, ?> e : entries) {
			int i = sb.indexOf(e.getKey());
			if (i >= 0) {
				String v = e.getValue() == null ? "" : e.getValue().toString();
				v = escapeHtml ? escapeHtml(v) : v;
				for (; i >= 0; i = sb.indexOf(e.getKey(), i + v.length())) {
					sb.replace(i, i + e.getKey().length(), v);
				}
				if (replaced != null) {
					replaced.add(e.getKey());
				}
			}
		}
		return sb;
	}

	public static StringBuilder replaceEverywhere(StringBuilder sb, Map<String, ?> values) {
		return replaceEverywhere(sb, values, false);
	}

	/**
	 * Replaces every occurrence of each token by its value; null gives "".
	 */
	public static StringBuilder replaceEverywhere(StringBuilder sb, Map<String, ?> values, boolean escapeHtml) {
		for (Map.Entry<String, ?> e : values.entrySet()) {
			String v = e.getValue() == null ? "" : e.getValue().toString();
			v = escapeHtml ? escapeHtml(v) : v;
			for (int i = sb.indexOf(e.getKey()); i >= 0; i = sb.indexOf(e.getKey(), i + v.length())) {
				sb.replace(i, i + e.getKey().length(), v);
			}
		}
		return sb;
	}

	/**
	 * Cuts every section of the marker, markers included; a marker without a partner is removed alone.
	 */
	public static StringBuilder removeSection(StringBuilder sb, String marker) {
		for (int start = sb.indexOf(marker); start >= 0; start = sb.indexOf(marker, start)) {
			int end = sb.indexOf(marker, start + marker.length());
			sb.delete(start, end < 0 ? start + marker.length() : end + marker.length());
		}
		return sb;
	}

	/**
	 * Removes the markers where they mark an element, inside its tag or a comment (after a "&lt;"
	 * that no "&gt;" closes before the marker), keeping the text between them; a marker in the
	 * page's text stays.
	 */
	public static StringBuilder removeMarkers(StringBuilder sb, Collection<String> markers) {
		for (String m : markers) {
			for (int i = sb.indexOf(m); i >= 0; i = sb.indexOf(m, i)) {
				if (sb.lastIndexOf("<", i) > sb.lastIndexOf(">", i)) {
					sb.delete(i, i + m.length());
				} else {
					i += m.length();
				}
			}
		}
		return sb;
	}

	/** Appends the text; null appends nothing. */
	public static StringBuilder appendBlock(StringBuilder sb, CharSequence text) {
		return text == null ? sb : sb.append(text);
	}

	/** Appends each of the parts. */
	public static StringBuilder appendAll(StringBuilder sb, Collection<String> parts) {
		parts.forEach(sb::append);
		return sb;
	}

	/** @return s without each occurrence of the search text that directly precedes one of the characters */
	public static String replaceChars(String s, String search, char[] followers) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = sb.indexOf(search); i >= 0; i = sb.indexOf(search, i + 1)) {
			int next = i + search.length();
			if (next < sb.length() && new String(followers).indexOf(sb.charAt(next)) >= 0) {
				sb.delete(i, next);
				i--;
			}
		}
		return sb.toString();
	}

	/** @return s trimmed, with each run of whitespace turned into one blank; null stays null. */
	public static String compress(String s) {
		return s == null ? null : s.trim().replaceAll("\\s+", " ");
	}

	/**
	 * @return the authorization code handed out for a ticket: the URL-safe Base64 of the ticket's
	 *         SHA-256 hash, so the code names the ticket without revealing it
	 */
	public static String toAuthCode(String ticket) {
		try {
			byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(ticket.getBytes(StandardCharsets.UTF_8));
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
