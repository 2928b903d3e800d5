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

    @Nullable
    private final byte[] content;
    private final List<Certificate2> certificates = new ArrayList<>();
    private final List<ASN1Sequence> signerInfos = new ArrayList<>();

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
        Certificate2 cert = getSignerCertificate(index);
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
