package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents the CRLDistPoints extension.
 * <p>
 * This extension points to a resource containing the most recent revocation list from the issuer of the
 * certificate in which this extension appears.
 *
 */
public class CRLDistPointsExt extends CertificateExtension {

    /**
     * If "true" the reason unused is appended to the PrettyPrint of the extension.
     */
    private boolean unusedReason;

    /**
     * If "true" the reason keyCompromise is appended to the PrettyPrint of the extension.
     */
    private boolean keyCompromiseReason;

    /**
     * If "true" the reason caCompromise is appended to the PrettyPrint of the extension.
     */
    private boolean caCompromiseReason;

    /**
     * If "true" the reason affiliationChanged is appended to the PrettyPrint of the extension.
     */
    private boolean affiliationChangedReason;

    /**
     * If "true" the reason superseded is appended to the PrettyPrint of the extension.
     */
    private boolean supersededReason;

    /**
     * If "true" the reason cessationOfOperation is appended to the PrettyPrint of the extension.
     */
    private boolean cessationOfOperationReason;

    /**
     * If "true" the reason certificateHold is appended to the PrettyPrint of the extension.
     */
    private boolean certificateHoldReason;

    /**
     * Contains the DistributionPoints. An entry may be a GeneralName or an ASN1Sequence holding a relative name,
     * therefore the list holds ASN1Objects.
     */
    private List<ASN1Object> dps;

    /**
     * Contains a list of CRL issuers.
     */
    private List<GeneralName> crlIssuers;


    /**
     * Creates an instance of the extensions with the supplied value.
     *
     * @param dpUris the URIs of the distribution points
     */
    public CRLDistPointsExt(final String[] dpUris) {
        super();
        // Both lists are non-null after either constructor, so prettyPrint and
        // getDistributionPointUris need no null checks.
        this.dps = new ArrayList<ASN1Object>();
        this.crlIssuers = new ArrayList<GeneralName>();

        this.oid = ObjectIdentifier.of(ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
        this.critical = false;
        ASN1Sequence asn = new ASN1Sequence(true);
        this.value = asn;

        // All URIs go into one DistributionPoint as its fullName, with no reasons or cRLIssuer
        // written. An empty array yields a fullName with no names.
        ASN1Sequence distPoint = new ASN1Sequence(true);
        asn.add(distPoint);

        ASN1Sequence innerSeq = new ASN1Sequence(true);

        for (final String uri : dpUris) {
            GeneralName gn;

            try {
                // 0x16 (22) is the IA5String tag and [6] the URI choice of GeneralName. The URL is
                // written as UTF-8 bytes.
                gn = new GeneralName(new ASN1TaggedObject(new Asn1Ia5Text(uri.getBytes(StandardCharsets.UTF_8), (byte) 0x16),
                        6, true));
            } catch (final Exception e) {
                // Rethrown unchecked because this constructor declares no checked exception.
                throw new IllegalStateException("Could not encode the CRL distribution point URI: " + uri
                        + ": " + e.getMessage(), e);
            }
            innerSeq.add(gn);
            dps.add(gn);
        }

        // Inner [0] is the fullName choice of DistributionPointName and outer [0] is the
        // distributionPoint field. The result is SEQUENCE { SEQUENCE { [0] { [0] GeneralNames } }
        // }.
        ASN1TaggedObject fullName = new ASN1TaggedObject(innerSeq, 0, true);
        ASN1TaggedObject distPointName = new ASN1TaggedObject(fullName, 0, false);
        distPoint.add(distPointName);
    }

    /**
     * Creates an instance of the extensions from its ASN.1 representation.
     *
     * @param oid           the OID of the extension
     * @param critical      whether this extension is critical or not
     * @param encodedValue1 the ASN.1 object
     * @throws ParseException in case of a parse error
     * @see #CRLDistPointsExt(String[])
     */
    public CRLDistPointsExt(final ObjectIdentifier oid, boolean critical, final ASN1Object encodedValue1)
            throws ParseException {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = encodedValue1;

        this.dps = new ArrayList<ASN1Object>();
        this.crlIssuers = new ArrayList<GeneralName>();

        final ASN1Sequence seq = (ASN1Sequence) encodedValue1;

        // go through outer sequence
        for (int i = 0; i < seq.size(); i++) {
            // Names from all distribution points are merged into dps and crlIssuers, so the
            // grouping by point is not kept.
            final ASN1Sequence innerSeq = (ASN1Sequence) seq.get(i);

            // go through inner sequence
            for (int j = 0; j < innerSeq.size(); j++) {
                final ASN1TaggedObject tagged = (ASN1TaggedObject) innerSeq.get(j);
                // Each DistributionPoint component is handled by its tag: [0] name, [1] reasons,
                // [2] cRLIssuer.
                this.parseDistributionPoint(tagged);
            }
        }
    }

    private final void parseDistributionPoint(final ASN1TaggedObject tagged) throws ParseException {
        int tag = tagged.getTagNo();

        switch (tag) {
            case 0:
                // The distributionPoint field wraps a DistributionPointName, which is itself a
                // tagged choice.
                ASN1TaggedObject distPointName = (ASN1TaggedObject) tagged.getObject();
                int upperTag = distPointName.getTagNo();

                switch (upperTag) {
                    // full name consists of general names, therefore interpret them and store all of them in a List
                    case 0:
                        /* gives back the vector as SEQUENCE OF */
                        ASN1Sequence fullName = (ASN1Sequence) distPointName.getObject(16);
                        for (int k = 0; k < fullName.size(); k++) {
                            ASN1TaggedObject thisPoint = (ASN1TaggedObject) fullName.get(k);
                            GeneralName gn = new GeneralName(thisPoint);
                            this.dps.add(gn);
                        }
                        break;
                    // a relative name, stored as sequence in the List
                    case 1:
                        ASN1Sequence sequence = (ASN1Sequence) distPointName.getObject(16);
                        this.dps.add(sequence);
                        break;
                    default:
                        // A DistributionPointName tag other than 0 or 1 fails the whole extension.
                        throw new ParseException("CRLDistPoints unknown distPoint tag: " + upperTag, 0);
                }
                break;

            // store the reason in flags
            case 1:
                // Universal tag 3 is BIT STRING. Bits 0 to 6 map to the reasons below and higher
                // bits are not read. The flags are assigned, not or-ed, so a later point's reasons
                // replace an earlier point's.
                ASN1BitString reasonFlags = (ASN1BitString) tagged.getObject(3);
                this.unusedReason = reasonFlags.isBitSet(0);
                this.keyCompromiseReason = reasonFlags.isBitSet(1);
                this.caCompromiseReason = reasonFlags.isBitSet(2);
                this.affiliationChangedReason = reasonFlags.isBitSet(3);
                this.supersededReason = reasonFlags.isBitSet(4);
                this.cessationOfOperationReason = reasonFlags.isBitSet(5);
                this.certificateHoldReason = reasonFlags.isBitSet(6);
                break;

            // put crl issuers in the crlIssuers List (not nested)
            case 2:
                /* gives back the vector as SEQUENCE OF */
                ASN1Sequence sequence2 = (ASN1Sequence) tagged.getObject(16);
                for (int l = 0; l < sequence2.size(); l++) {
                    final GeneralName gn = new GeneralName((ASN1TaggedObject) sequence2.get(l));
                    this.crlIssuers.add(gn);
                }
                break;
            default:
                // Any tag other than 0, 1 or 2 fails the whole extension.
                throw new ParseException("CRLDistPoints unknown tag: " + tag, 0);
        }
    }

    /**
     * Returns all URLs from all distributionPoints inside this extension.
     *
     * @return array of URLs in the order of the distribution points
     */
    public String[] getDistributionPointUris() {
        // Relative names and GeneralNames that are not URIs are skipped, so the result may be
        // shorter than dps or empty.
        final List<String> uriList = new LinkedList<String>();
        final Iterator<ASN1Object> iter = this.dps.iterator();

        while (iter.hasNext()) {
            Object dp = iter.next();

            if (dp instanceof GeneralName) {
                final String uri = ((GeneralName) dp).getUri();

                // getUri yields null for names that are not URIs, and such names are dropped.
                if (null != uri) {
                    uriList.add(uri);
                }
            }
        }
        return uriList.toArray(new String[0]);
    }

    @Override
    public ObjectIdentifier getOid() {
        // Reports CRL_DISTRIBUTION_POINTS regardless of the oid passed to the parsing constructor.
        return ObjectIdentifier.of(ObjectIdentifier.CRL_DISTRIBUTION_POINTS);
    }

    /**
     * Pretty prints out the CRLDistributionPoints extension.
     */
    @Override
    public String toDisplayString(final String indent, boolean needIndentation) throws ParseException {
        final String nextIndentation = indent + "    ";
        final String nextNextIndentation = indent + "        ";
        final StringBuilder result = new StringBuilder();

        if (needIndentation) {
            result.append(indent);
        }
        // Each of the three sections below appears only when it has content. With none, only the
        // braces are printed.
        result.append('{').append('\n');

        /* distribution points part */
        if (!this.dps.isEmpty()) {
            result.append(nextIndentation + "distribution points = \n");
            result.append(nextIndentation + '{' + '\n');

            for (final ASN1Object dp : this.dps) {
                // Relative names print as their raw SEQUENCE, and GeneralNames through their own
                // prettyPrint.
                result.append(dp.toDisplayString(nextNextIndentation, true) + '\n');
            }
            result.append(nextIndentation + '}' + '\n');
        }

        /* reasons in compact notation */
        if (this.unusedReason || this.keyCompromiseReason || this.caCompromiseReason
                || this.affiliationChangedReason || this.supersededReason || this.cessationOfOperationReason
                || this.certificateHoldReason) {
            result.append(nextIndentation + "reasons = \n");
            result.append(nextIndentation + '{' + '\n' + nextNextIndentation);

            if (this.unusedReason) {
                result.append("Unused");
                result.append('\n');
                result.append(nextNextIndentation);
            }
            if (this.keyCompromiseReason) {
                result.append("Key compromise");
                result.append('\n');
                result.append(nextNextIndentation);
            }
            if (this.caCompromiseReason) {
                result.append("CA compromise");
                result.append('\n');
                result.append(nextNextIndentation);
            }
            if (this.affiliationChangedReason) {
                result.append("Affiliation changed");
                result.append('\n');
                result.append(nextNextIndentation);
            }
            if (this.supersededReason) {
                result.append("Superseded");
                result.append('\n');
                result.append(nextNextIndentation);
            }
            if (this.cessationOfOperationReason) {
                result.append("Cessation of operation");
                result.append('\n');
                result.append(nextNextIndentation);
            }
            if (this.certificateHoldReason) {
                result.append("Certificate hold");
                result.append('\n');
                result.append(nextNextIndentation);
            }
            result.setLength(result.length() - nextNextIndentation.length());
            result.append(nextIndentation + '}' + '\n');
        }

        /* crl issuers part */
        if (!this.crlIssuers.isEmpty()) {
            result.append(nextIndentation + "CRL issuers = \n");
            result.append(nextIndentation + '{' + '\n');

            for (final GeneralName crlIssuer2 : this.crlIssuers) {
                result.append(crlIssuer2.toDisplayString(nextNextIndentation, true) + '\n');
            }
            result.append(nextIndentation + '}' + '\n');
        }
        result.append(indent + '}');

        return result.toString();
    }
}
