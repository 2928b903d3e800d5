package welroren.secsignerext;

/**
 * Dialog layout that places the status label and the two buttons.
 */
public class WideDialogLayout
extends DialogLayout {

    @Override
    public void layoutControls() {
	super.layoutControls();

	// Runs after the base layout, so these fixed pixel bounds take precedence.
	statusLabel.setBounds(15, 505, 450, 16);
	getRightButton().setBounds(536, 467,
		74, 18);
	getLeftButton().setBounds(15, 467,
		74, 18);
    }
}
