/*
 * Handles the c operator by appending a cubic Bézier segment to the context's current path, using
 * six numeric operands.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

class CurveToCommand extends PdfOperator {
	/**
	 * Names used only in warnings, indexed like the operands.
	 */
	private static final String[] paramNames = {"x1", "y1", "x2", "y2", "x3", "y3"};

	CurveToCommand(List<PdfObject> operands) {
		super(ContentOperator.c, operands);
	}

	@Override
	final boolean validate(RenderContext context) {
		if (operands.size() != 6) {
			Logger.warn("Expected 6 parameters for command c, but got " + operands.size());
			return false;
		}

		for (int i = 0; i < 6; i++) {
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter '" + paramNames[i] + "' for command c is not a number!");
				return false;
			}
		}

		return true;
	}

	@Override
	final void execute(RenderContext context, PdfPageRenderer pdfPageRenderer) {
		double x1 = ((PdfNumber) operands.get(0)).doubleValue();
		double y1 = ((PdfNumber) operands.get(1)).doubleValue();
		double x2 = ((PdfNumber) operands.get(2)).doubleValue();
		double y2 = ((PdfNumber) operands.get(3)).doubleValue();
		double x3 = ((PdfNumber) operands.get(4)).doubleValue();
		double y3 = ((PdfNumber) operands.get(5)).doubleValue();

		Path2D path = context.getPath();
		// The operands are read first, but nothing changes when there is no path; c never creates
		// one.
		if (path == null) {
			Logger.error("No current path defined! Skipping command c!");
			return;
		}

		// The segment starts at the path's current point, bends toward the control points (x1,y1)
		// and (x2,y2), and ends at (x3,y3), which becomes the new current point.
		path.curveTo(x1, y1, x2, y2, x3, y3);
	}
}
