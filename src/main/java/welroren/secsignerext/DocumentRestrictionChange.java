package welroren.secsignerext;

/**
 * A change of which documents the signers of a step may see or sign.
 */
public class DocumentRestrictionChange extends DocumentHistoryEntry {
}
