package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ASN.1 time: UTCTime or GeneralizedTime, in UTC with seconds.
 */
public class Asn1Time extends ASN1Object {

    private final Date date;

    private final boolean utc;

    /**
     * @param date the time
     * @param utc true for a UTCTime (two-digit year), false for a GeneralizedTime
     */
    public Asn1Time(Date date, boolean utc) {
        this.date = new Date(date.getTime() / 1000 * 1000);
        this.utc = utc;
    }

    /** Reads the content of a UTCTime (utc true, tag 23) or GeneralizedTime (tag 24). */
    static Asn1Time parse(byte[] content, boolean utc) throws ParseException {
        String s = new String(content, StandardCharsets.US_ASCII).replaceAll("\\.[0-9]*", "");
        String zone = "+0000";
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1);
        } else if (s.length() > 5 && (s.charAt(s.length() - 5) == '+' || s.charAt(s.length() - 5) == '-')) {
            zone = s.substring(s.length() - 5);
            s = s.substring(0, s.length() - 5);
        }
        // a UTCTime tag holding fourteen digits is read as a GeneralizedTime
        utc &= s.length() < 14;
        String pattern = (utc ? "yyMMddHHmmss" : "yyyyMMddHHmmss").substring(0, s.length());
        SimpleDateFormat format = new SimpleDateFormat(pattern + "Z");
        if (utc) {
            format.set2DigitYearStart(new Date(-631152000000L)); // years 50..99 are 1950..1999
        }
        return new Asn1Time(format.parse(s + zone), utc);
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        writeTlv(out, 0, utc ? 23 : 24, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + this;
    }

    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
