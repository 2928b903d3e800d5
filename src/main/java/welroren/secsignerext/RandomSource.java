package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * A source of random numbers for key generation.
 */
public class RandomSource extends SecureRandom {

    private static final long serialVersionUID = 1L;

    /** A source drawing from the JDK's default generator. */
    public RandomSource() {
    }
}
