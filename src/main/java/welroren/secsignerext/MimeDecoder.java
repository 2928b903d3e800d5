/*
 * Replaces RFC 2047 encoded words in a header value with their text. Whitespace between adjacent
 * words is removed first, then each word's bytes are decoded as Base64 or Q and read in its
 * charset; any failure keeps that word unchanged.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Decodes RFC 2047 encoded words ("=?charset?B|Q?text?=") in mail header values. Words that
 * cannot be decoded are left as they are.
 */
public final class MimeDecoder {

	private static final Pattern encodedWord = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");
	private static final Pattern gapBetweenWords = Pattern.compile("(\\?=)\\s+(=\\?)");

	private MimeDecoder() {
	}

	@Nullable
	public static String decode(@Nullable String text) {
		if (text == null || !text.contains("=?")) {
			return text;
		}
		// whitespace between two adjacent encoded words is not part of the text
		Matcher m = encodedWord.matcher(gapBetweenWords.matcher(text).replaceAll("$1$2"));
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String decoded;
			try {
				// Drops an RFC 2231 language suffix such as "*en" from the charset name before the
				// lookup.
				String charset = m.group(1).replaceAll("\\*.*$", "");
				byte[] bytes = m.group(2).equalsIgnoreCase("B") ? Base64.getMimeDecoder().decode(m.group(3))
						: decodeQ(m.group(3));
				decoded = new String(bytes, Charset.forName(charset));
			} catch (RuntimeException e) {
				// Unknown charsets, bad Base64 and bad hex in Q all throw runtime exceptions,
				// which fall back to the raw word.
				decoded = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(decoded));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static byte[] decodeQ(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '_') {
				out.write(' ');
			} else if (c == '=' && i + 2 < text.length()) {
				out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return out.toByteArray();
	}
}
