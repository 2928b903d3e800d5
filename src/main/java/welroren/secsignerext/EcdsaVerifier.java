package welroren.secsignerext;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Date;
import java.util.List;

/**
 * Verifies ECDSA signatures over a given hash.
 */
public class EcdsaVerifier extends CrlVerifier {

    private final EcCurve curve;

    public EcdsaVerifier(EcCurve curve) {
        this.curve = curve;
    }

    /** Verifies an X9.62 signature, SEQUENCE { r, s }; a key the provider rejects is a ParseException. */
    public boolean verify(ASN1Sequence signature, byte[] hash, CertificateProfile key) throws java.text.ParseException {
        try {
            return verify(((ASN1Integer) signature.get(0)).getValue(), ((ASN1Integer) signature.get(1)).getValue(), hash, key);
        } catch (GeneralSecurityException e) {
            throw new java.text.ParseException("ECDSA verify: " + e.getMessage(), 0);
        }
    }

    /** Verifies the signature (r, s). */
    public boolean verify(BigInteger r, BigInteger s, byte[] hash, CertificateProfile key) throws GeneralSecurityException {
        if (!key.getCurve().getOid().equals(curve.getOid())) {
            return false;
        }
        Signature sig = Signature.getInstance("NONEwithECDSA");
        sig.initVerify(key.getPublicKey());
        sig.update(hash);
        return sig.verify(toX962(r, s));
    }

    /** Returns the X9.62 encoding SEQUENCE { r, s } of a plain signature r || s. */
    public static byte[] toX962(byte[] plain) {
        int half = plain.length / 2;
        return toX962(new BigInteger(1, java.util.Arrays.copyOfRange(plain, 0, half)), new BigInteger(1, java.util.Arrays.copyOfRange(plain, half, plain.length)));
    }

    private static byte[] toX962(BigInteger r, BigInteger s) {
        ASN1Sequence seq = new ASN1Sequence(true);
        seq.add(new ASN1Integer(r));
        seq.add(new ASN1Integer(s));
        return seq.getEncoded();
    }

    @Override
    public boolean checkPolicy(Date notBefore, Date signingDate, int keyBits, int ecBits, boolean entity, List<ProtocolMessage> problems) {
        return checkKeyLength(signingDate, ecBits, 250, problems);
    }
}
