package welroren.secsignerext;

import javax.swing.JPanel;

/**
 * One screen of the desktop signer, created by an AbstractView and shown by the ViewHost.
 */
public class View2 extends JPanel {

	private static final long serialVersionUID = 1L;
}
