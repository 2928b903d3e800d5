/*
 * Converts a PDF date string, with its D: prefix and one of several time-zone suffix forms, into a
 * Date. The suffix is rewritten to the +hhmm form that SimpleDateFormat's Z pattern reads, or
 * removed when the date carries no offset or a trailing Z. It returns null on empty input or on a
 * parse failure and logs each case.
 */
package welroren.secsignerext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses a PDF date string.
 */
public class PdfDateParser {

    public static Date parseDate(String sigDate) {
        if (StringUtils.isEmpty(sigDate)) {
            Logger.warn("PDF date is null or empty and cannot be parsed.");
            return null;
        }

        String dateOrig = sigDate;
        // When the first character is D or the second is a colon, the first two characters are
        // dropped; otherwise a warning is logged and the string is used unchanged.
        if (sigDate.length() > 1 && (sigDate.charAt(0) == 'D' || sigDate.charAt(1) == ':'))
            sigDate = sigDate.substring(2);
        else
            Logger.warn("PDF date has an invalid format \"" + sigDate + "\" and may not be accepted." );

        int len = sigDate.length();
        SimpleDateFormat format = null;
        // A suffix like +01'00' ends in an apostrophe with another apostrophe four places back,
        // and removing both gives +0100.
        if (len > 3 && sigDate.charAt(len - 1) == '\'' && sigDate.charAt(len - 4) == '\'') {
            // +hh'mm' -> +hhmm
            format = new SimpleDateFormat("yyyyMMddHHmmssZ");
            sigDate = sigDate.substring(0, len - 4) + sigDate.substring(len - 3, len - 1);
        } else {
            if (len > 0 && sigDate.charAt(len - 1) == 'Z') {
                format = new SimpleDateFormat("yyyyMMddHHmmss");
                sigDate = sigDate.substring(0, len - 1);
            } else if (len > 5 && sigDate.charAt(len - 3) == '\''
                    && (sigDate.charAt(len - 6) == '+' || sigDate.charAt(len - 6) == '-')) {
                // +hh'mm -> +hhmm
                format = new SimpleDateFormat("yyyyMMddHHmmssZ");
                // +01'00 has one apostrophe three places from the end and becomes +0100.
                sigDate = sigDate.substring(0, len - 3) + sigDate.substring(len - 2);
            } else if (len > 2 && (sigDate.charAt(len - 3) == '+' || sigDate.charAt(len - 3) == '-')) {
                // +hh -> +hh00
                format = new SimpleDateFormat("yyyyMMddHHmmssZ");
                // A bare +01 or -05 is padded to a full +hhmm offset with 00 minutes.
                sigDate = sigDate + "00";
            } else {
                format = new SimpleDateFormat("yyyyMMddHHmmss");
            }
        }

        // Patterns without Z read the time as GMT; with Z, the offset parsed from the string
        // decides.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(sigDate);
        } catch (Exception e) {
            Logger.error("PDF date could not be parsed: \"" + dateOrig + "\"");
        }

        return null;
    }
}
