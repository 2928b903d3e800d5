package welroren.secsignerext;

/**
 * Class for extensions whose value is an ASN.1 ENUMERATED.
 *
 */
public class EnumeratedExt extends CertificateExtension {

    /**
     * Represents the value of this extension.
     */
    private ASN1Enumerated value6;


    public EnumeratedExt(final ObjectIdentifier oid, boolean critical, ASN1Object enumerated) {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = enumerated;
        // The value must be an ENUMERATED, and other types fail with ClassCastException.
        this.value6 = (ASN1Enumerated) enumerated;
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public int getValue() {
        // intValue keeps only the low 32 bits of the value.
        return this.value6.getValue().intValue();
    }

    /**
     * Gets the prettyprint String for the EnumeratedExt.
     */
    @Override
    public String toDisplayString(final String indent, boolean needIndentation) {
        return this.value6.toDisplayString(indent, needIndentation);
    }
}
