package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Represents the BasicConstraints extension.
 * <p>
 * The basic constraints extension identifies whether the subject of the certificate is a CA and the maximum
 * depth of valid certification paths that include this certificate.
 *
 */
public class BasicConstraintsExt extends CertificateExtension {

    // the SubjectType basic constraint field.
    private boolean ca;

    // the PathLenConstraint basic constraint field.
    private Integer pathLenConstraint;

    /**
     * Creates an instance of the extensions with the supplied value.
     * <p>
     * Calling <code>new
     * BasicConstraintsExt(true, 1)</code> would create an extension for an intermediate Certificate Authority. Calling
     * <code>new BasicConstraintsExt(false, null)</code> would create an extension for an end entity.
     *
     * @param ca                is the certificate a Certificate Authority?
     * @param pathLenConstraint the maximum length of the path to an end entity.
     */
    public BasicConstraintsExt(boolean ca, Integer pathLenConstraint) {
        super();

        this.ca = ca;
        this.pathLenConstraint = pathLenConstraint;
        ASN1Sequence encodedValue = new ASN1Sequence(true);

        // cA is DEFAULT FALSE in X.509 and DER omits default values, so only true is encoded.
        if (ca) {
            encodedValue.add(ASN1Boolean.valueOf(true));
        }
        if (null != pathLenConstraint) {
            // A null constraint leaves the field out, which means no limit on the path length.
            encodedValue.add(new ASN1Integer(BigInteger.valueOf(this.pathLenConstraint.intValue())));
        }
        this.oid = ObjectIdentifier.of(ObjectIdentifier.BASIC_CONSTRAINTS);
        // Always critical when built here. The parsing constructor keeps the given flag.
        this.critical = true;
        this.value = encodedValue;
    }

    /**
     * Creates an instance of the extensions from its ASN.1 representation.
     *
     * @param oid           the OID of the extension
     * @param critical      the critical flag
     * @param encodedValue1 the ASN.1 representation of the extension
     * @throws ParseException if the path length constraint is negative
     * @see #BasicConstraintsExt(boolean, Integer)
     */
    public BasicConstraintsExt(ObjectIdentifier oid, boolean critical, ASN1Object encodedValue1) throws ParseException {
        super();

        this.oid = oid;
        this.critical = critical;
        this.value = encodedValue1;

        ASN1Sequence encodedSequence = (ASN1Sequence) encodedValue1;
        int pos = 0;
        // The boolean is optional, so an INTEGER in first position is read as the path length and
        // ca stays false.
        if ((encodedSequence.size() > pos)
                && (encodedSequence.get(pos) instanceof ASN1Boolean)) {
            final ASN1Boolean isCa = (ASN1Boolean) encodedSequence.get(pos);
            this.ca = isCa.getValue();
            pos++;
        }
        if (encodedSequence.size() > pos) {
            final ASN1Integer maxLength = (ASN1Integer) encodedSequence.get(pos);
            // intValue keeps only the low 32 bits of the BigInteger.
            final int tmpPathLenConstraint = maxLength.getValue().intValue();

            if (0 > tmpPathLenConstraint) {
                // Negative path lengths are rejected, and zero is accepted.
                throw new ParseException("max path len must not be negative", 0);
            }
            this.pathLenConstraint = tmpPathLenConstraint;
        }
    }

    /**
     * Returns, whether the certificate belongs to an end entity or to a Certificate Authority.
     *
     * @return true for CAs and false for an end entity
     */
    public boolean isCa() {
        return this.ca;
    }

    /**
     * Gets the path length constraint, or null if none is set.
     *
     * @return the path length constraint, if this is a Certificate Authority.
     */
    public Integer getPathLenConstraint() {
        return this.pathLenConstraint;
    }

    /**
     * Pretty prints the extension.
     */
    @Override
    public String toDisplayString(final String indent, boolean needIndentation) {
        final StringBuilder retValue = new StringBuilder();

        // Ignores indent and needIndentation and returns a single line. With ca set and no
        // constraint, the length prints as "null".
        retValue.append("Certificate ");
        if (this.ca) {
            retValue.append("belongs to a CA. Maximum allowed path length = ").append(this.pathLenConstraint);
        } else {
            retValue.append("does not belong to a CA.");
        }

        return retValue.toString();
    }
}
