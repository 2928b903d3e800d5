/*
 * Handles the s operator: closes the current subpath and then strokes the whole path through
 * StrokePathOperator.strokePath, which may throw PdfFormatException.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

class CloseStrokeCommand extends PdfOperator {
	CloseStrokeCommand(List<PdfObject> operands) {
		super(ContentOperator.s, operands);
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
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) throws PdfFormatException {
		Path2D path = renderContext.getPath();
		if (path == null) {
			Logger.error("No current path defined! Skipping command s!");
			return;
		}

		// Closing must come first so that the segment back to the subpath start is part of the
		// stroked outline.
		path.closePath();
		StrokePathOperator.strokePath(renderContext, pdfPageRenderer, path);
	}
}
