package welroren.secsignerext;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.spec.PSSParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An OCSP response (RFC 6960) with a BasicOCSPResponse: built and signed by the responder, or
 * read and verified by a client.
 */
public class OcspResponse2 extends ASN1Object implements ASN1Encodable {

    public static final int SUCCESSFUL = 0;

    public static final int MALFORMED_REQUEST = 1;

    public static final int INTERNAL_ERROR = 2;

    private final int responseStatus;

    private ASN1Sequence tbsResponseData;

    private AlgorithmIdentifier signatureAlgorithm;

    private byte[] signature;

    private final List<Certificate2> certificates = new ArrayList<>();

    private final List<SingleResponseBuilder> responses = new ArrayList<>();

    /** Creates a response without content, e.g. for MALFORMED_REQUEST or INTERNAL_ERROR. */
    public OcspResponse2(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Creates a successful response to be signed with the key of the responder certificate.
     *
     * @param responder the responder certificate, named as responder and included in the response
     * @param pss true for an RSASSA-PSS signature, false for PKCS#1 v1.5
     * @param producedAt the production time
     * @param extraCertificates further certificates to include; may be null
     * @param singleResponses the statuses
     * @param nonce the nonce of the request to echo; may be null
     * @param digest the hash algorithm of the signature
     */
    public OcspResponse2(Certificate2 responder, boolean pss, Date producedAt, Certificate2[] extraCertificates,
            SingleResponseBuilder[] singleResponses, ASN1Object nonce, Digest digest) throws ParseException {
        this.responseStatus = SUCCESSFUL;
        signatureAlgorithm = pss
                ? new AlgorithmIdentifier(ObjectIdentifier.of(ObjectIdentifier.RSASSA_PSS), new RsaPssParams(digest.getAlgorithmOid(), digest.getDigestLength()))
                : new AlgorithmIdentifier(ObjectIdentifier.of(rsaSignatureOid(digest)), ASN1Null.INSTANCE);
        certificates.add(responder);
        tbsResponseData = new ASN1Sequence(true);
        tbsResponseData.add(new ASN1TaggedObject(responder.getSubjectName(), 1, false));
        tbsResponseData.add(new Asn1Time(producedAt, false));
        ASN1Sequence list = new ASN1Sequence(true);
        for (SingleResponseBuilder srb : singleResponses) {
            responses.add(srb);
            list.add(srb.toAsn1());
            if (srb.getIssuerCertificate() != null) {
                certificates.add(new Certificate2(srb.getIssuerCertificate()));
            }
        }
        tbsResponseData.add(list);
        if (extraCertificates != null) {
            certificates.addAll(List.of(extraCertificates));
        }
        if (nonce != null) {
            ASN1Sequence ext = new ASN1Sequence(true);
            ext.add(ObjectIdentifier.of(ObjectIdentifier.OCSP_NONCE));
            ext.add(new ASN1OctetString(nonce.getEncoded()));
            ASN1Sequence exts = new ASN1Sequence(true);
            exts.add(ext);
            tbsResponseData.add(new ASN1TaggedObject(exts, 1, false));
        }
    }

    private static byte[] rsaSignatureOid(Digest digest) throws ParseException {
        switch (digest.getAlgorithmName()) {
            case "SHA-256":
                return ObjectIdentifier.SHA256_WITH_RSA;
            case "SHA-384":
                return ObjectIdentifier.SHA384_WITH_RSA;
            case "SHA-512":
                return ObjectIdentifier.SHA512_WITH_RSA;
            default:
                throw new ParseException("No RSA signature for " + digest.getAlgorithmName(), 0);
        }
    }

    /** Reads a DER encoded OCSPResponse. */
    public OcspResponse2(byte[] encoded) throws IOException, ParseException {
        try {
            ASN1Sequence seq = (ASN1Sequence) AsnReader.read(encoded);
            responseStatus = ((ASN1Enumerated) seq.get(0)).getValue().intValue();
            if (seq.size() < 2) {
                return;
            }
            ASN1Sequence bytes = (ASN1Sequence) ((ASN1TaggedObject) seq.get(1)).getObject();
            if (!((ObjectIdentifier) bytes.get(0)).matches(ObjectIdentifier.OCSP_BASIC)) {
                throw new ParseException("Unsupported OCSP response type " + bytes.get(0), 0);
            }
            ASN1Sequence basic = (ASN1Sequence) AsnReader.read(((ASN1OctetString) bytes.get(1)).getOctets());
            tbsResponseData = (ASN1Sequence) basic.get(0);
            signatureAlgorithm = new AlgorithmIdentifier((ASN1Sequence) basic.get(1));
            signature = ((ASN1BitString) basic.get(2)).getBytes();
            if (basic.size() > 3) {
                ASN1Sequence certs = (ASN1Sequence) ((ASN1TaggedObject) basic.get(3)).getObject();
                for (int i = 0; i < certs.size(); i++) {
                    certificates.add(new Certificate2((ASN1Sequence) certs.get(i)));
                }
            }
            for (int i = 0; i < tbsResponseData.size(); i++) {
                if (tbsResponseData.get(i) instanceof ASN1Sequence) {
                    ASN1Sequence list = (ASN1Sequence) tbsResponseData.get(i);
                    for (int j = 0; j < list.size(); j++) {
                        responses.add(new SingleResponseBuilder((ASN1Sequence) list.get(j)));
                    }
                }
            }
        } catch (ClassCastException | IndexOutOfBoundsException e) {
            throw new ParseException("Not an OCSP response: " + e, 0);
        }
    }

    /** Returns the time the response was produced, or null for a response without content. */
    public Date getProducedAt() {
        if (tbsResponseData != null) {
            for (int i = 0; i < tbsResponseData.size(); i++) {
                if (tbsResponseData.get(i) instanceof Asn1Time) {
                    return ((Asn1Time) tbsResponseData.get(i)).getDate();
                }
            }
        }
        return null;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    /** Returns the DER ResponseData, the part that is signed. */
    public byte[] getToBeSigned() {
        return tbsResponseData.getEncoded();
    }

    public void setSignature(byte[] signature) {
        this.signature = signature.clone();
    }

    public SingleResponseBuilder[] getSingleResponses() {
        return responses.toArray(new SingleResponseBuilder[0]);
    }

    /** Returns thisUpdate of the first single response, or null. */
    public Date getThisUpdate() {
        return responses.isEmpty() ? null : responses.get(0).getThisUpdate();
    }

    public Certificate2[] getCertificates() {
        return certificates.toArray(new Certificate2[0]);
    }

    /**
     * Verifies the signature.
     *
     * @param responder the responder certificate, or null to use the first certificate in the response
     * @return true if the signature is valid
     */
    public boolean verify(Certificate2 responder) throws GeneralSecurityException, IOException {
        Certificate2 cert = responder != null ? responder : certificates.isEmpty() ? null : certificates.get(0);
        if (cert == null || signature == null) {
            return false;
        }
        Signature sig = Signature.getInstance(signatureAlgorithm.getAlgorithm().getOidString());
        if (signatureAlgorithm.getAlgorithm().matches(ObjectIdentifier.RSASSA_PSS)) {
            AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
            params.init(signatureAlgorithm.getParameters().getEncoded());
            sig.setParameter(params.getParameterSpec(PSSParameterSpec.class));
        }
        sig.initVerify(cert.getPublicKey());
        sig.update(getToBeSigned());
        return sig.verify(signature);
    }

    @Override
    public void encode(java.io.OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence(true);
        seq.add(new ASN1Enumerated(responseStatus));
        if (tbsResponseData != null) {
            ASN1Sequence basic = new ASN1Sequence(true);
            basic.add(tbsResponseData);
            basic.add(signatureAlgorithm);
            basic.add(new ASN1BitString((byte) 0, signature));
            ASN1Sequence certs = new ASN1Sequence(true);
            certificates.forEach(certs::add);
            basic.add(new ASN1TaggedObject(certs, 0, false));
            ASN1Sequence bytes = new ASN1Sequence(true);
            bytes.add(ObjectIdentifier.of(ObjectIdentifier.OCSP_BASIC));
            bytes.add(new ASN1OctetString(basic.getEncoded()));
            seq.add(new ASN1TaggedObject(bytes, 0, false));
        }
        seq.encode(out);
    }
}
