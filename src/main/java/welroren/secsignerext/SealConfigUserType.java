/*
 * Enumerates seal configuration user types, each with a fixed integer code, and maps a code back
 * to its constant.
 */
package welroren.secsignerext;

import java.util.Map;

public enum SealConfigUserType {
    API(1),
    WORKFLOW_ACTION(2),
    AUTOMATICAL_SEALING(3),
    AUDIT_LOG(4),
    AUTHENTICATION(5);

    /**
     * Built once from values(); fromCode supplies an IllegalArgumentException for a code with no
     * constant, such as 6.
     */
    private static Map<Integer, SealConfigUserType> byCode = EnumMapUtils.indexBy(SealConfigUserType.values(), u -> u.code);

    private final int code;

    SealConfigUserType(int code) {
        this.code = code;
    }

    public static SealConfigUserType fromCode(int code) {
        return MapUtil.getOrThrow(byCode, code, () -> new IllegalArgumentException("Unknown seal config user type: " + code));
    }
}
