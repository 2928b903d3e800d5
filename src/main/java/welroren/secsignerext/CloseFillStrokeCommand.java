/*
 * Handles the b operator by passing the current path to CloseNonZeroFillStroke.fillAndStroke;
 * extra operands only cause a warning.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

class CloseFillStrokeCommand extends PdfOperator {
	CloseFillStrokeCommand(List<PdfObject> operands) {
		super(ContentOperator.b, operands);
	}

	@Override
	public boolean validate(RenderContext renderContext) {
		if (!operands.isEmpty()) {
			Logger.warn("Found " + operands.size() + " parameters for " + operator.name() + "Expected 0. Ignoring " +
								"parameters.");
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		Path2D path = renderContext.getPath();
		// A null path means no path is open; the command logs an error and leaves the context
		// unchanged.
		if (path == null) {
			Logger.error("No current path defined! Skipping command b!");
			return;
		}

		CloseNonZeroFillStroke.fillAndStroke(renderContext, pdfPageRenderer, path);
	}
}
