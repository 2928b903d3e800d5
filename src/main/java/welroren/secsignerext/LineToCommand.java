/*
 * Handles the l operator by appending a straight segment from the current point to (x, y) on the
 * context's path.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

class LineToCommand extends PdfOperator {
	private static final String[] paramNames = {"x", "y"};

	LineToCommand(List<PdfObject> operands) {
		super(ContentOperator.l, operands);
	}

	@Override
	final boolean validate(RenderContext context) {
		if (operands.size() != 2) {
			Logger.warn("Expected 2 parameters for command l, but got " + operands.size());
			return false;
		}

		for (int i = 0; i < 2; i++) {
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter '" + paramNames[i] + "' for command l is not a number!");
				return false;
			}
		}

		return true;
	}

	@Override
	final void execute(RenderContext context, PdfPageRenderer pdfPageRenderer) {
		double x = ((PdfNumber) operands.get(0)).doubleValue();
		double y = ((PdfNumber) operands.get(1)).doubleValue();
		Path2D path = context.getPath();
		// Unlike m and re, l never creates a path: when none is present it logs an error and
		// returns, so an l that begins a content stream draws nothing.
		if (path == null) {
			Logger.error("No current path defined! Skipping command l!");
			return;
		}

		path.lineTo(x, y);
	}
}
