/*
 * Its colour-based rendering step draws nothing, so underline rendering leaves the page unchanged.
 */
package welroren.secsignerext;

import java.awt.Color;

class UnderlineAnnotationRenderer extends AnnotationRenderer2 {
	@Override
	final void renderWithColor(PdfDictionary annotation, RenderContext context, Color colConst) {
	// no implementation for moment
	}
}
