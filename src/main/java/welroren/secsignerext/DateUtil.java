package welroren.secsignerext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides some helpful methods for date parsing/formatting.
 */
public final class DateUtil {

    /**
     * Try to parse the given String into a Date object. The formats below are supported. The
     * examples reference 18. November 2015, 4:20:36 pm<br>
     * (MEZ):<br>
     * <br>
     *
     * <pre>
     *     18.11.2015 16:20:36
     *     18.11.2015 16:20
     *     18.11.2015
     *     18.1.2015
     *     18.11.2015
     *     1.1.2015
     *     2015/11/18 16:20:36
     *     2015/11/18 16:20
     *     2015/11/18
     *     11/18/2015
     *     1/11/2015
     *     20151118
     *     2015-11-18T16:20:36.000Z
     *     2015-11-18 16:20:36.000
     *     2015-11-18T16:20:00.000Z
     *     2015-11-18T16:00:00.000Z
     *     2015-11-18T00:00:00.000Z
     *     2015-11-18T00:00:00.000+01:14
     *     2015-11-18
     *     1447859611000
     * </pre>
     *
     * @param dateToParse date to parse
     * @return the parsed date or null, if dateToParse is null or shorter than two characters
     * @throws ParseException if the pattern is not supported (or someone checks in nasty inputs ;-)
     */
    public static Date parseDate(String dateToParse) throws ParseException {
        if (dateToParse == null || dateToParse.length() < 2) return null;

        // Each call builds its own SimpleDateFormat, since instances are not thread-safe. When
        // parsing, a year field of other than two letters takes the digits as written, so the
        // "yyy" patterns read 2015 just like "yyyy".
        SimpleDateFormat sdf;

        // first handle the formats containing dots
        if (dateToParse.charAt(1) == '.' || (dateToParse.length() > 2 && dateToParse.charAt(2) == '.')) {

            // dd.MM.yyyy HH:mm:ss -> 18.11.2015 16:20:36
            if (dateToParse.matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}"))
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            // dd.MM.yyyy HH:mm -> 18.11.2015 16:20
            else if (dateToParse.matches("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}"))
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

            // dd.MM.yyyy -> 18.11.2015
            else if (dateToParse.matches("\\d{2}\\.\\d{2}\\.\\d{4}"))
                sdf = new SimpleDateFormat("dd.MM.yyyy");

            // dd.M.yyyy -> 18.1.2015
            else if (dateToParse.matches("\\d{2}\\.\\d{1}\\.\\d{4}"))
                sdf = new SimpleDateFormat("dd.M.yyyy");

            // d.MM.yyyy -> 1.11.2015
            else if (dateToParse.matches("\\d{1}\\.\\d{2}\\.\\d{4}"))
                sdf = new SimpleDateFormat("d.MM.yyyy");

            // d.M.yyyy -> 1.1.2015
            else if (dateToParse.matches("\\d{1}\\.\\d{1}\\.\\d{4}"))
                sdf = new SimpleDateFormat("d.M.yyyy");

            // unknown german format
            else
                throw new ParseException("Cannot parse given date because it has an unknown (german) format: "+dateToParse, 3);
        }

        // formats containing slashes
        else if ((dateToParse.length() > 4 && dateToParse.charAt(4) == '/') || (dateToParse.length() > 2 && dateToParse.charAt(2) == '/')) {

            // yyyy/MM/dd HH:mm:ss -> 2015/11/18 16:20:36
            if (dateToParse.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"))
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            // yyyy/MM/dd HH:mm -> 2015/11/18 16:20
            else if (dateToParse.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"))
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            // yyyy/MM/dd -> 2015/11/18
            else if (dateToParse.matches("\\d{4}/\\d{2}/\\d{2}"))
                sdf = new SimpleDateFormat("yyyy/MM/dd");

            // M/dd/yyy -> 1/18/2015
            else if (dateToParse.matches("\\d{1}/\\d{2}/\\d{4}"))
                sdf = new SimpleDateFormat("M/dd/yyy");

            // MM/dd/yyy -> 11/18/2015
            else if (dateToParse.matches("\\d{2}/\\d{2}/\\d{4}"))
                sdf = new SimpleDateFormat("MM/dd/yyy");

            // unknown english format
            else
                throw new ParseException("Cannot parse given date because it has an unknown (english) format: "+dateToParse, 6);
        }

        // yyyy-MM-dd..
        else if (dateToParse.length() > 4 && dateToParse.charAt(4) == '-') {

            // Exactly ten characters means a bare date such as 2015-11-18. Longer inputs are told
            // apart by a fraction dot and a '+' offset.
            if (dateToParse.length() == 10)
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            else if (dateToParse.indexOf('.') > -1) {
                // A space selects the pattern without an offset. Any other input here ends in an
                // offset read by XXX, e.g. +01:14, -05:00 or Z.
                if (dateToParse.indexOf('+') > -1)
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                else if (dateToParse.contains(" "))
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                else
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            } else {
                if (dateToParse.indexOf('+') > -1)
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                else
                    sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            }

        }
        // 20151118
        else if (dateToParse.length() == 8) {
            // This test comes before the digits-only test, so every eight-character input reaching
            // here is read as yyyyMMdd, even an eight-digit millisecond value.
            sdf = new SimpleDateFormat("yyyyMMdd");
        }
        // 1447859611000
        else if (dateToParse.matches("[0-9]+")) {
            // Digits beyond the long range make parseLong throw NumberFormatException, which is
            // unchecked and not a ParseException.
            long millis = Long.parseLong(dateToParse);
            return new Date(millis);
        }
        // error case
        else
            throw new ParseException("Cannot parse given date because it has an unknown format: "+dateToParse, 12);

        // The regular expressions above only choose the pattern. SimpleDateFormat is lenient by
        // default, so out-of-range fields roll over: 32.01.2015 parses as 1 February 2015.
        // parse(String) also ignores trailing text after the pattern, and in the dash branch
        // nothing checks the whole input.
        return sdf.parse(dateToParse);
    }

    public static void validateDatePattern(String datePattern) {
        try {
            // The instance is discarded; only the constructor's pattern check matters. A null
            // pattern throws NullPointerException, which is not wrapped.
            new SimpleDateFormat(datePattern);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Error while validating the date format pattern " + datePattern + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    public static String toPdfDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
        String formattedDate = "D:" + sdf.format(date);
        // Z formats the offset as +0100. Quoting its last two digits gives, for example,
        // D:20151118162036+01'00'.
        return formattedDate.substring(0, formattedDate.length() - 2) + "'" + formattedDate.substring(formattedDate.length() - 2) + "'";
    }

    @NotNull
    public static Date addDays(@Nullable Date date, int days) {
        if (date == null) date = new Date();

        // For zero, the given Date object itself is returned rather than a copy, so later changes
        // to it show in the result.
        if (days == 0) return date;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        // Arithmetic runs in the default time zone. Adding days keeps the wall-clock time, so a
        // step across a daylight-saving change spans 23 or 25 hours. Month and year carry over: 30
        // November + 2 days gives 2 December.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    @NotNull
    public static Date addHours(int hours) {
        return addHours(new Date(), hours);
    }

    @NotNull
    public static Date addHours(@Nullable Date date, int hours) {
        if (date == null) date = new Date();

        if (hours == 0) return date;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        // Hours carry into the day: 23:00 + 2 gives 01:00 on the next day.
        cal.add(Calendar.HOUR_OF_DAY, hours);
        return cal.getTime();
    }

    @NotNull
    public static Date addMinutes(int minutes) {
        return addMinutes(new Date(), minutes);
    }

    @NotNull
    public static Date addMinutes(@Nullable Date date, int minutes) {
        if (date == null) date = new Date();
        if (minutes == 0) return date;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    @NotNull
    public static Date addSeconds(int seconds) {
        // A new GregorianCalendar starts at the current time, which is why this form takes no
        // date.
        if (seconds == 0) return new Date(); // use current time

        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    /**
     * Parse date in ISO date format 'yyyy-MM-dd' followed by a time zone offset.
     *
     * @param xmlDate a date in 'yyyy-MM-dd' format followed by a time zone offset
     * @return the parsed date
     * @throws ParseException if the date cannot be parsed
     */
    public static Date parseXmlDate(String xmlDate) throws ParseException {
        // remove the colon of a trailing time zone offset like +01:00
        if (xmlDate.charAt(xmlDate.length() - 3) == ':') {
            // The colon of a trailing offset is dropped: 2015-11-18+01:00 becomes 2015-11-18+0100,
            // the form Z parses. Inputs shorter than three characters throw
            // StringIndexOutOfBoundsException here.
            xmlDate = xmlDate.substring(0, xmlDate.length() - 3) + xmlDate.substring(xmlDate.length() - 2);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddZZZZZ");

        try {
            return sdf.parse(xmlDate);

        } catch (ParseException e) {
            // The rethrown exception carries offset 0, not the position where parsing stopped.
            throw new ParseException("Invalid XML date: " + xmlDate + ": " + e.getMessage(), 0);
        }
    }

    /**
     * Parses date-time in format 'yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ' or  'yyyy-MM-dd'T'HH:mm:ssZZZZZ'.
     *
     * @param xmlDateTime date in format 'yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ' or  'yyyy-MM-dd'T'HH:mm:ssZZZZZ'
     * @return the parsed date
     * @throws ParseException if the date-time cannot be parsed
     */
    public static Date parseXmlDateTime(String xmlDateTime) throws ParseException {
        SimpleDateFormat sdf;

        // remove the colon of a trailing time zone offset like +01:00
        if (xmlDateTime.charAt(xmlDateTime.length() - 3) == ':') {
            xmlDateTime = xmlDateTime.substring(0, xmlDateTime.length() - 3) + xmlDateTime.substring(xmlDateTime.length() - 2);
        }

        // A dot anywhere after index 0 selects the millisecond pattern.
        if (xmlDateTime.indexOf('.') > 0) sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        else sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        try {
            return sdf.parse(xmlDateTime);
        } catch (ParseException e) {
            throw new ParseException("Invalid XML dateTime: " + xmlDateTime + ": " + e.getMessage(), 0);
        }
    }

    public static boolean isSameInstant(Date d1, Date d2) {
        // This also makes two nulls equal. Exactly one null gives false.
        if (d1 == d2) return true;
        if (d1 == null || d2 == null) return false;

        // Only milliseconds are compared, so different Date objects or subclasses with the same
        // time count as the same instant.
        return d1.getTime() == d2.getTime();
    }

    // yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
    // 2016-11-24T15:15:16.004Z
    public static String formatIsoMillis(@NotNull Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * Formats the given date as a "short" date and time string with the given locale.
     *
     * @param date   date to format
     * @param locale locale to use, not null
     * @return string with the localized date and time
     */
    public static String formatShortDateTime(@NotNull Date date, @NotNull Locale locale) {
        // Converting through getTime() instead of toInstant() also works for java.sql.Date, whose
        // toInstant throws UnsupportedOperationException. The system default zone decides the
        // shown time.
        return DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.SHORT)
                .withLocale(locale)
                .format(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()));
    }

    /**
     * Formats the given date as "medium" date and time string with the given local.
     *
     * @param date   date to format
     * @param locale locale to use, not null
     * @return string with the localized date and time
     */
    public static String formatDateTime(@NotNull Date date, @NotNull Locale locale) {
        // A new DateFormat is created on each call because DateFormat instances are not
        // thread-safe. The default time zone applies.
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        return fmt.format(date);
    }

    /**
     * Adds a number of months to the given date and returns the result.
     *
     * @param date   date to which months are to be added
     * @param months number of months to add
     * @return new date with the months already added
     */
    public static Date addMonths(Date date, int months) {
        LocalDateTime dt = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // plusMonths clamps to the last valid day: 31 January + 1 month gives 28 or 29 February.
        // Working on local date-time keeps the wall-clock time across daylight-saving changes.
        LocalDateTime newDt = dt.plusMonths(months);
        // A local time that falls inside a daylight-saving gap is moved forward by atZone.
        return Date.from(newDt.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Checks if the current date now is between the two specified dates.
     *
     * @param dateFrom from date, comparison is exclusive. May be null which means "now or earlier, no matter how much".
     * @param dateTo   to date, comparison is exclusive. May be null which means "now or later, no matter how much".
     * @return {@code true} if now is between the specified dates
     */
    public static boolean isNowBetween(Date dateFrom, Date dateTo) {
        // Both bounds are exclusive, so a bound equal to now gives false. With both bounds null
        // the result is true, and with dateFrom after dateTo it is always false.
        Date now = new Date();
        boolean result = true;

        if (dateFrom != null) {
            result = dateFrom.before(now);
            if (dateTo != null) {
                result = result && dateTo.after(now);
            }
        } else if (dateTo != null) {
            result = dateTo.after(now);
        }
        return result;
    }


}
