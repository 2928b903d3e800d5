package welroren.secsignerext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Checks a server's certificate chain against one trust store: the server certificate must be for
 * the host and, with the other certificates of the chain as issuer candidates, lead to a trust
 * anchor of the validator, or be one of the trusted certificates itself.
 */
public class TrustStoreChecker implements RequestAuth {

	private final CertificateChainValidator validator;
	private final Set<SortableBytes> trustedCerts;

	public TrustStoreChecker(@NotNull CertificateChainValidator validator, @NotNull Set<SortableBytes> trustedCerts) {
		this.validator = validator;
		this.trustedCerts = trustedCerts;
	}

	@Override
	public void verify(Certificate2[] certs, String serverCertName) throws IOException {
		if (certs == null || certs.length == 0) {
			throw new IOException("The server sent no certificate.");
		}
		Certificate2 leaf = certs[0];
		if (serverCertName != null && !matchesHost(leaf.getDnsNames(), serverCertName)) {
			throw new IOException("The certificate " + leaf.getDisplayName() + " is not for the host " + serverCertName + " but for "
					+ Arrays.toString(leaf.getDnsNames()));
		}
		if (trustedCerts.contains(new SortableBytes(leaf.getEncoded()))) {
			return;
		}
		if (certs.length > 1) {
			validator.addCertificates(Arrays.copyOfRange(certs, 1, certs.length));
		}
		List<String> messages = new ArrayList<>();
		int result = validator.validateChain(leaf, new Date(), messages, null, false, true, false, false);
		if (result != 1) {
			throw new IOException("The certificate chain of " + leaf.getDisplayName() + " is not trusted (" + result + "): " + messages);
		}
	}

	/** A name "*.example.com" matches one label in front of example.com. */
	private static boolean matchesHost(String[] names, String host) {
		String h = host.toLowerCase(Locale.ROOT);
		for (String name : names) {
			String n = name.toLowerCase(Locale.ROOT);
			if (n.equals(h) || (n.startsWith("*.") && h.endsWith(n.substring(1)) && h.indexOf('.') == h.length() - n.length() + 1)) {
				return true;
			}
		}
		return false;
	}
}
