package welroren.secsignerext;

import java.awt.geom.Path2D;

/**
 * Painting for operator b*: close the path, fill it by the even-odd rule, stroke it.
 */
final class CloseEvenOddFillStroke {

	private CloseEvenOddFillStroke() {
	}

	static void fillAndStroke(RenderContext renderContext, PdfPageRenderer pdfPageRenderer, Path2D path) {
		path.closePath();
		FillPathCommand.paint(renderContext, pdfPageRenderer, path, true, true);
	}
}
