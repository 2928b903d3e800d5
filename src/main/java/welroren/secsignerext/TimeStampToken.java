package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An RFC 3161 timestamp token: a CMS SignedData whose content is a TSTInfo with the message
 * imprint and the generation time.
 */
public class TimeStampToken {

    private final SignedData signedData;
    private final AlgorithmIdentifier hashAlgorithm;
    private final byte[] imprint;
    private final Date genTime;

    public TimeStampToken(InputStream in) throws IOException, ParseException {
        signedData = new SignedData(in);
        byte[] content = signedData.getSignedContent();
        if (content == null) {
            throw new ParseException("Timestamp token without TSTInfo", 0);
        }
        ASN1Sequence tstInfo = (ASN1Sequence) AsnReader.read(new ByteArrayInputStream(content));
        ASN1Sequence messageImprint = (ASN1Sequence) tstInfo.get(2);
        hashAlgorithm = new AlgorithmIdentifier((ASN1Sequence) messageImprint.get(0));
        imprint = ((ASN1OctetString) messageImprint.get(1)).getOctets();
        genTime = ((Asn1Time) tstInfo.get(4)).getDate();
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public Date getGenTime() {
        return genTime;
    }

    public byte[] getImprint() {
        return imprint.clone();
    }

    /**
     * Checks the token: the imprint must equal the given digest, the generation time must lie
     * within the given bounds (each widened by the tolerance) and not after now, the TSA's
     * signature must verify and, when deeper and a validator is given, the TSA certificate chain.
     *
     * @param tsaCertificate the expected TSA certificate, or null for any
     */
    public boolean verify(@Nullable Certificate2 tsaCertificate, byte[] digest, Date now,
                          @Nullable CertificateChainValidator validator, @Nullable Date notBefore,
                          @Nullable Date notAfter, @Nullable byte[] expectedImprint,
                          @Nullable List<ProtocolMessage> messages, long toleranceSeconds,
                          boolean checkSignature, boolean deeper) throws ParseException, FidoProtocolException {
        long tolerance = toleranceSeconds * 1000L;
        boolean ok = MessageDigest.isEqual(imprint, digest)
                && (expectedImprint == null || MessageDigest.isEqual(imprint, expectedImprint))
                && genTime.getTime() <= now.getTime() + tolerance
                && (notBefore == null || genTime.getTime() >= notBefore.getTime() - tolerance)
                && (notAfter == null || genTime.getTime() <= notAfter.getTime() + tolerance);
        Certificate2 signer = signedData.getSignerCertificate(0);
        if (ok && tsaCertificate != null) {
            ok = tsaCertificate.equals(signer);
        }
        if (ok && checkSignature) {
            ok = signedData.verify(0);
        }
        if (ok && deeper && validator != null && signer != null) {
            List<String> texts = new ArrayList<>();
            ok = validator.validateChain(signer, genTime, texts, new ArrayList<>(), false, false, false, false) == 1;
            if (messages != null) {
                texts.forEach(t -> messages.add(new ProtocolMessage("timestamp", t)));
            }
        }
        return ok;
    }
}
