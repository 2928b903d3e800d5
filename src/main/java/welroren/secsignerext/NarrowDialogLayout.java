package welroren.secsignerext;

/**
 * Dialog layout that places the two buttons.
 */
public class NarrowDialogLayout
extends DialogLayout {

    @Override
    public void layoutControls() {
	super.layoutControls();

	// Runs after the base layout, so these absolute pixel bounds take precedence.
	getRightButton().setBounds(406, 382,
		74, 18);
	getLeftButton().setBounds(15, 382,
		74, 18);
    }
}
