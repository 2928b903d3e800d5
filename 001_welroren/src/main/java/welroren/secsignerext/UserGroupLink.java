package welroren.secsignerext;

import java.io.Serial;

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

    public Long getUserId() {
        return userId;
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
