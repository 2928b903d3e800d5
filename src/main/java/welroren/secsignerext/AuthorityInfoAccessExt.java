package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents the AuthorityInformationAccess extension.
 * <p>
 * This extension indicates how to access CA information and services for the issuer of the certificate in
 * which the extension appears, for example an OCSP responder or the issuer's certificate.
 *
 */
public class AuthorityInfoAccessExt extends CertificateExtension {

    // points to the network resource offering OCSP queries.
    private String ocspUrl;

    // points to the CA certificate file of the issuer.
    private List<String> caIssuerUrls;

    private String transactionCoordinatorUrl;

    private String timestampServerUrl;

    private String dvcsUrl;

    private String repositoryUrl;


    /**
     * Creates an instance of the extensions with the supplied value.
     *
     * @param ocspUrl the urls of OCSP servers
     */
    public AuthorityInfoAccessExt(String[] ocspUrl) {
        super();
        this.oid = ObjectIdentifier.of(ObjectIdentifier.AUTHORITY_INFO_ACCESS);
        this.critical = false;
        final ASN1Sequence asn = new ASN1Sequence(true);
        this.value = asn;

        // Each URL becomes its own AccessDescription of OCSP method and URI location. ocspUrl ends
        // up holding only the last element, and an empty array yields an empty SEQUENCE with a
        // null ocspUrl.
        for (final String element : ocspUrl) {
            this.ocspUrl = element;
            final ASN1Sequence element1 = new ASN1Sequence(true);
            asn.add(element1);
            element1.add(ObjectIdentifier.of(ObjectIdentifier.ACCESS_METHOD_OCSP));
            final GeneralName generalName;

            try {
                // 0x16 (22) is the IA5String universal tag and [6] the uniformResourceIdentifier
                // choice of GeneralName. The URL is written as UTF-8 bytes, which match IA5 only
                // for ASCII text.
                generalName = new GeneralName(new ASN1TaggedObject(new Asn1Ia5Text(element.getBytes(StandardCharsets.UTF_8), (byte) 0x16), 6,
                        true));
            } catch (final Exception ex) {
                // Rethrown unchecked because this constructor declares no checked exception.
                throw new IllegalStateException(
                        "Could not encode the OCSP URI: " + element + ": " + ex.getMessage(), ex);
            }
            element1.add(generalName);
        }
    }

    /**
     * Creates an instance of the extensions from its ASN.1 representation.
     *
     * @param encodedValue the ASN.1 representation of the extension
     * @see #AuthorityInfoAccessExt(String[])
     */
    public AuthorityInfoAccessExt(ObjectIdentifier oid, boolean critical, ASN1Object encodedValue) throws ParseException {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = encodedValue;

        ASN1Sequence seq = (ASN1Sequence) encodedValue;

        for (int i = 0; i < seq.size(); i++) {
            // Each AccessDescription must be a SEQUENCE of an access method OID followed by a
            // location.
            ASN1Sequence desc = (ASN1Sequence) seq.get(i);
            ObjectIdentifier oid2 = (ObjectIdentifier) desc.get(0);

            if (oid2.matches(ObjectIdentifier.ACCESS_METHOD_OCSP)) {
                // A later OCSP entry replaces an earlier one. Only caIssuers entries are all kept,
                // in order.
                this.ocspUrl = parseAccessLocation(desc);
            } else if (oid2.matches(ObjectIdentifier.ACCESS_METHOD_CA_ISSUERS)) {
                // The list is created lazily, so getCaIssuerUrls returns null, not an empty list,
                // when no caIssuers entry exists.
                if (this.caIssuerUrls == null) {
                    this.caIssuerUrls = new LinkedList<>();
                }
                this.caIssuerUrls.add(parseAccessLocation(desc));
            } else if (oid2.matches(ObjectIdentifier.ACCESS_METHOD_TRANSACTION_COORDINATOR)) {
                this.transactionCoordinatorUrl = parseAccessLocation(desc);
            } else if (oid2.matches(ObjectIdentifier.ACCESS_METHOD_TIMESTAMPING)) {
                this.timestampServerUrl = parseAccessLocation(desc);
            } else if (oid2.matches(ObjectIdentifier.ACCESS_METHOD_DVCS)) {
                this.dvcsUrl = parseAccessLocation(desc);
            } else if (oid2.matches(ObjectIdentifier.ACCESS_METHOD_REPOSITORY)) {
                this.repositoryUrl = parseAccessLocation(desc);
            } else if (oid2.matches(ObjectIdentifier.AUTHORITY_INFO_ACCESS)) {
                // known, not parsed
            } else {
                // Unknown access methods are logged and skipped, not rejected.
                Logger.warn("unknown auth access method: " + desc);
            }
        }
    }

    private static String parseAccessLocation(final ASN1Sequence seq) throws ParseException {
        // Element 1 is the accessLocation GeneralName.
        ASN1TaggedObject loc = (ASN1TaggedObject) seq.get(1);
        int tag = loc.getTagNo();

        switch (tag) {
            // directory
            case 4:
                // Tag [4] is directoryName. It is returned as the DN's string form, so it lands in
                // the same String fields as URLs.
                DistinguishedName dnLoc = new DistinguishedName((ASN1Sequence) loc.getObject());
                return dnLoc.toString();
            case 6:
                // Tag [6] is uniformResourceIdentifier, read as IA5String (universal tag 22).
                return ((Asn1Ia5Text) loc.getObject(22)).toString();
            default:
                // Any other GeneralName choice, such as an email address, fails the whole
                // extension.
                throw new ParseException("unknown tag " + tag, 0);
        }
    }

    /**
     * Gets the URL of the OCSP statuses service, which can be used to check for revocation of a certificate.
     *
     * @return the url of the OCSP responder
     */
    public String getOcspUrl() {
        return this.ocspUrl;
    }

    /**
     * Gets the URLs which point to a resource where the issuer certificates can be retrieved.
     *
     * @return the URLs to the CA file
     */
    public List<String> getCaIssuerUrls() {
        return this.caIssuerUrls;
    }

    /**
     * Pretty prints the extension.
     */
    @Override
    public String toDisplayString(final String indent, final boolean needIndentation) {
        final StringBuilder result = new StringBuilder();
        final String nextIndentation = indent + "    ";

        if (needIndentation) {
            result.append(indent);
        }
        result.append("{\n");

        if (this.ocspUrl != null) {
            result.append(nextIndentation).append("OCSP URL = ").append(this.ocspUrl).append('\n');
        }
        if (this.caIssuerUrls != null) {
            result.append(nextIndentation).append("CA issuer URLs = ")
                    .append(CollectionUtil.join(this.caIssuerUrls, ", ")).append('\n');
        }
        if (this.transactionCoordinatorUrl != null) {
            result.append(nextIndentation).append("Transaction Coordinator URL = ")
                    .append(this.transactionCoordinatorUrl).append('\n');
        }
        if (this.timestampServerUrl != null) {
            result.append(nextIndentation).append("Timestamp server URL = ").append(this.timestampServerUrl)
                    .append('\n');
        }
        if (this.dvcsUrl != null) {
            result.append(nextIndentation).append("DVCS URL = ").append(this.dvcsUrl).append('\n');
        }
        if (this.repositoryUrl != null) {
            result.append(nextIndentation).append("Repository URL = ").append(this.repositoryUrl).append('\n');
        }
        result.append(indent).append('}');

        return result.toString();
    }
}
