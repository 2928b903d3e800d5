/*
 * Holds an elliptic curve public key as its curve and affine point, and turns it into either the
 * uncompressed point encoding or a JCA key built from the curve's parameter spec.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/**
 * An elliptic curve public key: the curve and the point.
 */
public class CertificateProfile {

    private final EcCurve curve;

    private final BigInteger x;

    private final BigInteger y;

    public CertificateProfile(EcCurve curve, BigInteger x, BigInteger y) {
        this.curve = curve;
        this.x = x;
        this.y = y;
    }

    public EcCurve getCurve() {
        return curve;
    }

    /** Returns the bit length of the curve's field. */
    public int getBitLength() {
        return curve.getParameterSpec().getCurve().getField().getFieldSize();
    }

    /** Returns the uncompressed point 04 || X || Y. */
    public byte[] getPublicKeyBytes() throws IOException {
        // Each coordinate gets the field size in whole bytes, rounded up: a 521-bit field gives
        // (521 + 7) / 8 = 66 bytes, so 133 bytes in all.
        int len = (getBitLength() + 7) / 8;
        byte[] out = new byte[1 + 2 * len];
        out[0] = 4;
        put(x, out, 1, len);
        put(y, out, 1 + len, len);
        return out;
    }

    /**
     * Right-aligns the value's last bytes in its slot and leaves leading zeros; a 256-bit value
     * with its top bit set gives 33 bytes from toByteArray, and keeping only the last 32 drops the
     * sign byte.
     */
    private static void put(BigInteger v, byte[] out, int off, int len) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, off + len - n, n);
    }

    public PublicKey getPublicKey() throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), curve.getParameterSpec()));
    }
}
