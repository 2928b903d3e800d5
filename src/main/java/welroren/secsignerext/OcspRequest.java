/*
 * Parses a DER-encoded OCSP request into the certificate IDs it asks about and two request
 * extensions: the nonce and the retrieve-if-allowed flag. The constructor walks the TBSRequest. It
 * treats each untagged sequence there as the request list, and it passes context tag 2 to
 * readExtensions, which sets the nonce and certRequested fields. Any cast or index failure during
 * the walk is turned into a ParseException. The static encode and decode convert between a CertId
 * and its four-element CertID sequence.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * An OCSP request (RFC 6960) as received by the responder.
 */
public class OcspRequest {

    /**
     * Filled in request order by the constructor. getCertId indexes straight into it, so an index
     * outside 0..getRequestCount()-1 throws IndexOutOfBoundsException.
     */
    private final List<CertId> certIds = new ArrayList<>();

    /**
     * Stays null when the request has no nonce extension.
     */
    private ASN1Object nonce;

    /**
     * Stays false unless a retrieve-if-allowed extension decodes to true.
     */
    private boolean certRequested;

    /** Reads the DER encoded request from the stream. */
    public OcspRequest(InputStream in) throws IOException, ParseException {
        try {
            // Element 0 of the outer OCSPRequest sequence is the TBSRequest; nothing after it is
            // read.
            ASN1Sequence tbs = (ASN1Sequence) ((ASN1Sequence) AsnReader.read(in)).get(0);
            for (int i = 0; i < tbs.size(); i++) {
                ASN1Object item = tbs.get(i);
                // Each entry of the request list is a Request sequence whose element 0 is the
                // CertID. Any single-request extensions after it are skipped.
                if (item instanceof ASN1Sequence) {
                    ASN1Sequence requests = (ASN1Sequence) item;
                    for (int j = 0; j < requests.size(); j++) {
                        ASN1Sequence certId = (ASN1Sequence) ((ASN1Sequence) requests.get(j)).get(0);
                        certIds.add(decode(certId));
                    }
                } else if (item instanceof ASN1TaggedObject && ((ASN1TaggedObject) item).getTagNo() == 2) {
                    // Tag 2 holds requestExtensions; other tagged elements fall through unread.
                    readExtensions((ASN1Sequence) ((ASN1TaggedObject) item).getObject());
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            // Offset 0 carries no position; the cause's text goes into the message instead.
            throw new ParseException("Not an OCSP request: " + e, 0);
        }
    }

    private void readExtensions(ASN1Sequence extensions) throws IOException, ParseException {
        for (int i = 0; i < extensions.size(); i++) {
            ASN1Sequence ext = (ASN1Sequence) extensions.get(i);
            ObjectIdentifier oid = (ObjectIdentifier) ext.get(0);
            // extnValue is taken as the last element, so this works with or without the optional
            // critical flag between the OID and the value.
            byte[] value = ((ASN1OctetString) ext.get(ext.size() - 1)).getOctets();
            if (oid.matches(ObjectIdentifier.OCSP_NONCE)) {
                // The octets hold their own DER encoding, so they are parsed a second time. A
                // later nonce extension overwrites an earlier one.
                nonce = AsnReader.read(value);
            } else if (oid.matches(ObjectIdentifier.RETRIEVE_IF_ALLOWED)) {
                // Content that is not a boolean throws ClassCastException, which the constructor
                // turns into a ParseException.
                certRequested = ((ASN1Boolean) AsnReader.read(value)).getValue();
            }
        }
    }

    /** Returns the nonce extension value, or null. */
    public ASN1Object getNonce() {
        return nonce;
    }

    /** Returns true if the client asked for the certificate itself (Common PKI retrieveIfAllowed). */
    public boolean isCertRequested() {
        return certRequested;
    }

    public int getRequestCount() {
        return certIds.size();
    }

    public CertId getCertId(int index) {
        return certIds.get(index);
    }

    /** Returns the DER CertID structure of a CertId. */
    static ASN1Sequence encode(CertId certId) {
        // Fields go in CertID order: algorithm, issuer name hash, issuer key hash, serial. decode
        // reads the same indexes 0 to 3 back.
        ASN1Sequence seq = new ASN1Sequence(true);
        seq.add(certId.getHashAlgorithm());
        seq.add(new ASN1OctetString(certId.getIssuerNameHash()));
        seq.add(new ASN1OctetString(certId.getIssuerKeyHash()));
        seq.add(new ASN1Integer(certId.getSerialNumber()));
        return seq;
    }

    /** Reads a DER CertID structure. */
    static CertId decode(ASN1Sequence seq) throws IOException {
        BigInteger serial = ((ASN1Integer) seq.get(3)).getValue();
        // A sequence shorter than four elements throws IndexOutOfBoundsException. Only a call from
        // the constructor turns this into a ParseException.
        return new CertId(new AlgorithmIdentifier((ASN1Sequence) seq.get(0)), ((ASN1OctetString) seq.get(1)).getOctets(),
                ((ASN1OctetString) seq.get(2)).getOctets(), serial);
    }
}
