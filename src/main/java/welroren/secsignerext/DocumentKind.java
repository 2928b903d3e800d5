/*
 * Enumerates the kinds of file a portfolio can hold, each with a fixed numeric code and a
 * localization tag. It offers lookup by code, the subset of kinds that can be exported, and a
 * display name per language.
 */
package welroren.secsignerext;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DocumentKind {
    DOCUMENT(0),
    SIGNATURE(1),
    ORIGINAL_DOCUMENT(2),
    VERIFICATION_REPORT(3),
    WORKFLOW_PROTOCOL(4),
    UPLOAD_DOC(5),
    WEB_FORM(6),
    INVALIDATION_REPORT(7);

    /**
     * Filled from values() in the static block below; the codes are distinct, so no kind
     * overwrites another.
     */
    private static final Map<Integer, DocumentKind> byCode = new HashMap<>();
    public final int code;

    static {
        for (DocumentKind kind : DocumentKind.values()) {
            byCode.put(kind.code, kind);
        }
    }

    /**
     * Returns null for an unknown code, for example 9, and for a null code, rather than throwing.
     */
    public static DocumentKind fromCode(Integer code) {
        return byCode.get(code);
    }

    /**
     * Builds a new mutable set on each call and leaves out the verification report, workflow
     * protocol and upload kinds.
     */
    public static EnumSet<DocumentKind> exportableKinds() {
        return EnumSet.of(DOCUMENT, SIGNATURE, ORIGINAL_DOCUMENT, WEB_FORM, INVALIDATION_REPORT);
    }

    public static final Map<DocumentKind, String> localizationTags = new EnumMap<>(DocumentKind.class);

    static {
        localizationTags.put(DOCUMENT, "93000008");
        localizationTags.put(SIGNATURE, "93000009");
        localizationTags.put(ORIGINAL_DOCUMENT, "93000010");
        localizationTags.put(VERIFICATION_REPORT, "93000011");
        localizationTags.put(WORKFLOW_PROTOCOL, "93000012");
        localizationTags.put(UPLOAD_DOC, "93000014");
        localizationTags.put(WEB_FORM, "93000015");
        localizationTags.put(INVALIDATION_REPORT, "94000024");
    }

    /**
     * Never returns null: a missing translation is logged and replaced by an empty string.
     */
    public static String getLocalizedName(DocumentKind kind, String languageKey, Long orgId) {
        String tag = localizationTags.get(kind);
        String localizedString = ActionUtil.getLocalizedString(tag, languageKey, orgId);
        if (localizedString == null) {
            Logger.warn("Did not find a localized string for tag '" + tag + "' for language '" + languageKey + "'.");
            localizedString = "";
        }
        return localizedString;
    }

    DocumentKind(int code) {
        this.code = code;
    }
}
