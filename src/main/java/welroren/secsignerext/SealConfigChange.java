package welroren.secsignerext;

/**
 * A change of the seal configuration used by a step.
 */
public class SealConfigChange extends DocumentHistoryEntry {
}
