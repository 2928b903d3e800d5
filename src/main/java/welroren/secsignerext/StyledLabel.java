package welroren.secsignerext;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A label with a line border, a text colour and an accent colour drawn as a bar at its left edge.
 */
public class StyledLabel extends JLabel {

	private static final long serialVersionUID = 1L;
	private Color borderColor;
	private Color accentColor;

	public StyledLabel(String text) {
		super(text);
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		updateBorder();
	}

	public void setTextColor(Color textColor) {
		setForeground(textColor);
	}

	public void setAccentColor(Color accentColor) {
		this.accentColor = accentColor;
		updateBorder();
	}

	private void updateBorder() {
		setBorder(BorderFactory.createCompoundBorder(
				borderColor == null ? null : BorderFactory.createLineBorder(borderColor),
				accentColor == null ? null : BorderFactory.createMatteBorder(0, 3, 0, 0, accentColor)));
	}
}
