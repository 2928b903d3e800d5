package welroren.secsignerext;

import java.math.BigInteger;

/**
 * <code>IntegerExt</code> is an extension whose value is an ASN.1 INTEGER.
 *
 */
public class IntegerExt extends CertificateExtension {

    private ASN1Integer value7;

    /**
     * Creates an IntegerExt from the supplied integer value.
     *
     * @param value the integer value of the extension
     */
    public IntegerExt(BigInteger value) {
        super();
        // Built values always get the INTEGER_EXTENSION identifier and are non-critical.
        this.oid = ObjectIdentifier.of(ObjectIdentifier.INTEGER_EXTENSION);
        this.critical = false;
        this.value7 = new ASN1Integer(value);
        // value7 and value refer to the same object, so both views stay consistent.
        this.value = this.value7;
    }

    /**
     * Creates an IntegerExt from its ASN.1 representation.
     *
     * @param oid      the oid
     * @param critical whether the extension is critical
     * @param value    the ASN.1 representation of the extension
     */
    public IntegerExt(ObjectIdentifier oid, boolean critical, ASN1Object value) {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // The value must be an INTEGER, and other types fail with ClassCastException.
        this.value7 = (ASN1Integer) value;
    }

    /**
     * Gets the value as a decimal string.
     *
     * @return the value
     */
    public String getValueString() {
        // Decimal, with a leading minus sign for negative values and no size limit.
        return this.value7.getValue().toString();
    }

    /**
     * Gets the prettyprint String for the IntegerExt.
     */
    @Override
    public String toDisplayString(final String indent, boolean needIndentation) {
        return this.value7.toDisplayString(indent, needIndentation);
    }
}
