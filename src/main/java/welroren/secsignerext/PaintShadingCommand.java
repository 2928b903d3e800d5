package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.List;

/**
 * Operator sh: paints the named shading of the resources over the current clip, or the whole page
 * where there is none, the shading's coordinates in the current user space.
 */
class PaintShadingCommand extends PdfOperator {

	PaintShadingCommand(List<PdfObject> operands) {
		super(ContentOperator.sh, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		return operands.size() == 1 && operands.get(0) instanceof PdfName;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		ShadingPaint shading = renderContext.textState.getShading((PdfName) operands.get(0));
		if (shading == null) {
			Logger.warn("Unknown shading " + operands.get(0));
			return;
		}
		if (renderContext.surfaceCreated) {
			return;
		}
		Graphics2D graphics = renderContext.graphics;
		AffineTransform saved = graphics.getTransform();
		try {
			graphics.transform(renderContext.getState().getMatrix().toAffineTransform());
			Shape area = graphics.getClip();
			if (area == null) {
				area = graphics.getTransform().createInverse().createTransformedShape(new Rectangle(0, 0, renderContext.getPixelWidth(), renderContext.getPixelHeight()));
			}
			graphics.setPaint(shading);
			graphics.fill(area);
		} catch (NoninvertibleTransformException e) {
			// A matrix without an inverse flattens the user space: nothing is painted.
		} finally {
			graphics.setTransform(saved);
		}
	}
}
