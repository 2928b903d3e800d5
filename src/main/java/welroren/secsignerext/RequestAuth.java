package welroren.secsignerext;

import java.io.IOException;

/**
 * Checks the certificate chain a server presents to an outgoing request.
 */
public interface RequestAuth {

	/**
	 * @param certs          the server's certificate chain, its own certificate first
	 * @param serverCertName the host name the certificate must be for
	 * @throws IOException if the chain is not trusted
	 */
	void verify(Certificate2[] certs, String serverCertName) throws IOException;
}
