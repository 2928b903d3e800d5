package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A CMS SignedData container (RFC 5652) as read from a stream: the embedded content, the
 * certificates and the signer infos, with the check of each signer's signature.
 */
public class SignedData {

    private static final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";
    private static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    private static final String OID_SIGNING_TIME = "1.2.840.113549.1.9.5";
    private static final String OID_REVOCATION_ARCHIVAL = "1.2.840.113583.1.1.8";

    @Nullable
    private final byte[] content;
    private final List<Certificate2> certificates = new ArrayList<>();
    private final List<ASN1Sequence> signerInfos = new ArrayList<>();
    private final List<CmsSignerInfo> addedSigners = new ArrayList<>();

    /**
     * Reads a DER or BER encoded ContentInfo of type signedData.
     */
    public SignedData(InputStream in) throws IOException, ParseException {
        ASN1Sequence contentInfo = (ASN1Sequence) AsnReader.read(in);
        if (!OID_SIGNED_DATA.equals(((ObjectIdentifier) contentInfo.get(0)).getOidString())) {
            throw new ParseException("Not a CMS SignedData structure", 0);
        }
        ASN1Sequence sd = (ASN1Sequence) ((ASN1TaggedObject) contentInfo.get(1)).getObject();
        ASN1Sequence encap = (ASN1Sequence) sd.get(2);
        content = encap.size() > 1
                ? ((ASN1OctetString) ((ASN1TaggedObject) encap.get(1)).getObject()).getOctets() : null;
        for (int i = 3; i < sd.size(); i++) {
            ASN1Object item = sd.get(i);
            if (item instanceof ASN1TaggedObject && ((ASN1TaggedObject) item).getTagNo() == 0) {
                ASN1Sequence certs = (ASN1Sequence) ((ASN1TaggedObject) item).getObject(17);
                for (int c = 0; c < certs.size(); c++) {
                    if (certs.get(c) instanceof ASN1Sequence) {
                        certificates.add(new Certificate2((ASN1Sequence) certs.get(c)));
                    }
                }
            } else if (item instanceof ASN1Sequence && i == sd.size() - 1) {
                ASN1Sequence infos = (ASN1Sequence) item;
                for (int s = 0; s < infos.size(); s++) {
                    signerInfos.add((ASN1Sequence) infos.get(s));
                }
            }
        }
    }

    public int getSignerCount() {
        return signerInfos.size();
    }

    /**
     * @return the embedded signed content, or null when the signature is detached
     */
    @Nullable
    public byte[] getSignedContent() {
        return content;
    }

    /**
     * Returns the certificate named by the signer's issuer and serial number, or null if the
     * container does not hold it.
     */
    @Nullable
    public Certificate2 getSignerCertificate(int index) throws ParseException {
        ASN1Object sid = signerInfos.get(index).get(1);
        if (!(sid instanceof ASN1Sequence)) {
            return null;
        }
        ASN1Sequence issuerAndSerial = (ASN1Sequence) sid;
        String issuer = new DistinguishedName((ASN1Sequence) issuerAndSerial.get(0)).toString();
        for (Certificate2 cert : certificates) {
            if (cert.getSerialNumber().equals(((ASN1Integer) issuerAndSerial.get(1)).getValue())
                    && issuer.equals(cert.getIssuerName().toString())) {
                return cert;
            }
        }
        return null;
    }

    /**
     * @return the signing-time attribute of the signer, or null if it has none
     */
    @Nullable
    public Date getSigningTime(int index) throws ParseException {
        ASN1Object time = getSignedAttribute(index, OID_SIGNING_TIME);
        return time instanceof Asn1Time ? ((Asn1Time) time).getDate() : null;
    }

    /**
     * Checks the signer's signature over the embedded content: the message-digest attribute must
     * match the content and the signature must verify with the signer certificate's key.
     *
     * @return false if the content, the certificate or a matching signature is missing
     * @throws FidoProtocolException if the signer used a hash algorithm no longer accepted
     */
    public boolean verify(int index) throws ParseException, FidoProtocolException {
        return verifyOver(index, content);
    }

    private boolean verifyOver(int index, @Nullable byte[] content) throws ParseException, FidoProtocolException {
        return verifyOver(index, content, getSignerCertificate(index));
    }

    private boolean verifyOver(int index, @Nullable byte[] content, @Nullable Certificate2 cert)
            throws ParseException, FidoProtocolException {
        ASN1Sequence info = signerInfos.get(index);
        String digestOid = toAlgorithm(info.get(2)).getAlgorithm().getOidString();
        String hash;
        switch (digestOid) {
            case "2.16.840.1.101.3.4.2.1": hash = "SHA256"; break;
            case "2.16.840.1.101.3.4.2.2": hash = "SHA384"; break;
            case "2.16.840.1.101.3.4.2.3": hash = "SHA512"; break;
            case "2.16.840.1.101.3.4.2.4": hash = "SHA224"; break;
            case "1.3.14.3.2.26":
            case "1.2.840.113549.2.5":
                throw new FidoProtocolException("The hash algorithm " + digestOid + " is no longer accepted.");
            default:
                throw new ParseException("Unknown hash algorithm " + digestOid, 0);
        }
        if (content == null || cert == null) {
            return false;
        }
        try {
            byte[] toBeSigned = content;
            ASN1Object attrs = info.get(3);
            int next = 3;
            if (attrs instanceof ASN1TaggedObject && ((ASN1TaggedObject) attrs).getTagNo() == 0) {
                ASN1Object digest = getSignedAttribute(index, OID_MESSAGE_DIGEST);
                byte[] actual = MessageDigest.getInstance(digestOid).digest(content);
                if (!(digest instanceof ASN1OctetString)
                        || !MessageDigest.isEqual(actual, ((ASN1OctetString) digest).getOctets())) {
                    return false;
                }
                toBeSigned = derSet(attrs.getContentBytes());
                next = 4;
            }
            String sigOid = toAlgorithm(info.get(next)).getAlgorithm().getOidString();
            Signature sig;
            if ("1.2.840.113549.1.1.1".equals(sigOid)) {
                sig = Signature.getInstance(hash + "withRSA");
            } else if ("1.2.840.10045.2.1".equals(sigOid)) {
                sig = Signature.getInstance(hash + "withECDSA");
            } else if ("1.2.840.113549.1.1.5".equals(sigOid) || "1.2.840.10045.4.1".equals(sigOid)) {
                throw new FidoProtocolException("The hash algorithm of " + sigOid + " is no longer accepted.");
            } else {
                sig = Signature.getInstance(sigOid);
            }
            sig.initVerify(cert.getPublicKey());
            sig.update(toBeSigned);
            return sig.verify(((ASN1OctetString) info.get(next + 1)).getOctets());
        } catch (GeneralSecurityException | IOException | ClassCastException e) {
            Logger.warn("Signature of signer " + index + " cannot be verified: " + e);
            return false;
        }
    }

    /**
     * Checks the signer's signature over detached data, then, if a validator is given, the
     * signer certificate's chain at the signing time (now if none).
     *
     * @param signer the certificate to check with instead of the one the container names
     */
    public boolean verify(int index, byte[] data, @Nullable Certificate2 signer,
                          @Nullable CertificateChainValidator validator, @Nullable Date signingTime, Date now,
                          boolean deeper, @Nullable List<ProtocolMessage> messages) throws ParseException, FidoProtocolException {
        if (signer != null && !certificates.contains(signer)) {
            certificates.add(signer);
        }
        Certificate2 cert = signer != null ? signer : getSignerCertificate(index);
        return verifyOver(index, data, cert) && checkChain(cert,
                signingTime != null ? signingTime : now, validator, messages);
    }

    /**
     * Checks the signer's signature over the embedded content, or for a signer added with
     * {@link #createSignerInfo} its raw RSA signature value against its digest; then the chain.
     */
    public boolean verifySigner(int index, Date now, @Nullable CertificateChainValidator validator, boolean deeper,
                                boolean ignoreChain, @Nullable List<ProtocolMessage> messages) throws ParseException, FidoProtocolException {
        if (index < signerInfos.size()) {
            return verify(index) && (ignoreChain || checkChain(getSignerCertificate(index), now, validator, messages));
        }
        CmsSignerInfo added = addedSigners.get(index - signerInfos.size());
        Certificate2 cert = added.getCertificate();
        if (cert == null || added.getSignatureValue() == null || cert.getModulus() == null) {
            return false;
        }
        byte[] padded = new java.math.BigInteger(1, added.getSignatureValue()).modPow(
                new java.math.BigInteger(1, cert.getPublicExponent()), new java.math.BigInteger(1, cert.getModulus())).toByteArray();
        DigestResult result = RsaPaddingUtils.parseDigestPadding(padded, true, null);
        Digest digest = added.getDigest();
        if (content != null) {
            digest.update(content);
        }
        return MessageDigest.isEqual(result.getDigest(), digest.digest())
                && (ignoreChain || checkChain(cert, now, validator, messages));
    }

    private static boolean checkChain(@Nullable Certificate2 cert, Date at, @Nullable CertificateChainValidator validator,
                                      @Nullable List<ProtocolMessage> messages) {
        if (validator == null) {
            return true;
        }
        if (cert == null) {
            return false;
        }
        List<String> texts = new ArrayList<>();
        boolean valid = validator.validateChain(cert, at, texts, new ArrayList<>(), false, false, false, false) == 1;
        if (messages != null) {
            texts.forEach(t -> messages.add(new ProtocolMessage("certificate", t)));
        }
        return valid;
    }

    /** Adds a signer that is not encoded in the container (a PKCS#1 signature with its certificate). */
    public CmsSignerInfo createSignerInfo(boolean detached, @Nullable byte[] contentType, Digest digest, boolean pss,
                                          Certificate2 certificate, @Nullable Date signingTime, @Nullable byte[] signatureValue,
                                          @Nullable List<SignatureProperty> signedProperties,
                                          @Nullable List<SignatureProperty> unsignedProperties) {
        CmsSignerInfo info = new CmsSignerInfo(digest.getAlgorithmOid(), certificate, signatureValue);
        addedSigners.add(info);
        return info;
    }

    public void setSignatureValue(CmsSignerInfo signer, byte[] value) {
        signer.setSignatureValue(value);
    }

    public void setSignerCertificate(Certificate2 certificate, int index) {
        if (index >= signerInfos.size() && index - signerInfos.size() < addedSigners.size()) {
            CmsSignerInfo old = addedSigners.get(index - signerInfos.size());
            addedSigners.set(index - signerInfos.size(), new CmsSignerInfo(old.getDigestOid(), certificate, old.getSignatureValue()));
        }
        addCertificate(certificate);
    }

    public void addCertificate(Certificate2 certificate) {
        if (!certificates.contains(certificate)) {
            certificates.add(certificate);
        }
    }

    /** @return all certificates of the container; a signer's chain is among them */
    public Certificate2[] getCertificates(int index) {
        return certificates.toArray(new Certificate2[0]);
    }

    /** @return the signer; its certificate or signature value is null if it cannot be read */
    public CmsSignerInfo getSignerInfo(int index) {
        if (index >= signerInfos.size()) {
            return addedSigners.get(index - signerInfos.size());
        }
        Certificate2 cert = null;
        byte[] value = null;
        try {
            cert = getSignerCertificate(index);
            value = getSignatureValue(index);
        } catch (ParseException | IOException e) {
            Logger.warn("Signer " + index + " cannot be read: " + e);
        }
        return new CmsSignerInfo(toAlgorithm(signerInfos.get(index).get(2)).getAlgorithm(), cert, value);
    }

    public byte[] getSignatureValue(int index) throws IOException {
        ASN1Sequence info = signerInfos.get(index);
        int next = info.get(3) instanceof ASN1TaggedObject ? 4 : 3;
        return ((ASN1OctetString) info.get(next + 1)).getOctets();
    }

    @Nullable
    public String getSignerName(int index) throws ParseException {
        Certificate2 cert = getSignerCertificate(index);
        return cert == null ? null : cert.getSubjectName().getDisplayName();
    }

    /** @return the display names of the signer certificate and of the given attribute certificates */
    public static String[] getSignerNames(Certificate2 signer, List<Certificate2> attributeCertificates) {
        List<String> names = new ArrayList<>();
        names.add(signer.getSubjectName().getDisplayName());
        attributeCertificates.forEach(c -> names.add(c.getSubjectName().getDisplayName()));
        return names.toArray(new String[0]);
    }

    /** @return the signer's names, or an empty array if the certificate is not in the container */
    public String[] getSignerNames(int index) {
        try {
            Certificate2 cert = getSignerCertificate(index);
            return cert == null ? new String[0] : getSignerNames(cert, new ArrayList<>());
        } catch (ParseException e) {
            Logger.warn(e);
            return new String[0];
        }
    }

    /** CMS carries no location; a PDF keeps it in the signature dictionary. */
    @Nullable
    public String getLocation(int index) {
        return null;
    }

    /** CMS carries no reason; a PDF keeps it in the signature dictionary. */
    @Nullable
    public String getReason(int index) {
        return null;
    }

    /** CMS carries no contact info; a PDF keeps it in the signature dictionary. */
    @Nullable
    public String getContactInfo(int index) {
        return null;
    }

    /** @return the signed attributes of the signer */
    public SignatureProperty[] getSignatureProperties(int index) {
        return attributes(signerInfos.get(index).get(3));
    }

    /** @return the unsigned attributes of the signer */
    public SignatureProperty[] getDocumentProperties(int index) {
        ASN1Sequence info = signerInfos.get(index);
        return attributes(info.get(info.size() - 1));
    }

    private static SignatureProperty[] attributes(ASN1Object attrs) {
        List<SignatureProperty> res = new ArrayList<>();
        try {
            if (attrs instanceof ASN1TaggedObject) {
                ASN1Sequence set = (ASN1Sequence) ((ASN1TaggedObject) attrs).getObject(17);
                for (int i = 0; i < set.size(); i++) {
                    ASN1Sequence attr = (ASN1Sequence) set.get(i);
                    res.add(new SignatureProperty(((ObjectIdentifier) attr.get(0)).getOidString(), attr.get(1).toString()));
                }
            }
        } catch (ParseException e) {
            Logger.warn(e);
        }
        return res.toArray(new SignatureProperty[0]);
    }

    /** @return the OCSP responses of the signer's revocation archive (Adobe attribute), or null */
    @Nullable
    public byte[][] getOcspResponses(int index) {
        List<byte[]> res = new ArrayList<>();
        revocationItems(index, 1).forEach(o -> res.add(o.getEncoded()));
        return res.isEmpty() ? null : res.toArray(new byte[0][]);
    }

    /** @return the CRLs of the signer's revocation archive (Adobe attribute), or null */
    @Nullable
    public CertificateList[] getCertificateLists(int index) {
        List<CertificateList> res = new ArrayList<>();
        for (ASN1Object o : revocationItems(index, 0)) {
            try {
                res.add(new CertificateList((ASN1Sequence) o));
            } catch (ParseException e) {
                Logger.warn(e);
            }
        }
        return res.isEmpty() ? null : res.toArray(new CertificateList[0]);
    }

    private List<ASN1Object> revocationItems(int index, int tag) {
        List<ASN1Object> res = new ArrayList<>();
        try {
            ASN1Object archive = getSignedAttribute(index, OID_REVOCATION_ARCHIVAL);
            if (archive instanceof ASN1Sequence) {
                for (int i = 0; i < ((ASN1Sequence) archive).size(); i++) {
                    ASN1Object item = ((ASN1Sequence) archive).get(i);
                    if (item instanceof ASN1TaggedObject && ((ASN1TaggedObject) item).getTagNo() == tag) {
                        ASN1Sequence list = (ASN1Sequence) ((ASN1TaggedObject) item).getObject();
                        for (int k = 0; k < list.size(); k++) {
                            res.add(list.get(k));
                        }
                    }
                }
            }
        } catch (ParseException | ClassCastException e) {
            Logger.warn("Revocation archive of signer " + index + " cannot be read: " + e);
        }
        return res;
    }

    /** @return the signer's OCSP response for the encoded certificate, or null */
    @Nullable
    public byte[] getOcspResponse(byte[] certificate, int index) {
        byte[][] all = getOcspResponses(index);
        if (all == null) {
            return null;
        }
        try {
            java.math.BigInteger serial = new Certificate2(certificate).getSerialNumber();
            for (byte[] r : all) {
                SingleResponseBuilder[] single = new OcspResponse2(r).getSingleResponses();
                if (single != null && single.length > 0 && serial.equals(single[0].getCertId().getSerialNumber())) {
                    return r;
                }
            }
        } catch (IOException | ParseException e) {
            Logger.warn(e);
        }
        return null;
    }

    /** @return the chain of the certificate within this container, each with its OCSP response */
    public List<CertificateInfo> getCertificateInfos(Certificate2 certificate, int index) {
        List<CertificateInfo> res = new ArrayList<>();
        for (Certificate2 c = certificate; c != null && res.size() <= certificates.size(); ) {
            res.add(new CertificateInfo(c, getOcspResponse(c.getEncoded(), index)));
            Certificate2 current = c;
            c = current.isSignedBy(current) ? null
                    : certificates.stream().filter(current::isSignedBy).findFirst().orElse(null);
        }
        return res;
    }

    public SignatureFieldInfo getSignatureFieldInfo(int index) throws ParseException {
        return new SignatureFieldInfo(getSignerName(index), getSigningTime(index));
    }

    @Nullable
    private ASN1Object getSignedAttribute(int index, String oid) throws ParseException {
        ASN1Object attrs = signerInfos.get(index).get(3);
        if (!(attrs instanceof ASN1TaggedObject)) {
            return null;
        }
        ASN1Sequence set = (ASN1Sequence) ((ASN1TaggedObject) attrs).getObject(17);
        for (int i = 0; i < set.size(); i++) {
            ASN1Sequence attr = (ASN1Sequence) set.get(i);
            if (oid.equals(((ObjectIdentifier) attr.get(0)).getOidString())) {
                return ((ASN1Sequence) attr.get(1)).get(0);
            }
        }
        return null;
    }

    private static AlgorithmIdentifier toAlgorithm(ASN1Object seq) {
        return new AlgorithmIdentifier((ASN1Sequence) seq);
    }

    /** The DER encoding of a SET with the given content, as the signed attributes are signed. */
    private static byte[] derSet(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x31);
        int len = body.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.writeBytes(body);
        return out.toByteArray();
    }
}
