package welroren.secsignerext;

/**
 * A change of the access type of a step; a null id keeps the value of the step.
 */
public class WflAccessChange extends DocumentHistoryEntry {

    private final Long oldAccessId;
    private final Long newAccessId;

    public WflAccessChange(Long oldAccessId, Long newAccessId) {
        this.oldAccessId = oldAccessId;
        this.newAccessId = newAccessId;
    }

    public Long getOldAccessId() {
        return oldAccessId;
    }

    public Long getNewAccessId() {
        return newAccessId;
    }
}
