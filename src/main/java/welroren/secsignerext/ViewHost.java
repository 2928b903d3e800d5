package welroren.secsignerext;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The panel of the desktop signer's window that shows one View2 at a time.
 */
public class ViewHost extends JPanel {

	private static final long serialVersionUID = 1L;

	public ViewHost() {
		super(new BorderLayout());
	}

	/** Replaces the shown view by the given one. */
	public void show(View2 view) {
		removeAll();
		add(view, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
}
