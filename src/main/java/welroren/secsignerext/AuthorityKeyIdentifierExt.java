package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Represents the AuthorityKeyIdentifier extension.
 * <p>
 * It is used to identify the public key being used for signing the certificate.
 *
 */
public class AuthorityKeyIdentifierExt extends CertificateExtension {

    // represents the unique identifier of the public key.
    private byte[] keyIdentifier;

    // represents the issuer DN of the issuer's certificate.
    private DistinguishedName authorityCertIssuer;

    // represents the serial number of the certificate whose public key signed this certificate,
    // used in conjunction with the authorityCertIssuer.
    private BigInteger authorityCertSerialNumber;

    // Backup of the Encoded sequence
    private ASN1Sequence encodedSequence;

    /**
     * Creates an instance of the AuthorityKeyIdentifier extension with the supplied value.
     * <p>
     * The value has the following structure:
     *
     * <pre>
     * <code>
     * AuthorityKeyIdentifier ::= SEQUENCE {
     *    keyIdentifier             [0] KeyIdentifier           OPTIONAL,
     *    authorityCertIssuer       [1] GeneralNames            OPTIONAL,
     *    authorityCertSerialNumber [2] CertificateSerialNumber OPTIONAL  }
     *
     * KeyIdentifier ::= OCTET STRING
     * </code>
     * </pre>
     * <p>
     * The combination of authorityCertIssuer and authorityCertSerialNumber may take two forms:
     * <p>
     * 1. Both are present indicating that the signing certificate has those values
     * <p>
     * 2. Both are absent indicating the the signing certificate's issuer and serialNumber are the same as those in the
     * certificate holding the extension
     * <p>
     * The constructor checks that authorityCertIssuer and authorityCertSerialNumber are either both present or both
     * missing.
     *
     *
     * @param keyIdentifier             the binary key identifier
     * @param authorityCertIssuer       the issuer of the signing certificate
     * @param authorityCertSerialNumber the serial number of the signing certificate
     * @throws ParseException if only one of authorityCertIssuer and authorityCertSerialNumber is given
     */
    public AuthorityKeyIdentifierExt(byte[] keyIdentifier, DistinguishedName authorityCertIssuer,
                                     BigInteger authorityCertSerialNumber) throws ParseException {
        super();

        // True exactly when one of issuer and serial is null, so both null or both set pass.
        // keyIdentifier may be null in either case.
        boolean onlyOneArgIsNull = (null == authorityCertIssuer) ^ (null == authorityCertSerialNumber);

        // the combination of null parameters is not allowed
        if (onlyOneArgIsNull) {
            String msg = "AuthorityKeyIdentifier must contain "
                    + "either both of authorityCertIssuer and authorityCertSerialNumber " + "or none of them.";
            // Offset 0, because the arguments are checked and no position within a text applies.
            throw new ParseException(msg, 0);
        }
        this.keyIdentifier = keyIdentifier;
        this.authorityCertIssuer = authorityCertIssuer;
        this.authorityCertSerialNumber = authorityCertSerialNumber;
        // Components are added in the [0], [1], [2] order of the SEQUENCE, and absent ones are
        // skipped. With all three null the value is an empty SEQUENCE.
        encodedSequence = new ASN1Sequence(true);

        if (null != keyIdentifier) {
            encodedSequence.add(new ASN1TaggedObject(new ASN1OctetString(keyIdentifier), 0, true));
        }
        if (null != authorityCertIssuer) {
            ASN1Sequence generalNames = new ASN1Sequence(true);
            generalNames.add(new ASN1TaggedObject(authorityCertIssuer, 4, false));
            encodedSequence.add(new ASN1TaggedObject(generalNames, 1, true));
        }
        if (null != authorityCertSerialNumber) {
            encodedSequence.add(new ASN1TaggedObject(new ASN1Integer(authorityCertSerialNumber), 2, true));
        }
        this.oid = ObjectIdentifier.of(ObjectIdentifier.AUTHORITY_KEY_IDENTIFIER);
        // Always non-critical when built here. The parsing constructor keeps whatever flag it is
        // given.
        this.critical = false;
        this.value = encodedSequence;
    }

    /**
     * Creates an instance of the AuthorityKeyIdentifier extension from its ASN.1 representation.
     *
     * @param oid           the oid of the extension
     * @param critical      the critical flag
     * @param encodedValue1 the ASN.1 representation of the extension
     * @throws ParseException if the keyIdentifier cannot be parsed
     *
     * @see #AuthorityKeyIdentifierExt(byte[], DistinguishedName, BigInteger)
     */
    public AuthorityKeyIdentifierExt(ObjectIdentifier oid, boolean critical, ASN1Object encodedValue1)
            throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = encodedValue1;
        // The value must be a SEQUENCE whose elements are all tagged objects. Anything else fails
        // with ClassCastException rather than ParseException.
        encodedSequence = (ASN1Sequence) encodedValue1;

        int size = encodedSequence.size();
        int i;

        // Components are taken in the order found and each is accepted alone. The both-or-neither
        // check of the other constructor is not applied here, and a repeated tag overwrites the
        // earlier value.
        for (i = 0; i < size; i++) {
            ASN1TaggedObject innerObj = (ASN1TaggedObject) encodedSequence.get(i);

            int thisTag = innerObj.getTagNo();

            switch (thisTag) {
                case 0:
                    try {
                        // Universal tag 4 is OCTET STRING.
                        this.keyIdentifier = ((ASN1OctetString) innerObj.getObject(4)).getOctets();
                    } catch (IOException e) {
                        Logger.error(e);
                        throw new ParseException("Could not parse the keyIdentifier in AuthorityKeyIdentifier: "
                                + e.getMessage(), 0);
                    }
                    break;
                case 1:
                    // Universal tag 16 is SEQUENCE, holding the GeneralNames list.
                    ASN1Sequence generalNames = (ASN1Sequence) innerObj.getObject(16);

                    if ((null == generalNames) || (0 >= generalNames.size())) {
                        Logger.warn("AuthorityCertIssuer has no components");
                        break;
                    }
                    // Only the first GeneralName is used, and further names are ignored.
                    ASN1TaggedObject gn = (ASN1TaggedObject) generalNames.get(0);

                    // Tag [4] is the directoryName choice of GeneralName. Any other choice leaves
                    // authorityCertIssuer null.
                    if (gn.getTagNo() == 4) {
                        try {
                            // first try to retrieve the DN as sequence
                            this.authorityCertIssuer = new DistinguishedName((ASN1Sequence) gn.getObject(16));
                        } catch (ClassCastException e) {
                            // then try to retrieve as choice
                            this.authorityCertIssuer = new DistinguishedName((ASN1Sequence) gn.getObject());
                        }
                    }
                    break;
                case 2:
                    // Universal tag 2 is INTEGER. The serial may be of any size since it is kept
                    // as BigInteger.
                    ASN1Integer integer = (ASN1Integer) innerObj.getObject(2);
                    this.authorityCertSerialNumber = integer.getValue();
                    break;
                default:
                    // Unknown tags are logged and skipped, not rejected.
                    Logger.info("auth key ID tag " + thisTag + " not known");
                    break;
            }
        }
    }

    /**
     * Gets the certificate's public key identifier.
     *
     * @return the key identifier
     */
    public byte[] getKeyIdentifier() {
        // Returns the stored array itself, so changes made by the caller show through.
        return keyIdentifier;
    }

    /**
     * Gets the issuer of the CA certificate, that had signed the current certificate.
     *
     * @return the DN of the CA's issuer.
     */
    public DistinguishedName getAuthorityCertIssuer() {
        return authorityCertIssuer;
    }

    /**
     * Gets the serial number of the CA certificate, that signed the current certificate.
     *
     * @return the serial number of the CA certificate
     */
    public BigInteger getAuthorityCertSerialNumber() {
        return authorityCertSerialNumber;
    }

    /**
     * Pretty prints the AuthorityKeyIdentifier extension.
     */
    @Override
    public String toDisplayString(String indent, boolean needIndentation) throws ParseException {
        String nextIndentation = indent + "    ";
        StringBuilder prettyPrint = new StringBuilder();

        if (needIndentation) {
            prettyPrint.append(indent);
        }
        prettyPrint.append("{\n");

        // Each component is printed only when present. With none, the output is just the braces.
        if (keyIdentifier != null) {
            prettyPrint.append(nextIndentation + "keyIdentifier = " + HexUtil.toHex(keyIdentifier) + '\n');
        }
        if (authorityCertIssuer != null) {
            prettyPrint.append(nextIndentation + "authorityCertIssuer =\n");
            prettyPrint.append(authorityCertIssuer.toDisplayString(nextIndentation, true) + '\n');
        }
        if (authorityCertSerialNumber != null) {
            prettyPrint.append(nextIndentation + "authorityCertSerialNumber = " + authorityCertSerialNumber + '\n');
        }
        prettyPrint.append(indent + "}");

        return prettyPrint.toString();
    }
}
