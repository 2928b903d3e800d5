package welroren.secsignersigg;

import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.CertificateChainValidator;

/**
 * How archive time stamps are checked: whether the TSA's signature is verified and, with a
 * validator, the TSA's certificate chain.
 */
public class ValidationConfig {

	@Nullable
	private final CertificateChainValidator validator;
	private final boolean checkSignature;

	public ValidationConfig(@Nullable CertificateChainValidator validator, boolean checkSignature) {
		this.validator = validator;
		this.checkSignature = checkSignature;
	}

	@Nullable
	public CertificateChainValidator getValidator() {
		return validator;
	}

	public boolean isCheckSignature() {
		return checkSignature;
	}
}
