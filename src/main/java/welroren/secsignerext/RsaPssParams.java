/*
 * Represents RSASSA-PSS parameters: hash algorithm, MGF1 mask generation with its hash, salt
 * length and trailer field. The parsing constructor starts from the defaults SHA-1, MGF1 with
 * SHA-1, salt 20 and trailer 1. It overrides these from the context-tagged elements [0] to [3] and
 * then rejects combinations it does not support. toAsn1 rebuilds the encoded sequence from the
 * current fields on every call, leaving out values equal to the defaults, and all encoding and
 * display methods go through it.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

public class RsaPssParams extends ASN1Object implements ASN1Encodable {
    /**
     * 20 is the default salt length; toAsn1 writes no [2] element when the length equals it.
     */
    private int saltLength = 20;
    private ObjectIdentifier hashAlgorithm;
    private boolean hashParamsNull;
    private boolean mgf1ParamsNull;

    /**
     * The two NULL-parameter flags stay false here, so toAsn1 writes the hash identifier without
     * parameters and the MGF1 parameters with the hash OID only.
     */
    public RsaPssParams(ObjectIdentifier hash, int saltLen) {
        this.hashAlgorithm = hash;
        this.saltLength = saltLen;
    }

    public RsaPssParams(ASN1Sequence pssParamsSeq, ObjectIdentifier expectedHash) throws ParseException {
        this.hashAlgorithm = ObjectIdentifier.of(ObjectIdentifier.SHA1);
        ObjectIdentifier mgf = ObjectIdentifier.of(ObjectIdentifier.MGF1);
        ObjectIdentifier mgf1Hash = ObjectIdentifier.of(ObjectIdentifier.SHA1);
        int trailerField = 1;

        for (int ii = 0; ii < pssParamsSeq.size(); ii++) {
            // Each element must be an ASN1TaggedObject or the cast throws ClassCastException; a
            // repeated tag is processed again and replaces the earlier hash, salt or trailer
            // value.
            ASN1TaggedObject pssParams = (ASN1TaggedObject) pssParamsSeq.get(ii);
            int tag = pssParams.getTagNo();
            ASN1Object pSSParam = pssParams.getObject();
            switch (tag) {
                case 0: // hash
                    AlgorithmIdentifier hashAlgorithmIdentifier = new AlgorithmIdentifier((ASN1Sequence) pSSParam);
                    this.hashAlgorithm = hashAlgorithmIdentifier.getAlgorithm();
                    // The flag becomes true whenever the hash identifier carries any parameters,
                    // and toAsn1 then writes NULL as its parameters.
                    this.hashParamsNull = hashAlgorithmIdentifier.getParameters() != null;
                    break;
                case 1: // maskGenAlgorithm
                    AlgorithmIdentifier alg = new AlgorithmIdentifier((ASN1Sequence) pSSParam);
                    mgf = alg.getAlgorithm();
                    ASN1Sequence parameters = (ASN1Sequence) alg.getParameters();

                    // The MGF1 parameters hold the hash OID and optionally a NULL, which is
                    // recorded so that toAsn1 can write it back.
                    switch (parameters.size()) {
                        case 1: // hash algorithm only
                            break;
                        case 2: // hash algorithm and NULL parameters
                            if (!(parameters.get(1) instanceof ASN1Null))
                                throw new ParseException("The 2nd. PSS mask generation function's parameter needs to be null. " + parameters, 0);
                            this.mgf1ParamsNull = true;
                            break;
                        default:
                            throw new ParseException("The PSS mask generation function needs to have exactly 1 or 2 parameters, not "
                                + parameters.size(), 0);
                    }
                    mgf1Hash = (ObjectIdentifier) parameters.get(0);
                    break;
                case 2: // saltLength
                    // intValue keeps only the low 32 bits of a larger integer.
                    this.saltLength = ((ASN1Integer) pSSParam).getValue().intValue();
                    break;
                case 3: // trailerField
                    trailerField = ((ASN1Integer) pSSParam).getValue().intValue();
                    break;
                default:
                    throw new ParseException("RSASSA-PSS-params contain unknown tag " + tag, 0);
            }
        }
        // A null expectedHash skips this comparison.
        if (null != expectedHash) {
            if (!this.hashAlgorithm.equals(expectedHash))
                throw new ParseException("The SignerInfo's hash algorithm " + expectedHash
                    + " does not match the PSS hash algorithm " + this.hashAlgorithm + ".", 0);
        }
        if (!mgf.matches(ObjectIdentifier.MGF1))
            throw new ParseException("The PSS mask generation function " + mgf + " is not supported. Only MGF1 is supported.", 0);
        // Because an absent [1] leaves MGF1 on SHA-1, parameters with e.g. hash SHA-256 must also
        // give [1] with SHA-256, or this check fails.
        if (!mgf1Hash.equals(this.hashAlgorithm))
            throw new ParseException("The PSS MGF1 hash algorithm " + mgf1Hash + " does not match the PSS hash algorithm "
                + this.hashAlgorithm + ".", 0);
        // Only trailer 1 is accepted, which is also why toAsn1 never writes a [3] element.
        if (trailerField != 1)
            throw new ParseException("The PSS trailer is not 1 but " + trailerField, 0);
    }

    public ObjectIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public int getSaltLength() {
        return saltLength;
    }

    /**
     * Builds the RSASSA-PSS-params structure, leaving out default values.
     */
    private final ASN1Sequence toAsn1() {
        ASN1Sequence pssParamsAsn1 = new ASN1Sequence(true);

        if (!this.hashAlgorithm.matches(ObjectIdentifier.SHA1)) {
            AlgorithmIdentifier hashAlgorithmIdentifier =
                new AlgorithmIdentifier(this.hashAlgorithm, this.hashParamsNull ? ASN1Null.INSTANCE : null);
            pssParamsAsn1.add(new ASN1TaggedObject(hashAlgorithmIdentifier, 0, false));
        }
        // The MGF1 element takes its hash from the main hash rather than a separate MGF1 hash, so
        // a SHA-1 hash omits both [0] and [1]. Example: SHA-256 with salt 32 encodes [0], [1] with
        // MGF1(SHA-256) and [2] 32, while SHA-1 with salt 20 encodes an empty sequence.
        if (!this.hashAlgorithm.matches(ObjectIdentifier.SHA1)) {
            ASN1Sequence mgfSeq1Param = new ASN1Sequence(true);
            mgfSeq1Param.add(hashAlgorithm);
            if (mgf1ParamsNull)
                mgfSeq1Param.add(ASN1Null.INSTANCE);
            AlgorithmIdentifier pssMaskGenFunction =
                new AlgorithmIdentifier(ObjectIdentifier.of(ObjectIdentifier.MGF1), mgfSeq1Param);
            pssParamsAsn1.add(new ASN1TaggedObject(pssMaskGenFunction, 1, false));
        }
        if (this.saltLength != 20) {
            pssParamsAsn1.add(new ASN1TaggedObject(new ASN1Integer(BigInteger.valueOf(this.saltLength)), 2, false));
        }
        return pssParamsAsn1;
    }

    @Override
    public byte[] getEncoded() {
        return toAsn1().getEncoded();
    }

    @Override
    public void encode(OutputStream sink) throws IOException {
        toAsn1().encode(sink);
    }

    @Override
    public long getEncodedLength() {
        return toAsn1().getEncodedLength();
    }

    @Override
    public long getContentLength() {
        return toAsn1().getContentLength();
    }

    @Override
    public String toDisplayString(String indent, boolean pemPrefix) throws ParseException {
        return toAsn1().toDisplayString(indent, pemPrefix);
    }
}
