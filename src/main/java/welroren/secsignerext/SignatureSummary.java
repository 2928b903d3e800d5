package welroren.secsignerext;

import java.io.Serial;
import java.util.List;
import java.util.Map;

/**
 * Id and name of a digital signature
 */
public class SignatureSummary extends TransferObject {

    /**
     * Fixed so instances serialized earlier still deserialize after compatible class changes.
     */
    @Serial
    private static final long serialVersionUID = -1156041172147117707L;
    private Long signId;
    private String signName;

    /** Fills signId and signName from a group form's contactdirgroupid and name. */
    public static final Map<String, List<String>> CONTACT_DIR_GROUP_FORM = Map.of("signid", List.of("contactdirgroupid"), "signname", List.of("name"));

    /** Copies signId and signName into a contact directory group's id and name. */
    public static final FieldNameMapping CONTACT_DIR_GROUP = new FieldNameMapping(Map.of("signid", "id", "signname", "name"));

    public Long getSignId() {
        return signId;
    }

    public void setSignId(Long signId) {
        this.signId = signId;
    }

    public String getSignName() {
        return signName;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }
}
