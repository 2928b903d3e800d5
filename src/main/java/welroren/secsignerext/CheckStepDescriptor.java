package welroren.secsignerext;

/**
 * A changed step description, recorded as up to three values in the history entry.
 */
public class CheckStepDescriptor extends DocumentHistoryEntry {

    private final String primaryValue;
    private final String secondaryValue;
    private final String tertiaryValue;

    public CheckStepDescriptor(String primaryValue, String secondaryValue, String tertiaryValue) {
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.tertiaryValue = tertiaryValue;
    }

    public String getPrimaryValue() {
        return primaryValue;
    }

    public String getSecondaryValue() {
        return secondaryValue;
    }

    public String getTertiaryValue() {
        return tertiaryValue;
    }
}
