/*
 * Handles the v operator, a cubic Bézier whose first control point is the path's current point, so
 * only four operands are given.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

class CurveToVCommand extends PdfOperator {
	private static final String[] paramNames = {"x2", "y2", "x3", "y3"};

	CurveToVCommand(List<PdfObject> operands) {
		super(ContentOperator.v, operands);
	}

	@Override
	final boolean validate(RenderContext context) {
		if (operands.size() != 4) {
			Logger.warn("Expected 4 parameters for command v, but got " + operands.size());
			return false;
		}

		for (int i = 0; i < 4; i++) {
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter '" + paramNames[i] + "' for command v is not a number!");
				return false;
			}
		}

		return true;
	}

	@Override
	final void execute(RenderContext context, PdfPageRenderer pdfPageRenderer) {
		double x2 = ((PdfNumber) operands.get(0)).doubleValue();
		double y2 = ((PdfNumber) operands.get(1)).doubleValue();
		double x3 = ((PdfNumber) operands.get(2)).doubleValue();
		double y3 = ((PdfNumber) operands.get(3)).doubleValue();

		Path2D path = context.getPath();
		// A missing path logs an error and skips the segment.
		if (path == null) {
			Logger.error("No current path defined! Skipping command v!");
			return;
		}

		// Path2D.getCurrentPoint gives the end of the last segment; with the current point at
		// (10,10) and operands 20 30 40 50, the call becomes curveTo(10, 10, 20, 30, 40, 50).
		Point2D p0 = path.getCurrentPoint();

		path.curveTo(p0.getX(), p0.getY(), x2, y2, x3, y3);
	}
}
