package welroren.secsignerext;

/**
 * Component carrying a label text.
 */
public class LabeledComponent
extends BaseComponent {
    /**
     * Write-only here: no method in this class reads the label back.
     */
    private String label;

    public void setLabel(final String label) {
	this.label = label;
    }
}
