package welroren.secsignerext;

/**
 * A change of the signature approval type of a step; the values stay null while the type is
 * unchanged.
 */
public class SigApprovalChange extends DocumentHistoryEntry {

    private Long oldValue;
    private Long newValue;

    public Long getOldValue() {
        return oldValue;
    }

    public void setOldValue(Long oldValue) {
        this.oldValue = oldValue;
    }

    public Long getNewValue() {
        return newValue;
    }

    public void setNewValue(Long newValue) {
        this.newValue = newValue;
    }
}
