/*
 * Fills nextBytes requests from the SecureRandom given to the constructor instead of from the
 * inherited generator.
 */
package welroren.secsignerext;

import java.security.SecureRandom;

/**
 * Random numbers from a hardware security module.
 */
public class HsmRandomSource extends RandomSource {

    private static final long serialVersionUID = 1L;

    private final SecureRandom hsm;

    public HsmRandomSource(SecureRandom hsm) {
        this.hsm = hsm;
    }

    @Override
    public void nextBytes(byte[] bytes) {
        hsm.nextBytes(bytes);
    }
}
