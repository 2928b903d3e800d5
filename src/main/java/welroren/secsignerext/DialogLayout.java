package welroren.secsignerext;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the dialog layouts: a panel with a status label and a left and a right button, placed by
 * {@link #layoutControls()} whenever the panel is laid out.
 */
public class DialogLayout extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final JLabel statusLabel = new JLabel();
	private final JButton leftButton = new JButton();
	private final JButton rightButton = new JButton();

	public DialogLayout() {
		super(null);
		add(statusLabel);
		add(leftButton);
		add(rightButton);
	}

	public JButton getLeftButton() {
		return leftButton;
	}

	public JButton getRightButton() {
		return rightButton;
	}

	/**
	 * Places the buttons in the lower corners and the status label above them.
	 */
	public void layoutControls() {
		int w = getWidth();
		int h = getHeight();
		leftButton.setBounds(15, h - 33, 74, 18);
		rightButton.setBounds(w - 89, h - 33, 74, 18);
		statusLabel.setBounds(15, h - 55, w - 30, 16);
	}

	@Override
	public void doLayout() {
		layoutControls();
	}
}
