/*
 * Handles the y operator, a cubic Bézier whose second control point coincides with its end point.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

class CurveToYCommand extends PdfOperator {
	private static final String[] paramNames = {"x1", "y1", "x2", "y2"};

	CurveToYCommand(List<PdfObject> operands) {
		super(ContentOperator.y, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operands.size() != 4) {
			Logger.warn("Expected 4 parameters for command y, but got " + operands.size());
			return false;
		}

		for (int i = 0; i < 4; i++) {
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter '" + paramNames[i] + "' for command y is not a number!");
				return false;
			}
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		// Values pass through float before reaching Path2D.curveTo, so they keep only float
		// precision.
		float x1 = (float) ((PdfNumber) operands.get(0)).doubleValue();
		float y1 = (float) ((PdfNumber) operands.get(1)).doubleValue();
		float x2 = (float) ((PdfNumber) operands.get(2)).doubleValue();
		float y2 = (float) ((PdfNumber) operands.get(3)).doubleValue();

		Path2D path = renderContext.getPath();
		if (path == null) {
			Logger.error("No current path defined! Skipping command y!");
			return;
		}

		// Operands x2 and y2 serve both as the second control point and as the end point: operands
		// 10 20 30 40 give curveTo(10, 20, 30, 40, 30, 40).
		path.curveTo(x1, y1, x2, y2, x2, y2);
	}
}
