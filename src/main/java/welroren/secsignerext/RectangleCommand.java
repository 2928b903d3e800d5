/*
 * Handles the re operator by appending a closed four-sided subpath with one corner at (x, y) and
 * sides of the given width and height.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RectangleCommand extends PdfOperator {
	private static final String[] paramNames = {"x", "y", "width", "height"};

	RectangleCommand(List<PdfObject> operands) {
		super(ContentOperator.re, operands);
	}

	/**
	 * Builds the command from plain doubles, filling operands with four PdfReal values in the
	 * order x, y, width, height that validate and execute read.
	 */
	public RectangleCommand(double x, double y, double width, double height) {
		super(ContentOperator.re, new ArrayList<>());

		Collections.addAll(
				operands,
				new PdfReal(x),
				new PdfReal(y),
				new PdfReal(width),
				new PdfReal(height));
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operands.size() != 4) {
			Logger.warn("Expected 4 parameters for command re, but got " + operands.size());
			return false;
		}

		for (int i = 0; i < 4; i++) {
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter '" + paramNames[i] + "' for command re is not a number!");
				return false;
			}
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		double x = ((PdfNumber) operands.get(0)).doubleValue();
		double y = ((PdfNumber) operands.get(1)).doubleValue();
		double width = ((PdfNumber) operands.get(2)).doubleValue();
		double height = ((PdfNumber) operands.get(3)).doubleValue();

		Path2D path = renderContext.getPath();
		// As with m, a missing path is created and stored so that the rectangle can start it.
		if (path == null) {
			path = new Path2D.Double();
			renderContext.setPath(path);
		}

		// With x 10, y 20, width 30 and height 40, the corners visited are (10,20), (40,20),
		// (40,60) and (10,60) before closing back.
		path.moveTo(x, y);
		path.lineTo(x + width, y);
		path.lineTo(x + width, y + height);
		path.lineTo(x, y + height);
		path.closePath();
	}
}
