package welroren.secsignerext;

/**
 * A key that signs on the server's behalf (soft key, smartcard or HSM), with its certificates.
 */
public interface SigningUnit {

    /**
     * Signs.
     *
     * @param data the data to be signed
     * @param digestInfo the hash of the data, DER DigestInfo or bare hash (for PSS and ECDSA)
     * @param digest the hash algorithm
     * @param pss true for an RSASSA-PSS signature with salt length = hash length
     * @param noReset true to keep the unit's state (PIN verification) after signing
     * @param pin the PIN, or null if verified already or not needed
     * @param plainEcdsa true to return an ECDSA signature as r || s instead of DER
     * @return the signature value
     */
    byte[] sign(byte[] data, byte[] digestInfo, Digest digest, boolean pss, boolean noReset, String pin, boolean plainEcdsa)
            throws ServiceException;

    /** Returns the signer certificate. */
    Certificate2 getCertificate();

    /** Returns the signer certificate and its issuers. */
    Certificate2[] getCertificates();

    Long getId();

    String getName();

    boolean isPinVerified();

    boolean isReadyToSign();

    /** The card the unit's key lies on, null when the key is held in software or an HSM. */
    default CardBase getCardReader() {
        return null;
    }

    /** Releases the key. */
    void close();
}
