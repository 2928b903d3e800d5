/*
 * Handles the h operator by closing the current subpath of the context's path without painting it.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

class ClosePathCommand extends PdfOperator {
	ClosePathCommand(List<PdfObject> operands) {
		super(ContentOperator.h, operands);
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
		if (path == null) {
			Logger.error("No current path defined! Skipping command h!");
			return;
		}

		// Path2D.closePath adds a straight segment back to the point of the last moveTo, so after
		// m 0 0 and l 10 0 the path returns to (0,0).
		path.closePath();
	}
}
