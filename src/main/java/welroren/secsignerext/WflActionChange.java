package welroren.secsignerext;

/**
 * A change of the action type of a step; a null id keeps the value of the step.
 */
public class WflActionChange extends DocumentHistoryEntry {

    private final Long oldActionId;
    private final Long newActionId;

    public WflActionChange(Long oldActionId, Long newActionId) {
        this.oldActionId = oldActionId;
        this.newActionId = newActionId;
    }

    public Long getOldActionId() {
        return oldActionId;
    }

    public Long getNewActionId() {
        return newActionId;
    }
}
