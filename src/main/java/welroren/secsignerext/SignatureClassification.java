/*
 * Reduces one certificate check result to three labels (legal framework, qualification level and
 * signature kind) plus a combined key. classify reads the context type id and picks the framework
 * through detectFramework. It rates the signature QES only when the verifier reports both a
 * qualified certificate and a key in a qualified creation device, and AES otherwise. It then picks
 * SEAL or SIGNATURE from the seal flag. Framework detection looks at explicit verifier outputs
 * first and falls back to fixed tables of context type ids. Instances are immutable once
 * constructed.
 */
package welroren.secsignerext;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CertificateCheckResult;

/**
 * High-level signature classification:
 * - legal framework (EIDAS / ZERTES / OTHER)
 * - qualification (QES / AES)
 * - signature kind (SIGNATURE / SEAL)
 */
public class SignatureClassification {
	/**
	 * May be null; both context tables treat null as matching no framework.
	 */
	private final Integer contextTypeId;
	private final LegalFramework framework;
	private final QualificationLevel qualification;
	private final SignatureType kind;
	private final String classificationKey;

	public SignatureClassification(@Nullable Integer contextTypeId,
			@NotNull LegalFramework framework,
			@NotNull QualificationLevel qualification,
			@NotNull SignatureType kind) {
		super();
		this.contextTypeId = contextTypeId;
		this.framework = framework;
		this.qualification = qualification;
		this.kind = kind;
		// A null enum argument throws NullPointerException here. Example: QES, ZERTES and
		// SIGNATURE give "QES_ZERTES_SIGNATURE".
		this.classificationKey = qualification.getLabel() + "_" + framework.getLabel() + "_" + kind.getLabel();
	}

	/**
	 * Builds the normalized classification for a single signature result.
	 *
	 * @param cerCheckResult signature-level verification result
	 */
	public static SignatureClassification classify(@NotNull CertificateCheckResult cerCheckResult) {
		Objects.requireNonNull(cerCheckResult, "Cannot build the normalized classification for a single signature verification result, because cerCheckResult is null");

		final Integer contextTypeId = cerCheckResult.getSigContextTypeId();
		final LegalFramework framework = detectFramework(cerCheckResult, contextTypeId);
		final QualificationLevel qualification = isQualifiedSignature(cerCheckResult)
				? QualificationLevel.QES
				: QualificationLevel.AES;
		final SignatureType kind = cerCheckResult.isSeal()
				? SignatureType.SEAL
				: SignatureType.SIGNATURE;

		return new SignatureClassification(contextTypeId, framework, qualification, kind);
	}

	/**
	 * Decides whether the signature is a QES.
	 *
	 * @param cerCheckResult signature-level verification result
	 */
	public static boolean isQualifiedSignature(@NotNull CertificateCheckResult cerCheckResult) {
		Objects.requireNonNull(cerCheckResult, "Cannot decide whether the signature is QES, because cerCheckResult is null");
		// Comparing with Boolean.TRUE treats a null result as not qualified, with no unboxing
		// failure. The device check runs only when the first part holds.
		return Boolean.TRUE.equals(cerCheckResult.isQualified())
				&& cerCheckResult.isPrivKeyInQualifiedSignatureCreationDevice();
	}

	/**
	 * Resolves the legal framework from explicit verifier outputs first and uses the context type
	 * only as a fallback.
	 */
	private static LegalFramework detectFramework(@NotNull CertificateCheckResult cerCheckResult,
			Integer contextTypeId) {
		Objects.requireNonNull(cerCheckResult, "Cannot detect the legal framework, because cerCheckResult is null");

		// Prefer explicit verifier outputs over context-type tables.
		if (Boolean.TRUE.equals(cerCheckResult.isQualifiedZertES())) {
			// Checked first, so an explicit ZertES verdict wins even when the eIDAS trusted list
			// was also used.
			return LegalFramework.ZERTES;
		}

		// Trusted-list use outranks the context tables: a context id of 5 still yields EIDAS when
		// this flag is set.
		if (cerCheckResult.isEidasTrustedListUsed()) {
			return LegalFramework.EIDAS;
		}

		// An issuer DN containing one of the fixed substrings also maps to EIDAS, before any
		// context fallback.
		if (isSwisscomIssuer(cerCheckResult.getIssuer())) {
			return LegalFramework.EIDAS;
		}

		// Fall back to the context type.
		if (isZertesContext(contextTypeId)) {
			// Reached only when no verifier output decided the framework; ids 5 and 6 land here.
			return LegalFramework.ZERTES;
		}

		if (isEidasContext(contextTypeId)) {
			// The two tables share no id, so swapping these two checks would not change any
			// result.
			return LegalFramework.EIDAS;
		}

		// A null context id, or an id in neither table such as 8 or 70, ends here.
		return LegalFramework.OTHER;
	}

	private static boolean isSwisscomIssuer(String issuer) {
		// A missing issuer counts as no match.
		if (issuer == null) {
			return false;
		}

		// Upper-casing with Locale.ROOT stays the same under every default locale, which makes the
		// match case-insensitive against the upper-case literals.
		final String normalizedIssuer = issuer.toUpperCase(Locale.ROOT);
		return normalizedIssuer.contains("CN=SWISSCOM DIAMANT EU CA 4.1")
				|| normalizedIssuer.contains("CN=SWISSCOM SAPHIR EU CA 4.1")
				|| normalizedIssuer.contains("C=AT");
	}

	/**
	 * Explicit list of ZertES contexts.
	 */
	public static boolean isZertesContext(Integer contextTypeId) {
		if (contextTypeId == null) {
			return false;
		}

		// Unboxed only after the null check, so no NullPointerException can arise here.
		switch (contextTypeId.intValue()) {
		case 5:
		case 6:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Explicit list of eIDAS contexts.
	 */
	public static boolean isEidasContext(Integer contextTypeId) {
		if (contextTypeId == null) {
			return false;
		}

		// Ids 7 and 9 through 43, plus the listed ids from 71 to 102, count as eIDAS; 8 and 44
		// through 70 do not.
		switch (contextTypeId.intValue()) {
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 71:
		case 72:
		case 74:
		case 75:
		case 77:
		case 78:
		case 80:
		case 81:
		case 83:
		case 84:
		case 86:
		case 87:
		case 89:
		case 90:
		case 92:
		case 93:
		case 95:
		case 96:
		case 98:
		case 99:
		case 101:
		case 102:
			return true;
		default:
			return false;
		}
	}


	public Integer getContextTypeId() {
		return contextTypeId;
	}

	public String getFrameworkName() {
		return framework.getLabel();
	}

	public String getQualificationName() {
		return qualification.getLabel();
	}

	public String getKindName() {
		return kind.getLabel();
	}

	public String getClassificationKey() {
		return classificationKey;
	}

	/**
	 * Depends only on the qualification level, not on the framework or the kind.
	 */
	public boolean isQualified() {
		return QualificationLevel.QES == qualification;
	}

	public boolean isZertes() {
		return LegalFramework.ZERTES == framework;
	}

	/**
	 * Each label equals its constant name and feeds classificationKey, so changing a label changes
	 * every key built from it.
	 */
	public enum SignatureType {
		SIGNATURE("SIGNATURE"),
		SEAL("SEAL");

		private final String label;

		private SignatureType(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public enum QualificationLevel {
		QES("QES"),
		AES("AES");

		private final String label;

		private QualificationLevel(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * OTHER is the result when neither the verifier outputs nor the context tables point to a
	 * framework.
	 */
	public enum LegalFramework {
		EIDAS("EIDAS"),
		ZERTES("ZERTES"),
		OTHER("OTHER");

		private final String label;

		private LegalFramework(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}
}
