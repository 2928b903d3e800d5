package welroren.secsignerext;

import java.awt.Color;
import java.text.ParseException;

/**
 * Base of the text-markup annotation renderers (highlight, underline, squiggly, strike-out):
 * without an appearance stream they draw over the quad points in the annotation colour /C.
 */
abstract class AnnotationRenderer2 extends AnnotationRenderer {

	@Override
	final void renderAppearance(PdfDictionary annotation, RenderContext context, PdfPageRenderer renderer) throws ParseException {
		if (annotation.getTyped(PdfName.QUAD_POINTS, PdfArray.class) == null) {
			Logger.warn("Can not render markup annotation without QuadPoints.");
			return;
		}
		PdfArray c = annotation.getTyped(new PdfName("C"), PdfArray.class);
		// An empty /C array means transparent: nothing is drawn. Without /C black is used.
		if (c != null && c.size() == 0) {
			return;
		}
		float[] v = c == null ? new float[] {0} : c.toFloatArray();
		renderWithColor(annotation, context, ColorSpace2.forType(v.length == 4 ? 2 : v.length == 3 ? 1 : 3).toColor(v));
	}

	abstract void renderWithColor(PdfDictionary annotation, RenderContext context, Color color) throws ParseException;
}
