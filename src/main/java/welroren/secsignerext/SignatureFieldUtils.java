package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the sign-me signature type of a document, e.g. "S_QES_DIG_CADES4PADES_LT_1": the level
 * (QESEAL for a seal, QES for a qualified, AES for any other signature) and the format (CADES4PADES
 * for a PDF, XADES for an XML document, else CADES).
 */
public final class SignatureFieldUtils {

	private SignatureFieldUtils() {
	}

	/**
	 * @param signerIsIdentityId whether the signer is named by an identity ID; the type is the same
	 *        for usernames and identity IDs
	 * @return the sign-me signature type for the document
	 */
	@NotNull
	public static String buildFieldData(byte[] document, @NotNull NotificationSettings fileFormat, boolean isQualified, boolean isSeal,
			boolean signerIsIdentityId) {
		String level = isSeal ? "QESEAL" : isQualified ? "QES" : "AES";
		String format = "CADES";
		if (fileFormat.isPdf() && StringUtils.isPdf(document)) {
			format = "CADES4PADES";
		} else if (fileFormat.isXml() && StringUtils.looksLikeXml(document, null)) {
			format = "XADES";
		}
		return "S_" + level + "_DIG_" + format + "_LT_1";
	}
}
