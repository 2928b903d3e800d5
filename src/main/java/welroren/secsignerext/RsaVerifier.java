package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Verifies RSA signatures over a given hash, PKCS#1 v1.5 or PSS.
 */
public class RsaVerifier extends CrlVerifier {

    /**
     * @param signature the signature value
     * @param hash the hash of the signed data
     * @param saltLength the PSS salt length, 0 for PKCS#1 v1.5
     * @param hashAlgorithm the hash algorithm
     * @param key the signer's key
     * @return true if the signature is valid
     */
    public static boolean verify(byte[] signature, byte[] hash, int saltLength, ObjectIdentifier hashAlgorithm, CertificateRequestParams key) {
        BigInteger n = key.getModulus();
        BigInteger s = new BigInteger(1, signature);
        if (s.compareTo(n) >= 0) {
            return false;
        }
        int len = (n.bitLength() + 7) / 8;
        byte[] em = s.modPow(key.getPublicExponent(), n).toByteArray();
        byte[] padded = new byte[len];
        int count = Math.min(em.length, len);
        System.arraycopy(em, em.length - count, padded, len - count, count);
        try {
            if (saltLength == 0) {
                return Arrays.equals(hash, RsaPaddingUtils.decodeDigest(padded, hashAlgorithm));
            }
            RsaPaddingUtils.verifyPss(hashAlgorithm, hash, padded, saltLength);
            return true;
        } catch (ParseException e) {
            Logger.debug("RSA signature does not verify: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean checkPolicy(Date notBefore, Date signingDate, int keyBits, int ecBits, boolean entity, List<ProtocolMessage> problems) {
        return checkKeyLength(signingDate, keyBits, 2048, problems);
    }
}
