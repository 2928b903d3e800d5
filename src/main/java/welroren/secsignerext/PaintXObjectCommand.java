package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.List;

/**
 * Operator Do: paints the named XObject of the resources, an image into the unit square of the
 * current matrix or a form with its own matrix and resources.
 */
class PaintXObjectCommand extends PdfOperator {

	PaintXObjectCommand(List<PdfObject> operands) {
		super(ContentOperator.Do, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		return operands.size() == 1 && operands.get(0) instanceof PdfName;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) throws ParseException, PdfFormatException {
		PdfDictionary xObject = renderContext.textState.getXObject((PdfName) operands.get(0));
		if (xObject == null) {
			Logger.warn("Unknown XObject " + operands.get(0));
			return;
		}
		PdfObject subtype = xObject.getObject(PdfName.SUBTYPE);
		if (PdfName.IMAGE.equals(subtype)) {
			// Images kept in the renderer's cache under their object number are decoded once.
			String key = xObject.getObjectNumber() > 0 ? xObject.getObjectNumber() + " " + xObject.getGenerationNumber() : null;
			BufferedImage image = key == null || renderContext.imageCache == null ? null : renderContext.imageCache.get(key);
			if (image == null) {
				image = PdfPageRenderer.decodeImage(xObject, false, null, renderContext);
				if (image != null && key != null && renderContext.imageCache != null) {
					renderContext.imageCache.set(key, image);
				}
			}
			PdfPageRenderer.drawImage(image, renderContext);
		} else if (PdfName.FORM.equals(subtype)) {
			renderContext.saveState();
			PdfArray matrix = xObject.getTyped(PdfName.MATRIX, PdfArray.class);
			if (matrix != null && matrix.size() == 6) {
				float[] m = matrix.toFloatArray();
				ConcatMatrixCommand.applyMatrix(renderContext, new double[] {m[0], m[1], m[2], m[3], m[4], m[5]});
			}
			pdfPageRenderer.renderFormXObject(xObject, renderContext, null);
			renderContext.restoreState();
		}
	}
}
