package welroren.secsignerext;

import java.security.PrivateKey;

/**
 * Something that holds a private key, such as the key that decrypts data sent to this server.
 */
public interface PrivateKeyHolder {

	PrivateKey getPrivateKey();
}
