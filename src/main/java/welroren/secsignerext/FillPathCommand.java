package welroren.secsignerext;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.text.ParseException;
import java.util.List;

/**
 * Path-painting operators without closing: f and F (fill, nonzero winding), f* (fill, even-odd),
 * B and B* (fill, then stroke) and n (end the path without painting, used after a clip).
 */
class FillPathCommand extends PdfOperator {

	FillPathCommand(ContentOperator operator, List<PdfObject> operands) {
		super(operator, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (!operands.isEmpty()) {
			Logger.warn("Found " + operands.size() + " parameters for " + operator + ". Ignoring them.");
		}
		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		Path2D path = renderContext.getPath();
		if (path == null) {
			Logger.info("No current path defined! Skipping command " + operator + "!");
			return;
		}
		if (operator == ContentOperator.n) {
			renderContext.clearPath();
			return;
		}
		boolean evenOdd = operator == ContentOperator.f_STAR || operator == ContentOperator.B_STAR;
		paint(renderContext, pdfPageRenderer, path, evenOdd, operator == ContentOperator.B || operator == ContentOperator.B_STAR);
	}

	/**
	 * Fills the path through the current transformation matrix with the given winding rule, then
	 * strokes it if asked; the path is cleared afterwards.
	 */
	static void paint(RenderContext renderContext, PdfPageRenderer pdfPageRenderer, Path2D path, boolean evenOdd, boolean stroke) {
		path.setWindingRule(evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
		Shape shape = path.createTransformedShape(renderContext.getState().getMatrix().toAffineTransform());
		if (!renderContext.surfaceCreated) {
			try {
				PaintSetup.applyPaint(renderContext, TextRenderMode.FILL, pdfPageRenderer);
				renderContext.graphics.fill(shape);
			} catch (ParseException e) {
				Logger.error(e);
			}
		}
		if (stroke) {
			try {
				StrokePathOperator.strokePath(renderContext, pdfPageRenderer, path);
			} catch (PdfFormatException e) {
				Logger.error(e);
			}
		}
		renderContext.clearPath();
	}
}
