package welroren.secsignerext;

import java.io.Serial;
import java.util.List;
import java.util.Map;

/**
 * Can represent either a selected, single item as well as a collection containing multiple selected items
 */
public class SelectableItem extends TransferObject {

    @Serial
    private static final long serialVersionUID = -1380360206167844690L;

    private Long itemId;

    private String itemName;

    private Boolean selected;

    /**
     * Optionally used for a list of multiple items
     */
    private List<Long> itemIds;

    /**
     * Sort order
     */
    private String sortOrder;

    /** Copies a contact directory group's id and name into itemId and itemName. */
    public static final FieldNameMapping CONTACT_DIR_GROUP = new FieldNameMapping(Map.of("id", "itemid", "name", "itemname"));

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public Boolean getSelected() {
        return selected;
    }

    /**
     * Optionally used for a list of multiple items
     */
    public List<Long> getItemIds() {
        // May be null when the single itemId is used instead; the stored list is returned as is.
        return itemIds;
    }

    /**
     * Optionally used for a list of multiple items
     */
    public void setItemIds(List<Long> itemIds) {
        // Keeps the caller's list by reference, so later changes to it show through getItemIds.
        this.itemIds = itemIds;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
