package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import welroren.cryptolib.SoftKey;

/**
 * A signing unit whose key is held in software.
 */
public class SoftKeySigningUnit implements SigningUnit {

    private final Long id;

    private final String name;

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
            if ("EC".equals(pk.getAlgorithm())) {
                sig = Signature.getInstance(plainEcdsa ? "NONEwithECDSAinP1363Format" : "NONEwithECDSA");
                input = RsaPaddingUtils.computeDigest(data, digest);
            } else if (pss) {
                String hash = digest.getAlgorithmName();
                sig = Signature.getInstance("RSASSA-PSS");
                sig.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), digest.getDigestLength(), 1));
                input = data;
            } else {
                sig = Signature.getInstance("NONEwithRSA");
            }
            sig.initSign(pk, RequestContext.getSecureRandom());
            sig.update(input);
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new ServiceException("Signing with " + name + " failed: " + e.getMessage(), e);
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

    @Override
    public boolean isPinVerified() {
        return true;
    }

    @Override
    public boolean isReadyToSign() {
        return key != null;
    }

    @Override
    public void close() {
        key = null;
    }
}
