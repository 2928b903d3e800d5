package welroren.secsignerext;

/**
 * Decision of a filter step: the value passes unchanged, passes changed, or is refused.
 */
public enum FilterDecision {
    ACCEPTED, MODIFIED, REJECTED
}
