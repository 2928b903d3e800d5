package welroren.secsignerext;

import java.io.Serial;
import java.util.Map;

/**
 * User group link
 */
public class UserGroupLink extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20250610001L;

    /**
     * ID of the recipient user
     */
    private Long userId;

    /**
     * ID of user group
     */
    private Long groupId;

    /**
     * Text displayed when one invites the group to sign. Optional, null if not used.
     */
    private String label;

    /** Copies a contact directory share's user (userIdId) into userId. */
    public static final FieldNameMapping CONTACT_DIR_SHARE = new FieldNameMapping(Map.of("useridid", "userid"));

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Pass null when no invitation text is wanted; this class has no getter for the label.
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
