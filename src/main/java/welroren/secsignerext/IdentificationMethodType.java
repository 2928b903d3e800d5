/*
 * Lists the identification methods, each holding a non-null string value. A string is mapped back
 * to its constant through a table built once from all the constants, keyed by their value.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

/**
 * The identification method types, each with its string value.
 */
public enum IdentificationMethodType {
    EID("eID"), VIDEO("Video"), HBA_IDENT_TKOV("HBAIdentTKOV"), TKOV("TKOV"),
    TKOV_VIDEO("TKOV Video"), COURIER("Courier"), SHOP("Shop"), GIRO("Giro"),
    SMARTID("SmartID"), CSM_ORGANIZATION_IDENT("CSMOrganizationIdent");

    
    private static Map<String, IdentificationMethodType> valueLookup =
        EnumMapUtils.indexBy(IdentificationMethodType.values(),
            IdentificationMethodType::getValue);

    private String value;

    
    /**
     * Looks the string up in that table. When no constant carries this value, an
     * IllegalArgumentException naming the value is thrown.
     */
    public static IdentificationMethodType fromValue(String v) {
        IdentificationMethodType t = valueLookup.get(v);

        if (t == null)
            throw new IllegalArgumentException("No IdentificationMethodType exists for value " + v);
        else
            return t;
    }
    
    private IdentificationMethodType(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public String getValue() {
        return value;
    }

}
