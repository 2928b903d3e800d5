package welroren.secsignerext;

/**
 * The RC4 stream cipher used by the PDF standard security handler.
 */
public class Rc4Cipher {

    private final int[] state = new int[256];

    public void setKey(byte[] key) {
        for (int i = 0; i < 256; i++)
            state[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = state[i];
            state[i] = state[j];
            state[j] = t;
        }
    }

    /**
     * Encrypts (or decrypts, which is the same) the data with the key set last; the key state is
     * not changed, so each call starts afresh.
     */
    public byte[] encrypt(byte[] data) {
        int[] s = state.clone();
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
