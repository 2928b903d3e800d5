package welroren.secsignerext;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Operator sh: paints the named shading of the resources over the current clip, its coordinates
 * in the space of the current matrix.
 */
class ShadingFillCommand extends PdfOperator {

	ShadingFillCommand(List<PdfObject> operands) {
		super(ContentOperator.sh, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		return operands.size() == 1 && operands.get(0) instanceof PdfName;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		ShadingPaint shading = renderContext.textState.getShading((PdfName) operands.get(0));
		if (shading == null || renderContext.surfaceCreated) {
			return;
		}
		AffineTransform saved = renderContext.graphics.getTransform();
		renderContext.graphics.transform(renderContext.getState().getMatrix().toAffineTransform());
		renderContext.graphics.setPaint(shading);
		Shape clip = renderContext.graphics.getClip();
		renderContext.graphics.fill(clip != null ? clip : new Rectangle2D.Float(-10000, -10000, 20000, 20000));
		renderContext.graphics.setTransform(saved);
	}
}
