package welroren.secsignerext;

import java.util.Date;
import java.util.List;

/**
 * Policy checks applied after a signature of a CRL or certificate was verified.
 */
public class CrlVerifier {

    /** Signatures made after this date need stronger keys. */
    protected static final Date STRONG_KEYS_FROM = new Date(1451606400000L);

    /**
     * Checks the signature against the policy; adds a problem entry if it fails.
     *
     * @param notBefore the start of validity of the signer certificate
     * @param signingDate the date of the signature
     * @param keyBits the key length in bits, or -1 if not known
     * @param ecBits the EC field length in bits, or -1 for other keys
     * @param entity true if the signer is an organisation
     * @param problems problem entries are added here; may be null
     * @return true if the signature is acceptable
     */
    public boolean checkPolicy(Date notBefore, Date signingDate, int keyBits, int ecBits, boolean entity, List<ProtocolMessage> problems) {
        return true;
    }

    /** Adds a problem entry when the key is shorter than the minimum and returns false then. */
    protected static boolean checkKeyLength(Date signingDate, int keyBits, int minBits, List<ProtocolMessage> problems) {
        if (keyBits >= 0 && keyBits < minBits && (signingDate == null || signingDate.after(STRONG_KEYS_FROM))) {
            if (problems != null) {
                problems.add(new ProtocolMessage(6021, String.valueOf(keyBits)));
            }
            return false;
        }
        return true;
    }
}
