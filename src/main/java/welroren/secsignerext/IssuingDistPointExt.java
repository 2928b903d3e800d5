/*
 * Reads an issuing distribution point extension value, a SEQUENCE of context-tagged fields, and
 * keeps only the indirect CRL flag from tag 4. A distribution point name under tag 0 is checked
 * for a known form: a full name under inner tag 0 or a relative name under inner tag 1. Any other
 * outer tag is logged and skipped. The decoded value is kept as given, and display is delegated to
 * it.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * The <code>IssuingDistPointExt</code> class represents the issuing distribution point extension.
 *
 */
public class IssuingDistPointExt extends CertificateExtension {

    /**
     * Set only by a tag 4 field; stays false when that field is absent.
     */
    private boolean indirectCrl;

    /**
     * Creates an instance of the issuing distribution point extension.
     *
     * @param oid      the object identifier
     * @param critical if this extension is critical
     * @param value    the ASN.1 representation of the extension
     * @throws ParseException if the parsing goes wrong
     */
    public IssuingDistPointExt(final ObjectIdentifier oid, boolean critical, final ASN1Object value)
            throws ParseException {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        // Every element must be an ASN1TaggedObject, or the cast throws ClassCastException rather
        // than ParseException.
        final ASN1Sequence encodedSequence = (ASN1Sequence) value;

        for (int i = 0; i < encodedSequence.size(); i++) {
            final ASN1TaggedObject taggedObj = (ASN1TaggedObject) encodedSequence.get(i);

            switch (taggedObj.getTagNo()) {
                case 0:
                    // The name is itself tagged: inner tag 0 is a full name, inner tag 1 is a
                    // relative name.
                    ASN1TaggedObject distrPointStt = (ASN1TaggedObject) taggedObj.getObject();
                    int pointType = distrPointStt.getTagNo();

                    if (pointType == 0) {
                        // Tag 16 is the universal SEQUENCE tag, so the full name is read as a
                        // SEQUENCE of GeneralNames.
                        ASN1Sequence pointSeq = (ASN1Sequence) distrPointStt.getObject(16);

                        for (int j = 0; j < pointSeq.size(); j++) {
                            ASN1TaggedObject pointObj = (ASN1TaggedObject) pointSeq.get(j);
                            new GeneralName(pointObj);
                        }
                    } else if (pointType == 1) {
                        // relative
                    } else {
                        // An inner tag such as 2 ends the whole parse here, unlike unknown outer
                        // tags, which are only logged.
                        throw new ParseException("Invalid tag " + pointType
                                + " found in CRLIssuingDistributionPoint in DistributionPointName",
                                0);
                    }
                    break;
                case 4:
                    // Tag 1 is the universal BOOLEAN tag, so this reads the boolean carried under
                    // context tag 4.
                    final ASN1Boolean indirectBool = (ASN1Boolean) taggedObj.getObject(1);
                    this.indirectCrl = indirectBool.getValue();
                    break;
                default:
                    try {
                        // The whole extension value is logged as hex, not just this field; any
                        // error while encoding is swallowed so logging never stops parsing.
                        Logger.debug("CRLIssueDistP: [" + taggedObj.getTagNo() + "] "
                                + HexUtil.toHex(value.getEncoded()));
                    } catch (final Exception e) {
                        // ignore
                    }
                    break;
            }
        }
    }

    @Override
    public ObjectIdentifier getOid() {
        // Always this fixed identifier, whatever oid was passed to the constructor.
        return ObjectIdentifier.of(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT);
    }

    @Override
    public String toDisplayString(String indent, boolean needIndentation) throws ParseException {
        return this.value.toDisplayString(indent, needIndentation);
    }

}
