package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A certificate extension with NTP time information: the time, offset, delay,
 * expiration and optional leap events.
 */
public class NtpTimeInfo extends CertificateExtension
{

    /**
     * The NTP time.
     */
    private TimestampInfo ntpTime;

    /**
     * The offset to the reference clock.
     */
    private TimestampInfo offset;

    /**
     * The delay to the reference clock.
     */
    private TimestampInfo delay;

    /**
     * The expiration time.
     */
    private TimestampInfo expiration;

    /**
     * The list of leap events.
     */
    private List<ASN1Object> leapEvents = new ArrayList<ASN1Object>();

    /**
     * Construct the NtpTimeInfo.
     *
     * @param oid is the OID under which this extension is instantiated
     * @param critical flags criticality
     * @param value is the value of the extension
     */
    public NtpTimeInfo(ObjectIdentifier oid, boolean critical, ASN1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The value must be a SEQUENCE whose first four elements are timestamp sequences in fixed
        // order: time, offset, delay, expiration. Other element types throw ClassCastException.
        ASN1Sequence sequence = (ASN1Sequence) value;
        this.ntpTime   = new TimestampInfo((ASN1Sequence) sequence.get(0));
        this.offset    = new TimestampInfo((ASN1Sequence) sequence.get(1));
        this.delay     = new TimestampInfo((ASN1Sequence) sequence.get(2));
        this.expiration = new TimestampInfo((ASN1Sequence) sequence.get(3));
        
        // A fifth element, when present, holds the leap events; anything after it is ignored.
        if (sequence.size() > 4) {
            // got the events, too
            ASN1Sequence events = (ASN1Sequence) sequence.get(4);
            for (int i = 0; i < events.size(); i++) {
                leapEvents.add(events.get(i));
            }
        }
    }

    /**
     * Get the OID of this extension.
     */
    @Override
    public ObjectIdentifier getOid() {
        // Always returns the NTP time info OID, whatever oid was passed to the constructor.
        return ObjectIdentifier.of(ObjectIdentifier.NTP_TIME_INFO);
    }

    /**
     * Prints each timestamp on its own line, four spaces deeper than the braces.
     */
    @Override
    public String toDisplayString(String indent, boolean doIndentFirst) throws ParseException {
        String level1Indent = indent + "    ";
        StringBuilder buffer = new StringBuilder();

        if (doIndentFirst) {
            buffer.append(indent);
        }

        buffer.append("{\n");
        buffer.append(level1Indent);
        buffer.append("NTP time = ");
        buffer.append(ntpTime.toDisplayString(level1Indent, false) + '\n');
        buffer.append(level1Indent);
        buffer.append("offset = ");
        buffer.append(offset.toDisplayString(level1Indent, false) + '\n');
        buffer.append(level1Indent);
        buffer.append("delay = ");
        buffer.append(delay.toDisplayString(level1Indent, false) + '\n');
        buffer.append(level1Indent);
        buffer.append("expiration = ");
        buffer.append(expiration.toDisplayString(level1Indent, false) + '\n');

        // The leap events block is left out entirely when there are none.
        if (!leapEvents.isEmpty()) {
            buffer.append(level1Indent + "leap events\n" + level1Indent + "{\n");

            for (ASN1Object leapEvent: leapEvents) {
                buffer.append(leapEvent.toDisplayString(level1Indent, true) + "\n");
            }

            buffer.append(level1Indent + "}\n");
        }

        buffer.append(indent + '}');
        return buffer.toString();
    }

}
