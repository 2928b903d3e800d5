package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SignerCertificateChecks {


	
	/*
	 * checks that the current time lies within the validity period of the
	 * signer certificate
	 */
	public static boolean isSignerCertificateValid(Certificate2 cert) {
		
		// A missing certificate counts as not valid rather than raising an error.
		if ( cert==null)
			return false;
		
		return DateUtils.isNowBetween(cert.getNotBefore(),
				cert.getNotAfter());
	}
	
	
	
	/**
	 * Unlike the validity check, a null certificate throws here. The issuer's organization must
	 * equal the literal, ignoring case.
	 */
	public static boolean isIssuedByDTrust(@NotNull Certificate2 cert) {
		
		Objects.requireNonNull(cert, "Cannot check signer certificate issuer. Signer certificate is null.");

        String x = cert.getIssuerName().getOrganization();

		return "D-Trust GmbH".equalsIgnoreCase(x);
	}

}
