/*
 * Reduces a certificate check result to three labelled dimensions (signature type, legal framework
 * and signer kind) plus an optional numeric classification code. classify decides the type through
 * isQualified and the framework through a fixed precedence in detectFramework. It stores
 * everything in an immutable instance whose key joins the three labels.
 */
package welroren.secsignersigg;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizedClassification {
    public enum SignatureType {
    	QES("QES"),
        AES("AES");

        private final String label;

        SignatureType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
    public enum LegalFramework {
    	EIDAS("EIDAS"),
        ZERTES("ZERTES"),
        OTHER("OTHER");

        private final String label;

        LegalFramework(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
    public enum SignatureKind {
        SIGNATURE("SIGNATURE"),
        SEAL("SEAL");

        private final String label;

        SignatureKind(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Stored as given and may be null. classify also passes it to the framework fallback.
     */
    private final Integer code;
    private final LegalFramework framework;
    private final SignatureType signatureType;
    private final SignatureKind kind;
    private final String key;

    public NormalizedClassification(@Nullable Integer code, @NotNull LegalFramework framework, @NotNull SignatureType signatureType, @NotNull SignatureKind kind) {
        this.code = code;
        this.framework = framework;
        this.signatureType = signatureType;
        this.kind = kind;
        // Key order is type, framework, kind; for example, QES, EIDAS and SEAL give
        // "QES_EIDAS_SEAL".
        this.key = signatureType.getLabel() + "_" + framework.getLabel() + "_" + kind.getLabel();
    }

    public static NormalizedClassification classify(@NotNull CertCheckResult cerCheckResult) {
        Objects.requireNonNull(cerCheckResult, "Cannot build the normalized classification for a single signature verification result, because cerCheckResult is null");
        Integer code = cerCheckResult.getClassificationCode();

        LegalFramework framework = detectFramework(cerCheckResult, code);
        // Every result that fails isQualified is labelled AES.
        SignatureType type = isQualified(cerCheckResult) ? SignatureType.QES : SignatureType.AES;
        SignatureKind kind = cerCheckResult.isSeal() ? SignatureKind.SEAL : SignatureKind.SIGNATURE;

        return new NormalizedClassification(code, framework, type, kind);
    }
    public static boolean isQualified(@NotNull CertCheckResult cerCheckResult) {
        Objects.requireNonNull(cerCheckResult, "Cannot decide whether the signature is QES, because cerCheckResult is null");
        // Both flags must hold. The certificate flag is compared with Boolean.TRUE, so a null
        // value counts as not qualified.
        return (Boolean.TRUE.equals(cerCheckResult.isQualifiedCertificate()) && cerCheckResult.isQualifiedDevice());
    }
    private static LegalFramework detectFramework(@NotNull CertCheckResult cerCheckResult, Integer code) {
        Objects.requireNonNull(cerCheckResult, "Cannot detect the legal framework, because cerCheckResult is null");
        LegalFramework result;
        // Explicit flags win over the issuer name and the code. A result with the eIDAS flag set
        // and code 5 yields EIDAS, while code 5 alone yields ZERTES. A null Zertes flag counts as
        // false.
        if (Boolean.TRUE.equals(cerCheckResult.isZertes())) {
            result = LegalFramework.ZERTES;
        } else if (cerCheckResult.isEidas()) {
            result = LegalFramework.EIDAS;
        } else if (isKnownEuIssuer(cerCheckResult.getIssuerDn())) {
            result = LegalFramework.EIDAS;
        } else if (isZertesCode(code)) {
            result = LegalFramework.ZERTES;
        } else if (isEidasCode(code)) {
        	result = LegalFramework.EIDAS;
        } else {
            result = LegalFramework.OTHER;
        }
        return result;
    }
    private static boolean isKnownEuIssuer(String issuer) {
    	if (null == issuer) {
    		return false;
    	}
        // Upper-casing with the root locale makes the substring match case-insensitive and
        // independent of the default locale. Any DN containing C=AT matches.
        String dn = issuer.toUpperCase(Locale.ROOT);
        return dn.contains("CN=SWISSCOM DIAMANT EU CA 4.1")
                || dn.contains("CN=SWISSCOM SAPHIR EU CA 4.1")
                || dn.contains("C=AT");
    }
    /**
     * Only codes 5 and 6 qualify; null never does.
     */
    public static boolean isZertesCode(Integer code) {
        if (code == null) return false;
        switch (code) {
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts 7, 9 through 43, and 71 through 102 except every third value from 73 (73, 76, ...,
     * 100). It rejects 8, 44 to 70, and null.
     */
    public static boolean isEidasCode(Integer code) {
        if (code == null) return false;
        switch (code) {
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

    public Integer getCode() {
        return code;
    }

    public String getFrameworkName() {
        return framework.getLabel();
    }

    public String getSignatureTypeName() {
        return signatureType.getLabel();
    }
    
    public String getKindName() {
        return kind.getLabel();
    }

    public String getKey() {
        return key;
    }

    public boolean isQes() {
        return SignatureType.QES == signatureType;
    }

    public boolean isZertes() {
        return LegalFramework.ZERTES == framework;
    }
}
