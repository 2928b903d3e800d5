/*
 * Holds an RSA private key both as its numeric components and as the DER sequence they form, in
 * the order version, modulus, public exponent, private exponent, prime1, prime2, exponent1,
 * exponent2, coefficient. It is created either by reading one ASN.1 object from a stream, which
 * must be a sequence, and copying the components out of it, or from the given components, which
 * are assembled into a new sequence with version 0. The encoding and display methods all delegate
 * to that sequence, so a parsed key encodes as the sequence that was read.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class RsaPrivateKey extends ASN1Object implements ASN1Encodable {

    /**
     * The fields mirror the sequence elements; exponent1, exponent2 and coefficient have no
     * getters but are still part of the encoding.
     */
    private BigInteger modulus;
    private BigInteger privateExponent;
    private BigInteger publicExponent;
    private BigInteger prime1;
    private BigInteger prime2;
    private BigInteger exponent1;
    private BigInteger exponent2;
    private BigInteger coefficient;

    private ASN1Sequence sequence;

    public RsaPrivateKey(InputStream privKey) throws ParseException, IOException {
        ASN1Object asn1 = AsnReader.read(privKey);
        if (asn1 instanceof ASN1Sequence)
            sequence = (ASN1Sequence) asn1;
        else {
            throw new ParseException("Invalid privKey class: " + asn1.getClass().getName(), 0);
        }

        // loadFields reads from sequence, so it can only run after the type check has assigned it.
        loadFields();
    }

    public RsaPrivateKey(BigInteger modulus,
                         BigInteger publicExponent, BigInteger privateExponent,
                         BigInteger prime1, BigInteger prime2, BigInteger exponent1,
                         BigInteger exponent2, BigInteger coefficient) {
        this.modulus = modulus;
        this.privateExponent = privateExponent;
        this.publicExponent = publicExponent;
        this.prime1 = prime1;
        this.prime2 = prime2;
        this.exponent1 = exponent1;
        this.exponent2 = exponent2;
        this.coefficient = coefficient;

        sequence = new ASN1Sequence(true);
        // Version 0 goes first so that the components sit at indices 1 to 8, the positions
        // loadFields reads back.
        sequence.add(new ASN1Integer(BigInteger.valueOf(0)));
        sequence.add(new ASN1Integer(modulus));
        sequence.add(new ASN1Integer(publicExponent));
        sequence.add(new ASN1Integer(privateExponent));
        sequence.add(new ASN1Integer(prime1));
        sequence.add(new ASN1Integer(prime2));
        sequence.add(new ASN1Integer(exponent1));
        sequence.add(new ASN1Integer(exponent2));
        sequence.add(new ASN1Integer(coefficient));
    }

    /**
     * Element 0, the version, is never read; if any of elements 1 to 8 is not an ASN1Integer, the
     * casts throw ClassCastException.
     */
    protected void loadFields() {
        modulus = ((ASN1Integer) sequence.get(1)).getValue();
        publicExponent = ((ASN1Integer) sequence.get(2)).getValue();
        privateExponent = ((ASN1Integer) sequence.get(3)).getValue();
        prime1 = ((ASN1Integer) sequence.get(4)).getValue();
        prime2 = ((ASN1Integer) sequence.get(5)).getValue();
        exponent1 = ((ASN1Integer) sequence.get(6)).getValue();
        exponent2 = ((ASN1Integer) sequence.get(7)).getValue();
        coefficient = ((ASN1Integer) sequence.get(8)).getValue();
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public BigInteger getPrime1() {
        return prime1;
    }

    public BigInteger getPrime2() {
        return prime2;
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
