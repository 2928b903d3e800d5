/*
 * Parses a grouping key for the signature history into a GroupingType and up to two string
 * parameters. The key is split on underscores. The first piece, upper-cased, must name a
 * GroupingType constant, and the remaining pieces are read back by index through getGroupingPart.
 */
package welroren.secsignerext;

import java.io.Serial;

import org.jetbrains.annotations.NotNull;

public class SignatureHistoryGrouping extends TransferObject {

    @Serial
    private static final long serialVersionUID = 202511271L;

    private GroupingType groupingType;

    private String[] groupingParts;

    public SignatureHistoryGrouping(String groupingString) {
        if (StringUtils.isEmpty(groupingString)) {
            Logger.error("Could not create SignatureHistoryGroupingTO: given GroupingString must not be empty.");
        } else {

            // Examples: "org" gives ORG with no parameters; "action_x" gives ACTION with ["x"];
            // "from_a_b" gives FROM with ["a", "b"]. Pieces after the third are dropped. An
            // unknown name makes valueOf throw IllegalArgumentException.
            final var stringParts = groupingString.split("_");
            if (stringParts.length == 1) {
                // only one identifier
                groupingType = GroupingType.valueOf(groupingString.toUpperCase());
            } else if (stringParts.length == 2) {
                // one identifier + one param
                groupingType = GroupingType.valueOf(stringParts[0].toUpperCase());
                groupingParts = new String[]{stringParts[1]};
            } else {
                // one identifier + two params (from/to)
                groupingType = GroupingType.valueOf(stringParts[0].toUpperCase());
                groupingParts = new String[]{stringParts[1], stringParts[2]};
            }
        }
    }

    /**
     * Returns null when no parameters were parsed or the index is past the end. A negative index
     * is not caught and throws ArrayIndexOutOfBoundsException.
     */
    public String getGroupingPart(int index) {
        if (groupingParts == null || groupingParts.length <= index) {
            return null;
        }

        return groupingParts[index];
    }

    @NotNull
    public GroupingType getGroupingType() {
        return groupingType;
    }

    public enum GroupingType {

        ORG("94000039"),

        INTERNAL("94000040"),

        EXTERNAL("94000041"),

        GROUP("94000120"),

        ACTION("94000042"),

        SEAL("94000121"),

        FROM("94000043"),

        UNTIL("94000043");

        private final String code;

        GroupingType(String code) {
            this.code = code;
        }

        @NotNull
        public String getCode() {
            return code;
        }
    }
}
