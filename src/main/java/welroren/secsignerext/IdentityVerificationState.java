/*
 * Lists the states an identity verification process can be in.
 */
package welroren.secsignerext;

/**
 * Documents the state of an identity verification process.
 */
public enum IdentityVerificationState {
    UNVERIFIED,
    COMMUNICATION_VERIFIED,
    LAWFUL_VERIFICATION_REQUESTED,
    LAWFUL_VERIFICATION_STARTED,
    LAWFULLY_VERIFIED,
    LAWFULLY_VERIFIED_HIGH,
    CANCELLED,
    ERROR,
    TIMEOUT;

    public String getName() {
        return name();
    }

    /**
     * Uses Enum.valueOf, so an unknown or differently cased name throws IllegalArgumentException.
     */
    public static IdentityVerificationState fromName(String name) {
        return IdentityVerificationState.valueOf(name);
    }
}
