package welroren.secsignerext;

import java.text.ParseException;

/**
 * Certificate extension whose value is an ASN.1 integer.
 */
public class DelegatingContent extends CertificateExtension {

    private int limit;

    /**
     * Creates a content object from an ASN value.
     * @param oid The OID for this extension
     * @param critical Whether the content is critical
     * @param value The ASN value containing the integer
     */
    public DelegatingContent(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The value must be an Asn1Integer, otherwise the cast throws ClassCastException. intValue
        // narrows it to int.
        this.limit = ((ASN1Integer) value).getValue().intValue();
    }

    @Override
    public String toDisplayString(String indent, boolean additionalIndent) throws ParseException {
        // The display text comes from the ASN value, not from limit.
        return value.toDisplayString(indent, additionalIndent);
    }
}
