/*
 * Strokes a quad-point annotation in the given color, 3 units wide, at the annotation's opacity.
 * The color, stroke and composite are set on the shared graphics object and stay in effect after
 * the method returns.
 */
package welroren.secsignerext;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.text.ParseException;
import java.util.List;

/**
 * Helper class for annotations with quad points. Draws one line per quad.
 */
class StrokedQuadLines extends AnnotationRenderer2 {
	@Override
	final void renderWithColor(PdfDictionary annotation, RenderContext context, Color color) throws ParseException {
		// Opacity is the annotation's OPACITY entry, with PdfInteger 1 passed as the default to
		// BooleanUtil.valueOrDefault.
		PdfNumber opacity = BooleanUtil.valueOrDefault(annotation.getTyped(PdfName.OPACITY, PdfNumber.class), PdfInteger.valueOf(1L));

		context.graphics.setColor(color);
		context.graphics.setStroke(new BasicStroke(3.0f));
		context.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity.doubleValue()));

		PdfArray quadPoints = annotation.getTyped(PdfName.QUAD_POINTS, PdfArray.class);
		assert quadPoints != null;
		List<PdfObject> points = quadPoints.getItems();
		// Each quad uses eight numbers, x then y for four points, so the array length is expected
		// to be a multiple of 8. Coordinates are truncated to int by intValue.
		for (int i = 0; i < points.size(); i += 8) {
			int[] x_coords = {
					((PdfNumber) points.get(i)).intValue(),
					((PdfNumber) points.get(i + 2)).intValue(),
					((PdfNumber) points.get(i + 4)).intValue(),
					((PdfNumber) points.get(i + 6)).intValue()};
			int[] y_coords = {
					((PdfNumber) points.get(i + 1)).intValue(),
					((PdfNumber) points.get(i + 3)).intValue(),
					((PdfNumber) points.get(i + 5)).intValue(),
					((PdfNumber) points.get(i + 7)).intValue()};

			// Exchange points 2 and 3 when the segments 0-3 and 1-2 cross
			if (Line2D.linesIntersect(x_coords[0], y_coords[0], x_coords[3], y_coords[3], x_coords[1], y_coords[1],
									  x_coords[2], y_coords[2])) {
				// Example: the points (0,0), (10,0), (0,5), (10,5) make segments 0-3 and 1-2
				// cross, so points 2 and 3 trade places and the line runs from (10,5) to (0,5).
				int t = x_coords[2];
				x_coords[2] = x_coords[3];
				x_coords[3] = t;
				t = y_coords[2];
				y_coords[2] = y_coords[3];
				y_coords[3] = t;
			}

			Line2D.Double linie = new Line2D.Double();
			linie.setLine(x_coords[2], y_coords[2], x_coords[3], y_coords[3]);
			context.graphics.draw(linie);
		}
	}
}
