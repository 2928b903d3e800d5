/*
 * Holds the fields of one OCSP SingleResponse and converts them both ways: the package-private
 * constructor reads them from a parsed ASN.1 sequence, and toAsn1 writes them back in the same
 * order of certificate ID, status, thisUpdate and optional tagged parts. A builder made with the
 * no-argument constructor is filled through the setters. certStatus starts at 2, so a response
 * whose status was never set encodes as unknown.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * One SingleResponse of an OCSP response: the status of one certificate.
 */
public class SingleResponseBuilder {

    private CertId certId;

    /** 0 good, 1 revoked, 2 unknown */
    private int certStatus = 2;

    private Asn1Time thisUpdate;

    private Asn1Time nextUpdate;

    /**
     * Read and written only when certStatus is 1; for the other statuses it is ignored.
     */
    private Date revocationTime;

    private Integer revocationReason;

    /**
     * When non-null, toAsn1 appends an extensions element with one CertHashInfo of
     * certHashAlgorithm and this hash; the parsing constructor never fills it.
     */
    private byte[] certHash;

    private AlgorithmIdentifier certHashAlgorithm;

    /**
     * toAsn1 leaves this out of the encoded structure; it is only held for the caller.
     */
    private byte[] issuerCertificate;

    public SingleResponseBuilder() {
    }

    /** Reads a SingleResponse. */
    SingleResponseBuilder(ASN1Sequence seq) throws IOException, ParseException {
        certId = OcspRequest.decode((ASN1Sequence) seq.get(0));
        ASN1TaggedObject status = (ASN1TaggedObject) seq.get(1);
        // The status is carried as the tag number of the second element, not as a value inside it.
        certStatus = status.getTagNo();
        if (certStatus == 1) {
            // A revoked status wraps a sequence instead of NULL; 16 is the universal ASN.1
            // SEQUENCE tag.
            ASN1Sequence info = (ASN1Sequence) status.getObject(16);
            revocationTime = ((Asn1Time) info.get(0)).getDate();
            // The reason is optional, so a one-element sequence leaves revocationReason null.
            if (info.size() > 1) {
                revocationReason = ((ASN1Enumerated) ((ASN1TaggedObject) info.get(1)).getObject()).getValue().intValue();
            }
        }
        thisUpdate = (Asn1Time) seq.get(2);
        // Elements after thisUpdate are optional and tagged; only tag 0 (nextUpdate) is read, and
        // others, such as the tag 1 extensions toAsn1 writes, are skipped.
        for (int i = 3; i < seq.size(); i++) {
            ASN1TaggedObject opt = (ASN1TaggedObject) seq.get(i);
            if (opt.getTagNo() == 0) {
                nextUpdate = (Asn1Time) opt.getObject();
            }
        }
    }

    /** Returns "good", "revoked" or "unknown". */
    public static String statusToString(int status) {
        // Any value other than 0 or 1 gives "unknown", e.g. 2 or 7.
        return status == 0 ? "good" : status == 1 ? "revoked" : "unknown";
    }

    public void setCertId(CertId certId) {
        this.certId = certId;
    }

    public CertId getCertId() {
        return certId;
    }

    /** @param certStatus 0 good, 1 revoked, 2 unknown */
    public void setCertStatus(int certStatus) {
        this.certStatus = certStatus;
    }

    public int getStatus() {
        return certStatus;
    }

    public void setThisUpdate(Asn1Time thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public Date getThisUpdate() {
        return thisUpdate == null ? null : thisUpdate.getDate();
    }

    public void setNextUpdate(Asn1Time nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public Date getNextUpdate() {
        return nextUpdate == null ? null : nextUpdate.getDate();
    }

    public void setRevocationTime(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public void setRevocationReason(Integer revocationReason) {
        this.revocationReason = revocationReason;
    }

    public Integer getRevocationReason() {
        return revocationReason;
    }

    /** Sets the hash of the certificate for the Common PKI certHash extension. */
    public void setCertHash(byte[] certHash) {
        this.certHash = certHash;
    }

    public void setCertHashAlgorithm(AlgorithmIdentifier certHashAlgorithm) {
        this.certHashAlgorithm = certHashAlgorithm;
    }

    /** Sets the DER issuer certificate, added to the certificates of the response. */
    public void setIssuerCertificate(byte[] issuerCertificate) {
        this.issuerCertificate = issuerCertificate;
    }

    public byte[] getIssuerCertificate() {
        return issuerCertificate;
    }

    /** Returns the SingleResponse structure. */
    public ASN1Sequence toAsn1() throws ParseException {
        ASN1Sequence seq = new ASN1Sequence(true);
        seq.add(OcspRequest.encode(certId));
        // A revoked status is written as tag 1 around the revocation time and, if set, the reason
        // under tag 0, mirroring what the constructor reads.
        if (certStatus == 1) {
            ASN1Sequence info = new ASN1Sequence(true);
            info.add(new Asn1Time(revocationTime, false));
            if (revocationReason != null) {
                info.add(new ASN1TaggedObject(new ASN1Enumerated(revocationReason), 0, false));
            }
            seq.add(new ASN1TaggedObject(info, 1, true));
        } else {
            // Good and unknown carry NULL under a tag equal to the status, e.g. status 0 gives tag
            // 0 and status 2 gives tag 2.
            seq.add(new ASN1TaggedObject(ASN1Null.INSTANCE, certStatus, true));
        }
        seq.add(thisUpdate);
        if (nextUpdate != null) {
            seq.add(new ASN1TaggedObject(nextUpdate, 0, false));
        }
        if (certHash != null) {
            ASN1Sequence exts = new ASN1Sequence(true);
            exts.add(new CertHashInfo(certHashAlgorithm, certHash));
            seq.add(new ASN1TaggedObject(exts, 1, false));
        }
        return seq;
    }
}
