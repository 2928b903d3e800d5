package welroren.secsignerext;

/**
 * Options for placing bulk-sign signers into the session.
 */
public final class PlacementOptions {

    /** Where the signers of a bulk-sign import come from: a CSV file, pasted text, or chosen directly (users or a group). */
    public enum PlacementMode {
        CSV, TEXT, DIRECT
    }

    private PlacementOptions() {
    }
}
