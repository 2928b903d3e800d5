package welroren.secsignerext;

/**
 * Thrown when a smartcard answers an APDU with an error status word.
 */
public class ApduException extends Exception {

    private final int statusWord;

    /**
     * @param sw1 first status byte of the card's answer
     * @param sw2 second status byte of the card's answer
     * @param message what failed
     */
    public ApduException(int sw1, int sw2, String message) {
        super(message + String.format(" (SW %02X%02X)", sw1 & 0xff, sw2 & 0xff));
        this.statusWord = ((sw1 & 0xff) << 8) | (sw2 & 0xff);
    }

    /** Returns the status word, SW1 in the high byte. */
    public int getStatusWord() {
        return statusWord;
    }
}
