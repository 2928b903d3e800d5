/*
 * Signs with a private key held in memory by a SoftKey, choosing ECDSA, RSA PKCS#1 v1.5 or
 * RSASSA-PSS from the key's algorithm and the pss flag. Random values for signing and PSS salts
 * come from RequestContext. close drops the key, after which sign throws and isReadyToSign is
 * false.
 */
package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;

import javax.crypto.Cipher;

import welroren.cryptolib.SoftKey;

/**
 * A signing unit whose key is held in software.
 */
public class SoftKeySigningUnit implements SigningUnit {

    private final Long id;

    private final String name;

    /**
     * Not final, because close sets it to null, which sign and isReadyToSign test.
     */
    private SoftKey key;

    public SoftKeySigningUnit(Long id, String name, SoftKey key) {
        this.id = id;
        this.name = name;
        this.key = key;
    }

    @Override
    public byte[] sign(byte[] data, byte[] digestInfo, Digest digest, boolean pss, boolean noReset, String pin, boolean plainEcdsa)
            throws ServiceException {
        if (key == null) {
            throw new ServiceException("The signing unit " + name + " is closed.");
        }
        PrivateKey pk = key.getPrivateKey();
        try {
            Signature sig;
            byte[] input = digestInfo;
            // EC keys ignore digestInfo and hash the data here; plainEcdsa gives the r||s (IEEE
            // P1363) encoding instead of a DER sequence.
            if ("EC".equals(pk.getAlgorithm())) {
                sig = Signature.getInstance(plainEcdsa ? "NONEwithECDSAinP1363Format" : "NONEwithECDSA");
                input = RsaPaddingUtils.computeDigest(data, digest);
            } else if (pss) {
                // Uses the caller's hash if given, else hashes the data; signPss accepts a bare
                // hash or a DigestInfo.
                return signPss((RSAPrivateKey) pk, digestInfo != null ? digestInfo : RsaPaddingUtils.computeDigest(data, digest), digest);
            } else {
                // NONEwithRSA pads its input with PKCS#1 v1.5 without hashing, so digestInfo must
                // already be the DER DigestInfo.
                sig = Signature.getInstance("NONEwithRSA");
            }
            sig.initSign(pk, RequestContext.getSecureRandom());
            sig.update(input);
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new ServiceException("Signing with " + name + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * RSASSA-PSS over the given hash (salt length = hash length, MGF1 with the same hash): the
     * hash is encoded by EMSA-PSS and the encoding signed with the raw private key operation.
     *
     * @param hash the bare hash, or a DER DigestInfo holding it
     */
    private static byte[] signPss(RSAPrivateKey pk, byte[] hash, Digest digest) throws GeneralSecurityException {
        byte[] mHash = hash;
        try {
            // Any length other than the digest's is taken as a DigestInfo: for SHA-256 a 32-byte
            // input is used as is, a 51-byte one is parsed.
            if (hash.length != digest.getDigestLength()) {
                mHash = RsaPaddingUtils.parseDigestInfo(hash, digest.getAlgorithmOid()).getDigest();
            }
            // The salt is as long as the hash, e.g. 32 bytes for SHA-256.
            byte[] salt = new byte[digest.getDigestLength()];
            RequestContext.getSecureRandom().nextBytes(salt);
            // ceil((modBits - 1) / 8): 256 for a 2048-bit modulus, also 256 for a 2049-bit one.
            int emLen = (pk.getModulus().bitLength() - 1 + 7) / 8;
            byte[] em = RsaPaddingUtils.encodePss(mHash, digest, emLen, salt);
            Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
            // Decrypting with the private key and no padding is the raw RSA operation on the
            // encoded message.
            rsa.init(Cipher.DECRYPT_MODE, pk);
            byte[] signature = rsa.doFinal(em);
            // The signature must be exactly ceil(modBits / 8) bytes, so a shorter result is
            // left-padded with zeros.
            int k = (pk.getModulus().bitLength() + 7) / 8;
            if (signature.length < k) {
                byte[] padded = new byte[k];
                System.arraycopy(signature, 0, padded, k - signature.length, signature.length);
                signature = padded;
            }
            return signature;
        } catch (ParseException e) {
            throw new GeneralSecurityException("Cannot encode the hash for RSASSA-PSS: " + e.getMessage(), e);
        }
    }

    @Override
    public Certificate2 getCertificate() {
        return key.getCertificates()[0];
    }

    @Override
    public Certificate2[] getCertificates() {
        return key.getCertificates();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Always true; this unit asks for no PIN.
     */
    @Override
    public boolean isPinVerified() {
        return true;
    }

    @Override
    public boolean isReadyToSign() {
        return key != null;
    }

    /**
     * Only drops the key reference; id and name stay readable.
     */
    @Override
    public void close() {
        key = null;
    }
}
