/*
 * Builds, once in the constructor, a DER sequence for an elliptic-curve private key: version 1,
 * the private key as a fixed-length octet string, the named curve OID tagged [0], and the public
 * key as a bit string tagged [1]. Every encoding and display method then delegates to that
 * sequence.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class EcPrivateKeyEncoder extends ASN1Object implements ASN1Encodable {
    private BigInteger privateKeyValue;
    private ASN1Sequence sequence;

    public EcPrivateKeyEncoder(BigInteger keyValue, CertificateProfile certificateProfile) throws ParseException {
        this.privateKeyValue = keyValue;
        sequence = new ASN1Sequence(true);
        // version
        sequence.add(new ASN1Integer(BigInteger.valueOf(1)));
        try {
            // privateKey
            final int byteLen = (certificateProfile.getBitLength() + 7) / 8;
            byte[] keyBytes = ByteArrays.toFixedLength(keyValue.toByteArray(), byteLen);
            sequence.add(new ASN1OctetString(keyBytes));

            // domainParameters
            byte[] curveOidBytes = certificateProfile.getCurve().getOidBytes();
            // A curve without OID bytes cannot be named in the [0] field, so it is refused here.
            if (null == curveOidBytes) {
                throw new ParseException("Only named elliptic curves are supported to create an ECPrivateKey.", 0);
            }
            ObjectIdentifier curveOid = ObjectIdentifier.of(curveOidBytes);
            sequence.add(new ASN1TaggedObject(curveOid, 0, false));

            // publicKey
            byte[] publicKeyBytes = certificateProfile.getPublicKeyBytes();
            sequence.add(new ASN1TaggedObject(new ASN1BitString((byte) 0, publicKeyBytes), 1, false));
        } catch (IOException e) {
            // ASN.1 construction errors surface as a ParseException with error offset 0, the only
            // checked exception the constructor declares.
            throw new ParseException("Cannot encode EC private key: " + e.getMessage(), 0);
        }
    }

    @Override
    public byte[] getEncoded() {
        return sequence.getEncoded();
    }

    @Override
    public void encode(OutputStream sink) throws IOException {
        sequence.encode(sink);
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public long getContentLength() {
        return sequence.getContentLength();
    }

    @Override
    public String toDisplayString(String indent, boolean pemPrefix) throws ParseException {
        return sequence.toDisplayString(indent, pemPrefix);
    }
}
