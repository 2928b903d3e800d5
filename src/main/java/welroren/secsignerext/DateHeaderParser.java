/*
 * Turns a mail Date header string into a java.util.Date. parse first strips parenthesised comments
 * and collapses whitespace, then tries the strict RFC 1123 formatter and turns to a lenient
 * fallback only if that fails. When both fail, a HeaderParseException wraps the fallback's error.
 */
package welroren.secsignerext;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class DateHeaderParser implements HeaderParser<Date> {

	private static final DateTimeFormatter rfc1123Formatter = DateTimeFormatter.RFC_1123_DATE_TIME;
	/**
	 * Weekday and seconds are optional, names match in any case, and the offset is either +HHMM or
	 * the literal GMT, so "3 Jun 2021 14:05 +0200" is accepted here.
	 */
	private static final DateTimeFormatter fallbackFormatter = new DateTimeFormatterBuilder()
			.parseCaseInsensitive()
			.parseLenient()
			.optionalStart()
			.appendPattern("EEE, ")
			.optionalEnd()
			.appendPattern("d MMM yyyy HH:mm")
			.optionalStart()
			.appendPattern(":ss")
			.optionalEnd()
			.appendLiteral(' ')
			.appendOffset("+HHMM", "GMT")
			.toFormatter(Locale.ENGLISH);

	private final static Pattern whitespacePattern = Pattern.compile("\\s+");
	/**
	 * Matches a parenthesised comment together with the whitespace before it, such as " (CEST)" at
	 * the end of "Thu, 3 Jun 2021 14:05:00 +0200 (CEST)", which neither formatter accepts.
	 */
	private final static Pattern commentPattern = Pattern.compile("\\s*\\([^)]*\\)");

	@Override
	public @NotNull Date parse(@NotNull String dateHeader) throws HeaderParseException {
		// Null input gives a NullPointerException and empty input an IllegalArgumentException, not
		// a HeaderParseException.
		Objects.requireNonNull(dateHeader, "DateHeaderParser.parse: dateHeader must not be null");
		if (StringUtils.isEmpty(dateHeader)) {
			throw new IllegalArgumentException("Cannot parse empty date header");
		}
		// Comments are removed first, then runs of spaces, tabs and line breaks become single
		// spaces. The final trim removes a space left behind when a leading comment was cut.
		String headerWithoutComments = commentPattern.matcher(dateHeader.trim()).replaceAll("");
		headerWithoutComments = whitespacePattern.matcher(headerWithoutComments).replaceAll(" ");
		headerWithoutComments = headerWithoutComments.trim();
		
		ZonedDateTime zdt;
		try {
			zdt = ZonedDateTime.parse(headerWithoutComments, rfc1123Formatter);
		} catch (DateTimeParseException e) {
			try {
				zdt = ZonedDateTime.parse(headerWithoutComments, fallbackFormatter);
			} catch (DateTimeParseException e1) {
				throw new HeaderParseException("Mail date is not in RFC 1123 date format. Parsing with " +
						"fallback formatter failed", e1);
			}
		}

		// The parsed offset is applied here, so 14:05 at +0200 becomes the instant 12:05 UTC.
		return Date.from(zdt.toInstant());
	}

}
