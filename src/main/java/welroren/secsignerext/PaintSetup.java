package welroren.secsignerext;

import java.awt.AlphaComposite;
import java.awt.Paint;
import java.text.ParseException;

/**
 * Prepares the graphics of a render context for painting: paint (colour or shading pattern),
 * line stroke and constant alpha, for stroking or for filling.
 */
final class PaintSetup {

	private PaintSetup() {
	}

	/**
	 * @param mode {@link TextRenderMode#STROKE} sets up stroking; any other mode sets up filling
	 */
	static void applyPaint(RenderContext renderContext, TextRenderMode mode, PdfPageRenderer pdfPageRenderer) throws ParseException {
		GraphicState state = renderContext.getState();
		boolean stroke = mode == TextRenderMode.STROKE;
		PdfName patternName = stroke ? state.getStrokePattern() : state.getFillPattern();
		Paint paint = stroke ? state.getStrokeColor() : state.getFillColor();
		PdfDictionary pattern = patternName == null ? null : renderContext.textState.getDictionary(patternName);
		PdfDictionary shading = pattern == null ? null : pattern.getTyped(new PdfName("Shading"), PdfDictionary.class);
		if (shading != null) {
			paint = new ShadingPaint(patternName.getName(), shading);
		}
		renderContext.graphics.setPaint(paint);
		if (stroke) {
			renderContext.graphics.setStroke(state.createStroke());
		}
		float alpha = stroke ? state.getStrokeAlpha() : state.getFillAlpha();
		renderContext.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, Math.min(1, alpha))));
	}
}
