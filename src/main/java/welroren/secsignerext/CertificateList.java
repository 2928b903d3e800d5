/*
 * Holds a certificate revocation list as a DER sequence: the to-be-signed list, then the signature
 * algorithm, then (once signed) the signature bit string. It checks that signature against a
 * certificate's public key. Both constructors end by choosing a Digest from the algorithm at index
 * 1, so that entry must be in place before createDigest runs. A built list has two entries until
 * setSignature appends the third, and getSignature reads index 2. verify hashes the encoded
 * to-be-signed part with that digest and picks an RSA or ECDSA verifier by OID, then runs policy
 * checks from the digest, an optional padding verifier and the chosen verifier.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

// CertificateList  ::=  SEQUENCE  {
//          tbsCertList          TBSCertList,
//          signatureAlgorithm   AlgorithmIdentifier,
//          signatureValue       BIT STRING  }

public class CertificateList extends ASN1Object implements ASN1Encodable
{
    
    /**
     * Prototype chosen from the signature algorithm OID; computeTbsHash asks it for a fresh
     * instance on each call, so this object itself is never fed data.
     */
    private Digest digest = null;;
    
    /**
     * The outer sequence, addressed by position: index 0 the to-be-signed list, index 1 the
     * algorithm, index 2 the signature; every encoding method delegates to it.
     */
    private ASN1Sequence crlSequence;
    
    private TbsCertList tbsCrl;

    private AlgorithmIdentifier sigAlgId;

    /**
     * Set only by createDigest on the RSA-PSS path; verify reads its salt length from here.
     */
    private RsaPssParams pssParams = null;
    
    private ASN1BitString signatureValue;
    
    /**
     * Assigned in createDigest and read by verify to pick the signature layout, so verify relies
     * on a constructor having already run createDigest.
     */
    private ObjectIdentifier sigAlgOid;

    /**
     * Parses a CertificateList from its DER sequence.
     *
     */
    public CertificateList(ASN1Sequence crlSequence) throws ParseException
    {
        this.crlSequence = crlSequence;
        // Index 0 is wrapped as a TbsCertList so its fields can be read and its encoding hashed.
        ASN1Object item = crlSequence.get(0);
        this.tbsCrl = new TbsCertList ((ASN1Sequence)item);
        
        // Reads the algorithm at index 1 of the given sequence; a sequence without a usable entry
        // there fails with a ParseException.
        this.digest = createDigest();
    }


    /**
     * Creates an unsigned CertificateList
     *
     */
    public CertificateList(AlgorithmIdentifier sigAlgId,
        DistinguishedName issuer,
        Date thisUpdate,
        Date nextUpdate,
        BigInteger fileID,
        List<RevokedEntry> revokedEntries) 
    throws ParseException
    {
        this.crlSequence = new ASN1Sequence(true);
        this.tbsCrl = new TbsCertList(sigAlgId, issuer, thisUpdate, nextUpdate, fileID, revokedEntries);
        this.sigAlgId = sigAlgId;
        // The order of these two adds matters, because createDigest, getSignature and setSignature
        // address entries by position.
        this.crlSequence.add(this.tbsCrl);
        this.crlSequence.add(this.sigAlgId);
        this.digest = createDigest();
        
    }


    public void setSignature(byte[] sigBytes)
    {
        // Size 2 means only the to-be-signed part and algorithm are present; after a first call
        // the size is 3, so the signature can be appended at most once, always at index 2.
        if (this.crlSequence.size() != 2)
        {
            // If this object is already signed, the underlying data structure
            // is already finished, so we cannot set the signature.
            throw new IllegalStateException("Cannot call CRL.setSignature() twice.");
        }
        // The leading zero is the bit string's count of unused bits, so the signature fills whole
        // bytes.
        this.signatureValue = new ASN1BitString((byte)0, sigBytes);
        this.crlSequence.add(this.signatureValue);
    }
    
    /**
     * Maps the algorithm OID to a digest, accepting index 1 either as an AlgorithmIdentifier
     * already built by the building constructor or as a raw sequence from parsing.
     */
    private final Digest createDigest() throws ParseException, InvalidSignatureException
    {
        Digest preSignDigest = null;
        AlgorithmIdentifier sigAlg;
        
        try
        {
            ASN1Object item = crlSequence.get(1);
            if (item instanceof AlgorithmIdentifier)
            {
                sigAlg = (AlgorithmIdentifier)item;
            }
            else
            {
                sigAlg = new AlgorithmIdentifier((ASN1Sequence)item);
            }
        }
        catch (Exception e)
        {
            // Any failure reading or converting index 1, such as a cast of an entry that is not a
            // sequence, is logged and rethrown as a ParseException at offset 0.
            Logger.error(e);
            throw new ParseException("Could not parse hash algorithm used by this CRL: " + e, 0);
        }
        
        sigAlgOid = sigAlg.getAlgorithm();
        ASN1Object curveParams = null;
        
        // RSA-PSS carries its hash algorithm in the algorithm parameters.
        if (sigAlgOid.matches(ObjectIdentifier.RSASSA_PSS))
        {
            ObjectIdentifier hashAlg = null;
            // For RSA-PSS the hash is taken from the parameters rather than the OID, so the
            // parameters are reused if already typed or otherwise parsed from their sequence.
            curveParams = sigAlg.getParameters();
            if (curveParams instanceof RsaPssParams)
            {
                pssParams = (RsaPssParams)curveParams;
            }
            else 
            {
                pssParams = new RsaPssParams((ASN1Sequence)curveParams, hashAlg);
            }
            
            // The hash is looked up through the registry by the OID carried in the PSS parameters.
            preSignDigest = DigestRegistry.getInstance(pssParams.getHashAlgorithm());
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.DIGEST_BUILDER_WITH_RSA) ||
                 sigAlgOid.matches(ObjectIdentifier.SHA1_WITH_RSA) ||
                 sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA1) ||
                 sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA1))
        {
            // Several OIDs share one hash here; the X9.62 and plain ECDSA SHA-1 forms both get
            // SHA-1, and verify tells their signature layouts apart later.
            preSignDigest = new Sha1Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA256_WITH_RSA))
        {
            preSignDigest = new Sha256Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA384_WITH_RSA))
        {
            preSignDigest = new Sha384Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA512_WITH_RSA))
        {
            preSignDigest = new Sha512Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA224_WITH_RSA))
        {
            preSignDigest = new Sha224Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA3_256_WITH_RSA))
        {
            preSignDigest = new Sha3256Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA3_384_WITH_RSA))
        {
            preSignDigest = new Sha3384Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA3_512_WITH_RSA))
        {
            preSignDigest = new Sha3512Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.SHA3_224_WITH_RSA))
        {
            preSignDigest = new Sha3224Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.RSA_WITH_SHA512_DIGEST))
        {
            preSignDigest = new Sha512Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.RC4_WITH_RSA))
        {
            // This is the only non-PSS case resolved by name through the registry instead of a
            // concrete digest class.
            preSignDigest = DigestRegistry.getInstance("MD4");
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.MD5_WITH_RSA))
        {
            preSignDigest = new Md5Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.MD2_WITH_RSA))
        {
            preSignDigest = new Md2Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA224) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA224))
        {
            preSignDigest = new Sha224Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA256) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA256))
        {
            preSignDigest = new Sha256Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA384) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA384))
        {
            preSignDigest = new Sha384Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA512) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA512))
        {
            preSignDigest = new Sha512Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_224) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_224))
        {
            preSignDigest = new Sha3224Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_256) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_256))
        {
            preSignDigest = new Sha3256Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_384) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_384))
        {
            preSignDigest = new Sha3384Digest();
        }
        
        else if (sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_512) || sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_512))
        {
            preSignDigest = new Sha3512Digest();
        }
        
        
        else
        {
            // An OID not matched by any branch above stops construction, so every instance that
            // exists has a digest.
            throw new ParseException("Unknown hash algorithm used by this CRL: " + sigAlg, 0);
        }
        
        return preSignDigest;
    }


    public byte[] getSignature()
    {
        // Expects a bit string at index 2, which a built list has only after setSignature.
        return ((ASN1BitString)crlSequence.get(2)).getBytes();
    }


    public TbsCertList getTbsCertList()
    {
        return this.tbsCrl;
    }


    @Override
    public byte[] getEncoded()
    {
        // Encodes the whole outer sequence, so before setSignature the output holds just two
        // entries.
        return crlSequence.getEncoded();
    }


    /**
     * Writes the encoding of this CRL to the stream.
     *
     * @param stream the target stream
     */
    @Override
    public void encode(OutputStream stream) throws IOException
    {
        crlSequence.encode(stream);
    }


    @Override
    public long getContentLength()
    {
        return this.crlSequence.getContentLength();
    }


    @Override
    public long getEncodedLength()
    {
        return this.crlSequence.getEncodedLength();
    }

    @Override
    public String toDisplayString(String indent, boolean nested) throws ParseException
    {
        // Prints only the to-be-signed fields inside braces, indented one step deeper; the
        // algorithm and signature are not shown.
        StringBuilder x = new StringBuilder();
        final String increment = "    ";
        final String incremental = indent + increment;
        
        if (nested)
        {
            x.append(indent);
        }
        x.append("{\n");
        x.append(getTbsCertList().toDisplayString(incremental,true) + '\n');

        x.append(indent + "}");

        return x.toString();
    }


    /**
     * Get current TBS Hash.
     */
    public byte[] computeTbsHash()
    {
        // Only the DER of the to-be-signed part is hashed, since that is the signed content.
        byte[] crlTbsData = tbsCrl.getEncoded();
        // A fresh instance per call leaves the prototype untouched, so repeated calls yield the
        // same hash.
        Digest preSignDigest = digest.newInstance();

        preSignDigest.update(crlTbsData);
        return preSignDigest.digest();
    }
    
    /**
     * Checks the stored signature against cert's key and returns that result; a false result is
     * logged but the policy checks still run with problemListP, and verifier exceptions become
     * ParseException.
     */
    public boolean verify(Certificate2 cert, Date notBefore, boolean entityFlagP, List<ProtocolMessage> problemListP) 
    throws FidelityProtocolException, ParseException, InvalidSignatureException
    {
        // Sorts the OID into four signature layouts: RSA-PSS, PKCS#1 style RSA, X9.62 DER-wrapped
        // ECDSA, and plain concatenated ECDSA.
        boolean rsaCipher = sigAlgOid.matches(ObjectIdentifier.RSASSA_PSS);
  
        boolean plainDigest =
            sigAlgOid.matches(ObjectIdentifier.RSA_ENCRYPTION) ||
            sigAlgOid.matches(ObjectIdentifier.MD5_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.RC4_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.DIGEST_BUILDER_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA1_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA256_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA384_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA512_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA224_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA3_224_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA3_256_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA3_384_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.SHA3_512_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.MD2_WITH_RSA) ||
            sigAlgOid.matches(ObjectIdentifier.RSA_WITH_SHA512_DIGEST);

        boolean x9SignatureFormat =
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA1) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA224) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA256) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA384) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA512) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_224) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_256) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_384) ||
            sigAlgOid.matches(ObjectIdentifier.ECDSA_WITH_SHA3_512);

        
        boolean plainEcdsa =
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA1) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA224) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA256) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA384) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA512) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_RIPEMD160) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_224) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_256) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_384) ||
            sigAlgOid.matches(ObjectIdentifier.PLAIN_ECDSA_SHA3_512);
        
        CrlVerifier verifier;
        // Extra verifier whose policy check runs only for the two RSA layouts; for ECDSA it stays
        // null and is skipped.
        CrlVerifier pubKeyVerifier = null;

        // The signature value of the CRL
        byte[] certRespSignature = getSignature();
        // Compute hash across the TBSCertList fields
        byte[] tbsRespHash = computeTbsHash();
        
        // ecBits stays -1 on the RSA path and is passed that way into the final policy check.
        boolean sigResult = true;
        int keyBitLength;
        int ecBits = -1;
        if (rsaCipher)
        {
            pubKeyVerifier = new PssCrlVerifier();
        }
        if (plainDigest)
        {
            pubKeyVerifier = new PkcsCrlVerifier();
        }
        if (x9SignatureFormat)
        {
            // EcDsa signature algorithm as per X9.62:
            // the two integers of the signature are wrapped in a sequence.
            ASN1Sequence signatureSequence = (ASN1Sequence)AsnReader.read(certRespSignature);

            CertificateProfile csProfile = cert.getEcProfile();
            // The curve size in bits and the bit length of its group order are both handed to the
            // final policy check.
            ecBits = csProfile.getBitLength();
            keyBitLength = csProfile.getCurve().getOrder().bitLength();

            try
            {
                EcdsaVerifier ecDsaVerifier = new EcdsaVerifier(csProfile.getCurve());
                verifier = ecDsaVerifier;
                sigResult = ecDsaVerifier.verify(signatureSequence, tbsRespHash, csProfile);
            }
            catch (Exception e)
            {
                // Any verifier failure is rethrown as a ParseException at offset 0 rather than
                // returned as false.
                throw new ParseException("ECDSA X9.62 CRL verify: " + e, 0);
            }
        }
        else if (plainEcdsa)
        {   // r and s concatenated, each of (ecBits + 7) / 8 bytes.
            CertificateProfile csProfile = cert.getEcProfile();
            ecBits = csProfile.getBitLength();
            keyBitLength = csProfile.getCurve().getOrder().bitLength();

            // Rounds bits up to whole bytes: ecBits 256 gives 32, so the signature must be 64
            // bytes with r in bytes 0 to 31 and s in 32 to 63; ecBits 521 gives 66 and 132 bytes.
            int orderByteLen = (ecBits + 7) / 8;
            if (certRespSignature.length != 2 * orderByteLen)
            {
                throw new ParseException("Plain ECDSA CRL signature has wrong length " + HexUtil.toHex(certRespSignature), 0);
            }
            byte[] rByteBe = new byte[orderByteLen];
            System.arraycopy(certRespSignature, 0, rByteBe, 0, orderByteLen);
            // Signum 1 reads the bytes as unsigned big-endian, so a leading byte of 0x80 or more
            // does not make r negative; s is read the same way.
            BigInteger ecR = new BigInteger(1, rByteBe);

            byte[] sByteBe = new byte[orderByteLen];
            System.arraycopy(certRespSignature, orderByteLen, sByteBe, 0, orderByteLen);
            BigInteger ecS = new BigInteger(1, sByteBe);

            try
            {
                EcdsaVerifier ecDsaVerifier = new EcdsaVerifier(csProfile.getCurve());
                verifier = ecDsaVerifier;
                sigResult = ecDsaVerifier.verify(ecR, ecS, tbsRespHash, csProfile);
            }
            catch (Exception e)
            {
                throw new ParseException("ECDSA plain CRL verify: " + e, 0);
            }

        }
        else if (rsaCipher || plainDigest)
        {
            // If it's RSA-PSS with some given salt, or it's plain PKCS#1 with some of the supported message digests, 
            // it's just an array of bytes in big-endian order. 
            int rsaSaltLength = 0;
            // Only RSA-PSS carries a salt length; PKCS#1 style checks pass 0.
            if (rsaCipher)
            {
                // Cipher mode is RSA-PSS.  Get salt length.
                rsaSaltLength = pssParams.getSaltLength();
                Logger.debug("Validating a RSA PSS CRL signature with hash alg=" +
                        digest.getAlgorithmName() + " and salt length=" + rsaSaltLength + ".");
            }
             
            // Modulus and exponent bytes are read as unsigned big-endian integers.
            CertificateRequestParams crp = new CertificateRequestParams(
                    new BigInteger(1, cert.getModulus()),
                    new BigInteger(1, cert.getPublicExponent()));

            // Shifting by 3 turns the byte count into bits, so 256 gives 2048.
            keyBitLength = cert.getModulusLength() << 3;

            verifier = new RsaVerifier();
            // The static call does the check with the digest's OID naming the hash; the instance
            // serves only for the policy check below.
            sigResult = RsaVerifier.verify(certRespSignature, tbsRespHash, rsaSaltLength, digest.getAlgorithmOid(), crp);
        }
        else
        {
	    // OIDs outside all four groups end here, with the OID text carried in the exception.
	    String sigAlgName = sigAlgOid.toString();
            throw new InvalidSignatureException("Unsupported signature alg: " + sigAlgName, sigAlgName);
        }

        // On failure the signature, hash and key are logged in hex, and the method continues so
        // the policy checks still take place.
        if (!sigResult)
        {
            String sigBytesText = HexUtil.toHex(certRespSignature);
            String respHashText = HexUtil.toHex(tbsRespHash);
            String pubKeyText = HexUtil.toHex(cert.getPublicKeyBytes());
            Logger.error("CRL verify failed. Sig=" + sigBytesText + ", tbsRespHash=" + respHashText + ", pub key=" + pubKeyText);
        }

        // The list's thisUpdate is the date passed to every policy check.
        Date revokedDateP = getTbsCertList().getThisUpdate();

        // Apply all common checks
        digest.checkPolicy(notBefore, revokedDateP, -1, -1, entityFlagP, problemListP);
        // Policy checks run in a fixed order: the digest, then the padding verifier when set, then
        // the signature verifier with key sizes; -1 marks sizes that do not apply.
        if (null != pubKeyVerifier)
        {
            // Apply RSA padding checks
            pubKeyVerifier.checkPolicy(notBefore, revokedDateP, -1, -1, entityFlagP, problemListP);
        }
        
        // Apply verifier specific checks.
        verifier.checkPolicy(notBefore, revokedDateP, keyBitLength, ecBits, entityFlagP, problemListP);
       
        // The policy checks do not change this value; it is the signature result alone.
        return sigResult;
    }
}
