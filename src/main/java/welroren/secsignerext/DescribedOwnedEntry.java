package welroren.secsignerext;

import java.io.Serial;

/**
 * TO used for displaying an entry with a title, a description, and a User/Group owning that
 */
public class DescribedOwnedEntry extends TransferObject {

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    @Serial
    private static final long serialVersionUID = -32472074175603119L;

    /**
     * Owner id
     */
    private Long ownerId;

    /**
     * Title of the entry
     */
    private String title;

    /**
     * Description of the entry
     */
    private String description;

    /**
     * The id alone does not say whether the owner is a user or a group.
     */
    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
