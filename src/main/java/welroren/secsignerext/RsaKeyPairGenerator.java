/*
 * Builds RSA key pairs of a fixed size through the JCA KeyPairGenerator, seeded from the given
 * RandomSource, and wraps each in RsaKeyPair.
 */
package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Generates RSA key pairs with public exponent 65537.
 */
public class RsaKeyPairGenerator {

    private final int bits;

    private final RandomSource random;

    public RsaKeyPairGenerator(int bits, RandomSource random) {
        this.bits = bits;
        this.random = random;
    }

    public RsaKeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // F4 sets exponent 65537; a bit size the provider rejects throws
        // InvalidAlgorithmParameterException here.
        gen.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), random);
        return new RsaKeyPair(gen.generateKeyPair());
    }
}
