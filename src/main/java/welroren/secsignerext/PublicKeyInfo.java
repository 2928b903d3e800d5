package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;

/**
 * An X.509 SubjectPublicKeyInfo: key algorithm and key bits.
 */
public class PublicKeyInfo extends ASN1Object implements ASN1Encodable {

    private final ASN1Sequence seq;

    private final AlgorithmIdentifier algorithm;

    private final byte[] keyBits;

    public PublicKeyInfo(ASN1Sequence seq) {
        this.seq = seq;
        this.algorithm = new AlgorithmIdentifier((ASN1Sequence) seq.get(0));
        this.keyBits = ((ASN1BitString) seq.get(1)).getBytes();
    }

    public AlgorithmIdentifier getAlgorithm() {
        return algorithm;
    }

    /** Returns the content of the subjectPublicKey bit string (for RSA the DER RSAPublicKey, for EC the point). */
    public byte[] getKeyBits() {
        return keyBits.clone();
    }

    /** Returns "RSA", "EC" or the dotted key algorithm identifier. */
    public String getAlgorithmName() {
        ObjectIdentifier oid = algorithm.getAlgorithm();
        if (oid.matches(ObjectIdentifier.RSA_ENCRYPTION) || oid.matches(ObjectIdentifier.RSASSA_PSS)) {
            return "RSA";
        }
        return oid.matches(ObjectIdentifier.EC_PUBLIC_KEY) ? "EC" : oid.getOidString();
    }

    /** Returns the key as a JCA public key. */
    public PublicKey getPublicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance(getAlgorithmName()).generatePublic(new X509EncodedKeySpec(getEncoded()));
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        seq.encode(out);
    }

    @Override
    public String toDisplayString(String indent, boolean first) throws ParseException {
        return seq.toDisplayString(indent, first);
    }
}
