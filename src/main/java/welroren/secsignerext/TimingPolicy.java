package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A certificate extension with the policy IDs of a timing policy and its optional
 * maximum offset and delay.
 */
public class TimingPolicy extends CertificateExtension
{

    /**
     * The policy IDs that apply.
     */
    private List<ASN1Object> policyIds = new ArrayList<ASN1Object>();

    /**
     * The maximum offset to the reference clock, if present.
     */
    private TimestampInfo maxOffset;

    /**
     * The maximum delay to the reference clock, if present.
     */
    private TimestampInfo maxDelay;

    /**
     * Construct the TimingPolicy.
     *
     * @param oid is the OID under which this extension is instantiated
     * @param critical flags criticality
     * @param value is the value of the extension
     */
    public TimingPolicy(ObjectIdentifier oid, boolean critical, ASN1Object value) throws ParseException
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        ASN1Sequence sequence = (ASN1Sequence) value;
        
        // The first element is always read as the policy ID sequence, so it must be present.
        ASN1Sequence policies = (ASN1Sequence) sequence.get(0);
        for (int i = 0; i < policies.size(); i++) {
            policyIds.add(policies.get(i));
        }

        // The remaining elements are optional tagged items: tag 0 is the max offset, tag 1 the max
        // delay. A repeated tag overwrites the earlier value.
        for (int i = 1; i < sequence.size(); i++) {
            ASN1TaggedObject item = (ASN1TaggedObject) sequence.get(i);

            int tag = item.getTagNo();

            switch (tag) {
            case 0:
                maxOffset = new TimestampInfo((ASN1Sequence) item.getObject());
                break;

            case 1:
                maxDelay = new TimestampInfo((ASN1Sequence) item.getObject());
                break;

            default:
                // Any other tag aborts the whole parse, with error offset 0.
                throw new ParseException("unknown tag in timing policy: " + tag, 0);

            }
        }
    }

    /**
     * Get the OID of this extension.
     */
    @Override
    public ObjectIdentifier getOid() {
        // Always returns the timing policy OID, whatever oid was passed to the constructor.
        return ObjectIdentifier.of(ObjectIdentifier.TIMING_POLICY);
    }

    @Override
    public String toDisplayString(String indent, boolean doIndentFirst) throws ParseException {
        String level1Indent = indent + "    ";
        // Policy IDs are printed two levels deep, inside the block opened at level one.
        String level2Indent = indent + "        ";
        StringBuilder buffer = new StringBuilder();

        if (doIndentFirst) {
            buffer.append(indent);
        }

        buffer.append("{\n");
        buffer.append(level1Indent + "policy IDs\n" + level1Indent + "{\n");

        for (ASN1Object item: policyIds) {
            buffer.append(item.toDisplayString(level2Indent, true) + "\n");
        }

        buffer.append(level1Indent + "}\n");
        
        // An absent max offset or max delay is left out of the display.
        if (null != maxOffset) {
            buffer.append(level1Indent);
            buffer.append("max offset = ");
            buffer.append(maxOffset.toDisplayString(level1Indent, false) + '\n');
        }
        
        if (null != maxDelay) {
            buffer.append(level1Indent);
            buffer.append("max delay = ");
            buffer.append(maxDelay.toDisplayString(level1Indent, false) + '\n');
        }

        buffer.append(indent + '}');
        return buffer.toString();
    }

}
