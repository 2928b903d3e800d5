package welroren.secsignerext;

import java.text.ParseException;

/**
 * Represents the CRLCertIssuer extension.
 * <p>
 * It names the issuer of the certificates listed in a CRL.
 *
 */
public class CRLCertIssuerExt extends CertificateExtension {

    /**
     * Represents the issuer name of the CRL for the certificates listed in the CRL.
     */
    private DistinguishedName crlIssuerName;

    /**
     * Creates an instance of the extension with the supplied value.
     *
     * @param crlIssuerName identifies the issuer of the certificate to be listed in the CRL.
     */
    public CRLCertIssuerExt(DistinguishedName crlIssuerName) {
        super();
        this.crlIssuerName = crlIssuerName;
        ASN1Sequence sequence = new ASN1Sequence(true);
        // The DN is wrapped as a single GeneralName in a GeneralNames SEQUENCE.
        sequence.add(new GeneralName(crlIssuerName));
        this.oid = ObjectIdentifier.of(ObjectIdentifier.CERTIFICATE_ISSUER);
        this.critical = false;
        this.value = sequence;
    }

    /**
     * Creates an instance of the extensions from its ASN.1 representation.
     *
     * @param oid    the oid of the extension
     * @param critical whether this extension is critical or not
     * @param value   the ASN.1 object
     * @throws ParseException in case of a parse error
     * @see #CRLCertIssuerExt(DistinguishedName)
     */
    public CRLCertIssuerExt(ObjectIdentifier oid, boolean critical, ASN1Object value) throws ParseException {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = value;

        ASN1Sequence seq = (ASN1Sequence) value;

        int nrOfNames = seq.size();
        // Exactly one name is accepted, so an empty list or several names fail.
        if (nrOfNames != 1) {
            throw new ParseException("CRLCertIssuer names " + nrOfNames, 0);
        }
        GeneralName name = new GeneralName((ASN1TaggedObject) seq.get(0));
        crlIssuerName = name.getDirectoryName();

        // A name for which getDirectoryName yields null, such as a URI, is rejected.
        if (null == crlIssuerName) {
            throw new ParseException("CRLCertIssuer no name: " + name, 0);
        }
    }

    @Override
    public ObjectIdentifier getOid() {
        // Reports the CERTIFICATE_ISSUER identifier regardless of the oid passed to the parsing
        // constructor.
        return ObjectIdentifier.of(ObjectIdentifier.CERTIFICATE_ISSUER);
    }

    /**
     * Returns the distinguished name of the issuer of the certificates listed in the CRL.
     *
     * @return the DN of the issuer
     */
    public DistinguishedName getCrlIssuerName() {
        return crlIssuerName;
    }


    @Override
    public String toDisplayString(String indent, boolean needIndentation) throws ParseException {
        // Prints only the issuer DN, without braces or the critical flag.
        return crlIssuerName.toDisplayString(indent, needIndentation);
    }
}
