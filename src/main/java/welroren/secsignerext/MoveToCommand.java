/*
 * Handles the m operator, which starts a new subpath at (x, y) and is one of the places a path
 * gets created.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

class MoveToCommand extends PdfOperator {
	private static final String[] paramNames = {"x", "y"};

	MoveToCommand(List<PdfObject> operands) {
		super(ContentOperator.m, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operands.size() != 2) {
			Logger.warn("Expected 2 parameters for command m, but got " + operands.size());
			return false;
		}

		for (int i = 0; i < 2; i++) {
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter '" + paramNames[i] + "' for command m is not a number!");
				return false;
			}
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		double x = ((PdfNumber) operands.get(0)).doubleValue();
		double y = ((PdfNumber) operands.get(1)).doubleValue();
		Path2D path = renderContext.getPath();
		// Creating and storing the path here lets later l, c, v, y and h commands find it. An
		// existing path keeps its earlier segments: m 0 0, l 10 0, m 5 5 keeps the first line and
		// starts a new subpath at (5,5).
		if (path == null) {
			path = new Path2D.Double();
			renderContext.setPath(path);
		}

		path.moveTo(x, y);
	}
}
