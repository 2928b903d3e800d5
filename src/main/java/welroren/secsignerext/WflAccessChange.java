package welroren.secsignerext;

/**
 * A change of the access type of a step; a null id keeps the value of the step.
 */
public class WflAccessChange extends DocumentHistoryEntry {

    private Long oldAccessId;
    private Long newAccessId;

    public WflAccessChange(Long oldAccessId, Long newAccessId) {
        this.oldAccessId = oldAccessId;
        this.newAccessId = newAccessId;
    }

    public Long getOldAccessId() {
        return oldAccessId;
    }

    public void setOldAccessId(Long oldAccessId) {
        this.oldAccessId = oldAccessId;
    }

    public void setNewAccessId(Long newAccessId) {
        this.newAccessId = newAccessId;
    }

    public Long getNewAccessId() {
        return newAccessId;
    }
}
