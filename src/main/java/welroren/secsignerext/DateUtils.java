package welroren.secsignerext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Date arithmetic, parsing and formatting.
 */
public final class DateUtils {

	/** Formats {@link #parseDate(String)} accepts, tried in this order. */
	private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy"};

	private DateUtils() {
	}

	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	/** @return now plus the given number of days (negative: in the past) */
	public static Date addDays(int days) {
		return addDays(new Date(), days);
	}

	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	/** @return now plus the given number of minutes */
	public static Date addMinutes(int minutes) {
		return add(new Date(), Calendar.MINUTE, minutes);
	}

	/** @return now plus the given number of seconds */
	public static Date addSeconds(int seconds) {
		return add(new Date(), Calendar.SECOND, seconds);
	}

	/** @return whether now lies between the two dates (inclusive); a null bound is open */
	public static boolean isNowBetween(Date from, Date to) {
		Date now = new Date();
		return (from == null || !now.before(from)) && (to == null || !now.after(to));
	}

	/**
	 * Parses an ISO-8601 date-time with offset, or a date in one of {@link #PARSE_PATTERNS} in the
	 * default time zone.
	 */
	public static Date parseDate(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("No date given", 0);
		}
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			// not a date-time with offset
		}
		for (String pattern : PARSE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(text, pos);
			if (date != null && pos.getIndex() == text.length()) {
				return date;
			}
		}
		throw new ParseException("Unparseable date: " + text, 0);
	}

	/** Parses an xs:dateTime value. */
	public static Date parseXmlDateTime(String text) throws ParseException {
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
		} catch (IllegalArgumentException | DatatypeConfigurationException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	/** @return the date as a PDF date string, e.g. {@code D:20240131120000+01'00'} */
	public static String toPdfDate(Date date) {
		String s = new SimpleDateFormat("yyyyMMddHHmmssZ").format(date);
		return "D:" + s.substring(0, 17) + "'" + s.substring(17, 19) + "'";
	}

	/** @return the date as ISO-8601 with milliseconds and offset, or null for null */
	public static String formatIsoMillis(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date);
	}

	public static String formatShortDateTime(Date date, Locale locale) {
		return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format(date);
	}

	/**
	 * @throws IllegalArgumentException if the text is not a valid date format pattern
	 */
	public static void validatePattern(String pattern) {
		new SimpleDateFormat(pattern);
	}
}
