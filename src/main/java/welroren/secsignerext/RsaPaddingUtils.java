package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Random;

public class RsaPaddingUtils {
    public static Random random = new SecureRandom();

    /**
     * Implements PKCS#1 v1.5 padding of block type 01 or 02.
     *
     * @param payload   data
     * @param targetLen target big ints byte length
     * @param blockType the PKCS#1 block type, 1 or 2
     * @return padded data
     * @throws ServiceException when the data is too large for the modulus
     */
    public static byte[] padPkcs1(byte[] payload, int targetLen, byte blockType)
        throws ServiceException {
        byte[] padded = new byte[targetLen];
        int len = payload.length;
        padded[1] = blockType;
        int padLen = targetLen - 3 - len;
        if (padLen < 8)
            throw new ServiceException("Cannot pad: " + padLen);

        switch (blockType) {
            case 01:    // signing
                // data (copied later)
                // 2 set padding
                for (int i = 0; i < padLen; i++)
                    padded[2 + i] = (byte) 255;
                break;
            case 02:    // encryption
                // the padding octets must be nonzero, zero octets are replaced

                byte[] rand = new byte[padLen];
                random.nextBytes(rand);
                for (int i = 0; i < padLen; i++) {
                    while (0 == rand[i]) {
                        (rand[i]) = (byte) (random.nextInt() & 255);
                    }
                }
                System.arraycopy(rand, 0, padded, 2, padLen);
                break;
            default:
                throw new IllegalArgumentException("There is no PKCS#1 block type " + blockType);
        }
        System.arraycopy(payload, 0, padded, targetLen - len, len);
        return padded;
    }

    /**
     * @param digest a digest created from the message according to RFC8017 Section 9.2.
     * @return The result of the EMSA-PKCS1-v1_5 encoding algorithm described in RFC8017 Section 9.2.
     * @see #decodeDigest(byte[], ObjectIdentifier)
     */
    public static byte[] encodeDigestInfo(byte[] digest) {
        return buildDigestInfo(digest, ObjectIdentifier.DEFAULT_DIGEST_ALGORITHM);
    }

    /**
     * @param digest    a digest of the message according to RFC8017 Section 9.2.
     * @param algorithm the digest algorithm whose identifier is put into the digest info.
     * @return The result of the EMSA-PKCS1-v1_5 encoding algorithm described in RFC8017 Section 9.2.
     * @see #decodeDigest(byte[], ObjectIdentifier)
     */
    public static byte[] encodeDigestInfoFor(byte[] digest, Digest algorithm) {
        return buildDigestInfo(digest, algorithm.getAlgorithmOid().getEncoded());
    }

    private static byte[] buildDigestInfo(byte[] digest, byte[] algOid) {
        // DER encode:
        // DigestInfo ::= SEQUENCE {
        //   digestAlgorithm DigestAlgorithm,
        //   digest OCTET STRING
        // }
        // DigestAlgorithmIdentifier ::= AlgorithmIdentifier {{ DigestAlgorithms }}
        // AlgorithmIdentifier { ALGORITHM:IOSet } ::= SEQUENCE {
        //   algorithm  ALGORITHM.&id   ({IOSet}),
        //   parameters ALGORITHM.&Type ({IOSet}{@algorithm}) OPTIONAL
        // }

        ASN1Sequence digestInfo = new ASN1Sequence(true);
        ASN1Sequence algId = new ASN1Sequence(true);
        digestInfo.add(algId);
        algId.add(ObjectIdentifier.of(algOid));
        algId.add(ASN1Null.INSTANCE);
        digestInfo.add(new ASN1OctetString(digest));
        return digestInfo.getEncoded();
    }

    public static byte[] unpadBlockType2(byte[] padded) throws ParseException {
        if (!(padded[0] == 0 && padded[1] == 2)
            && !(padded[0] == 2)
        )
            throw new ParseException("The padded data is not padded using PKCS#1 Block Type 02", 0);

        int idx = 2;
        while (idx < padded.length && padded[idx] != 0)
            idx++;
        if (idx >= padded.length)
            throw new ParseException("The PKCS#1 Block Type 02 padding is not terminated by a zero octet", 0);
        idx++;
        byte[] unpadded = new byte[padded.length - idx];
        System.arraycopy(padded, idx, unpadded, 0, padded.length - idx);
        return unpadded;
    }

    /**
     * Decodes the payload from the EMSA-PKCS1-v1_5 encoding algorithm as described in RFC8017 Section 9.2.
     * The implementation is not constant-time.
     *
     * @param paddedDigest The EMSA-PKCS1-v1_5 encoded digest info.
     * @param hashOid      the OID of the hash algorithm to find in the decoded digest info.
     * @return the digest extracted from the digest info.
     * @throws ParseException if the padding or the digest info is invalid
     */
    public static byte[] decodeDigest(byte[] paddedDigest, ObjectIdentifier hashOid) throws ParseException {
        return decodeDigestChecked(paddedDigest, true, hashOid);
    }

    /**
     * Removes the PKCS#1 block type 01 padding.
     *
     * @param check whether the unpadded data is parsed as a DigestInfo and its hash OID is checked.
     * @return the digest from the DigestInfo, or the unpadded data if {@code check} is false.
     */
    public static byte[] decodeDigestChecked(byte[] paddedAsn1DigestInfo, boolean check, ObjectIdentifier alg)
        throws ParseException {
        DigestResult digest = parseDigestPadding(paddedAsn1DigestInfo, check, alg);
        return digest.getDigest();
    }

    public static DigestResult parseDigestPadding(byte[] padded, boolean check, ObjectIdentifier alg) throws ParseException {
        if (null == padded)
            throw new ParseException("pkcs1 paddedhash is null", 0);
        int paddedLen = padded.length;
        if (paddedLen < 3)
            throw new ParseException("pkcs1 paddedhash too short " + paddedLen, 0);

        // pkcs1
        if (!(padded[0] == 0 && padded[1] == 1)
            && !(padded[0] == 1)
        )
            throw new ParseException("The padded hash is not padded using PKCS#1 Block Type 01", 0);
        int idx = (padded[0] == 0) ? 2 : 1;
        int padStart = idx;
        while (idx < paddedLen && padded[idx] == (byte) -1)
            idx++;
        if (idx - padStart < 8)
            throw new ParseException("The PKCS#1 Block Type 01 padding is shorter than 8 octets", 0);
        if (idx >= paddedLen || padded[idx] != 0)
            throw new ParseException("The PKCS#1 Block Type 01 padding is not terminated by a zero octet", 0);
        idx++;
        if (check) {
            byte[] digestInfo = new byte[paddedLen - idx];
            System.arraycopy(padded, idx, digestInfo, 0, paddedLen - idx);
            return parseDigestInfo(digestInfo, alg);
        } else {
            byte[] payload = new byte[paddedLen - idx];
            System.arraycopy(padded, idx, payload, 0, paddedLen - idx);
            return new DigestResult(payload, null);
        }
    }

    public static DigestResult parseDigestInfo(byte[] digestInfo, ObjectIdentifier alg) throws ParseException {
        ASN1Sequence digestInfoSeq;
        ByteArrayInputStream digestInfoSrc = new ByteArrayInputStream(digestInfo);
        try {
            digestInfoSeq = (ASN1Sequence) AsnReader.read(digestInfoSrc, digestInfo.length);
        } catch (Exception e) {
            throw new ParseException(
                "The padded hash is not padded using PKCS#1 Block Type 01. No valid DER encoding found in " + HexUtil.toHex(digestInfo),
                0
            );
        }
        if (digestInfoSrc.available() > 0)
            throw new ParseException("Found extra bytes after DigestInfo in padding", 0);

        if (digestInfoSeq.size() != 2)
            throw new ParseException("DigestInfo in padding has " + digestInfoSeq.size() + " elements.", 0);
        ASN1Sequence oidSeq = (ASN1Sequence) digestInfoSeq.get(0);
        ObjectIdentifier oid = (ObjectIdentifier) oidSeq.get(0);
        if (null != alg && !oid.equals(alg)) {
            throw new ParseException("Found hash OID " + oid
                + " in decrypted digest, but expected " + alg, 0);
        }
        ASN1OctetString digest = (ASN1OctetString) digestInfoSeq.get(1);
        try {
            return new DigestResult(digest.getOctets(), oid);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Encodes the given digest according to EMSA-PSS as described in RFC 8017, Sec. 9.1.1.
     * The encoding is not constant time.
     *
     * @param digest               of the message hashed using hash alg.
     * @param hashAlg              the hash algorithm. The same is used as MGF hash alg.
     * @param targetLen            the lenght of the target encoding.
     * @param signerSpecifiedSalt  the salt.
     * @return the encoded message.
     * @throws ParseException if the digest length does not match the hash algorithm or the target length is too short
     */
    public static byte[] encodePss(byte[] digest, Digest hashAlg,
                                   int targetLen, byte[] signerSpecifiedSalt) throws ParseException {
        int hashLen = hashAlg.getDigestLength(); /* hLen */
        if (digest.length != hashLen)
            throw new ParseException("PSS mHash length " + digest.length + " does not match the hash algorithm's " + hashAlg.getAlgorithmName() + " digest lenght.", 0);
        int sLen = signerSpecifiedSalt.length; /* sLen */
        if (targetLen < hashLen + sLen + 2)
            throw new ParseException("PSS hash too long to encode", 0);

        /*
         * M' = eight 0x00 octets || mHash || salt, H = Hash(M')
         */
        byte[] m2 = new byte[8 + hashLen + sLen];
        System.arraycopy(digest, 0, m2, 8, hashLen);
        System.arraycopy(signerSpecifiedSalt, 0, m2, 8 + hashLen, sLen);
        hashAlg.reset();
        hashAlg.update(m2);
        byte[] m = hashAlg.digest();

        /*
         * DB = zero octets || 0x01 || salt
         */
        byte[] db = new byte[targetLen - hashLen - 1]; // emLen - hLen - 1
        db[targetLen - sLen - hashLen - 2] = 1;
        System.arraycopy(signerSpecifiedSalt, 0, db, targetLen - sLen - hashLen - 1, sLen);

        /*
         * maskedDB = DB xor MGF1(H)
         */
        byte[] dbMask = ByteArrays.xor(db, mgf1(hashAlg, m, targetLen - hashLen - 1));

        /*
         * Clear the leftmost bit.
         */
        dbMask[0] &= 0x7f;

        /*
         * EM = maskedDB || H || 0xbc
         */
        byte[] em = new byte[targetLen];
        System.arraycopy(dbMask, 0, em, 0, targetLen - hashLen - 1);
        System.arraycopy(m, 0, em, targetLen - hashLen - 1, hashLen);
        em[targetLen - 1] = (byte) 0xbc;

        return em;
    }

    /**
     * Verifies the eMsg against the digest in RSASSA-PSS specifications.
     *
     * @param hashAlgOid the OID of the hash algorithm
     * @param digest     of the message hashed using hashAlg.
     * @param eMsg       the PSS encoded message
     * @param saltLen    the salt length
     */
    public static void verifyPss(ObjectIdentifier hashAlgOid, byte[] digest,
                                 byte[] eMsg, int saltLen) throws ParseException,
        InvalidSignatureException {
        int hLen = digest.length;
        int emLen = eMsg.length;
        int emBitLen = Math.max(new BigInteger(1, eMsg).bitLength(), 8 * hLen + 8 * saltLen + 9);
        if (emLen < hLen + saltLen + 2)
            throw new ParseException("PSS encoded msg too short for hash.", 0);
        if (eMsg[emLen - 1] != (byte) 0xbc)
            throw new ParseException("PSS encoded msg does not end with BC.", 0);

        // maskedDB
        byte[] maskedDB = new byte[emLen - hLen - 1];
        System.arraycopy(eMsg, 0, maskedDB, 0, emLen - hLen - 1);
        // H
        byte[] H = new byte[hLen];
        System.arraycopy(eMsg, emLen - hLen - 1, H, 0, hLen);
        int settingFactor = getOctetWithLeftmostBitsZero(Math.min(8, 8 * emLen - emBitLen)) ^ 0xFF;
        if ((maskedDB[0] & settingFactor) > 0)
            throw new ParseException("PSS maskedDB left most octet has illegal ones.", 0);

        Digest hashAlg = DigestRegistry.getInstance(hashAlgOid);

        // unmask DB; not constant time.
        byte[] db = ByteArrays.xor(maskedDB, mgf1(hashAlg, H, emLen - hLen - 1));
        int settingFactor2 = getOctetWithLeftmostBitsZero(Math.min(8, 8 * emLen - emBitLen));

        db[0] &= settingFactor2;

        // check the zero octets and the 0x01 separator
        for (int i = 0; i < emLen - hLen - saltLen - 2; i++) {
            if (db[i] != 0) {
                throw new ParseException("PSS DB does not have value 0 at pos " + i + ": " + HexUtil.toHex(db), 0);
            }
        }
        if (db[emLen - hLen - saltLen - 2] != 1) {
            throw new ParseException("PSS DB does not have value 0x01 at pos " + (emLen - hLen - saltLen - 1) + ": "
                + HexUtil.toHex(db), 0);
        }

        byte[] salt = new byte[saltLen];
        System.arraycopy(db, db.length - saltLen, salt, 0, salt.length);

        // recompute the hash of M' and compare it to H
        byte[] m2 = new byte[8 + hLen + saltLen];
        byte[] mHash = digest;
        System.arraycopy(mHash, 0, m2, 8, hLen);
        System.arraycopy(salt, 0, m2, 8 + hLen, saltLen);
        hashAlg.reset();
        hashAlg.update(m2);
        byte[] updateUsingMoreData = hashAlg.digest();

        if (!Arrays.equals(H, updateUsingMoreData)) {
            throw new ParseException("PSS hash inconsistent.", 0);
        }
    }

    /**
     * Generates the mask.
     *
     * @param hashAlg hash algorithm.
     * @param mgfSeed seed.
     * @param maskLen mask length.
     * @return mask
     */
    private static byte[] mgf1(Digest hashAlg,
                               byte[] mgfSeed, int maskLen) {
        int hLen = hashAlg.getDigestLength();

        int rounds = (maskLen + hLen - 1) / hLen;
        int pos = 0;
        byte[] buf = new byte[rounds * hLen];
        for (int i = 0; i < rounds; i++) {
            byte[] c = ByteArrays.fromInt(i);

            hashAlg.reset();
            hashAlg.update(mgfSeed);
            hashAlg.update(c);
            System.arraycopy(hashAlg.digest(), 0, buf, pos, hLen);
            pos += hLen;
        }
        byte[] mask = new byte[maskLen];
        System.arraycopy(buf, 0, mask, 0, maskLen);
        return mask;
    }

    /**
     * Yields a mask with zero in the zeroBitCount leftmost bits and one in the remaining bits of the octet.
     *
     * @param zeroBitCount number of leftmost zero bits.
     * @return octet with leftmost zero bits.
     */
    private static int getOctetWithLeftmostBitsZero(int zeroBitCount) {
        switch (zeroBitCount) {
            case 0:
                return 255;
            case 1:
                return 127;
            case 2:
                return 63;
            case 3:
                return 31;
            case 4:
                return 15;
            case 5:
                return 7;
            case 6:
                return 3;
            case 7:
                return 1;
            case 8:
                return 0;
            default:
                throw new IllegalArgumentException("getOctetWithLeftmostBitsZero() called with " + zeroBitCount);
        }
    }

    /**
     * @return the hash of the data computed with the given digest, which is reset first.
     */
    public static byte[] computeDigest(byte[] data, Digest digest) {
        digest.reset();
        digest.update(data);
        return digest.digest();
    }
}
