package welroren.secsignerext;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

/**
 * Provides the random sources for key generation: the HSM's if a PKCS#11 provider is installed,
 * otherwise the JDK's.
 */
public final class RandomProvider {

    private static final RandomSource PSEUDO = new RandomSource();

    private RandomProvider() {
    }

    /** Returns the random source of the installed PKCS#11 token (HSM), or null if there is none. */
    public static HsmRandomSource getHsmRandom() {
        if (Security.getProviders("SecureRandom.PKCS11") == null) {
            return null;
        }
        try {
            return new HsmRandomSource(SecureRandom.getInstance("PKCS11"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static RandomSource getPseudoRandom() {
        return PSEUDO;
    }
}
