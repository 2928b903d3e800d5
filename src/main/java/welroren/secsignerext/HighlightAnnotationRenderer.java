/*
 * Fills each quadrilateral from the annotation's quad points with the given colour, blended over
 * the page at the annotation's opacity.
 */
package welroren.secsignerext;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.text.ParseException;
import java.util.List;

class HighlightAnnotationRenderer extends AnnotationRenderer2 {

	@Override
	final void renderWithColor(PdfDictionary annotation, RenderContext context, Color colConst) throws ParseException {
		// opacity, defaults to 1
		PdfNumber nr = annotation.getTyped(PdfName.OPACITY, PdfNumber.class);
		// A missing opacity entry becomes 1, which makes the SRC_OVER composite fully opaque.
		nr = BooleanUtil.valueOrDefault(nr, PdfInteger.valueOf(1L));
		context.graphics.setColor(colConst);
		context.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
		                                                         (float) nr.doubleValue()));
		PdfArray quads = annotation.getTyped(PdfName.QUAD_POINTS, PdfArray.class);
		assert quads != null;
		List<?> numbers = quads.getItems();
		// Each quad uses eight numbers: four x,y pairs. The length must be a multiple of eight, or
		// the get calls past the end throw.
		for (int i = 0; i < numbers.size(); i = i + 8) {
			int x[] = new int[4];
			int y[] = new int[4];
			// intValue truncates the coordinates, so the filled polygon snaps to whole units of
			// the current transform.
			x[0] = ((PdfNumber)numbers.get(i)).intValue();
			x[1] = ((PdfNumber)numbers.get(i + 2)).intValue();
			x[2] = ((PdfNumber)numbers.get(i + 4)).intValue();
			x[3] = ((PdfNumber)numbers.get(i + 6)).intValue();
	
			y[0] = ((PdfNumber)numbers.get(i + 1)).intValue();
			y[1] = ((PdfNumber)numbers.get(i + 3)).intValue();
			y[2] = ((PdfNumber)numbers.get(i + 5)).intValue();
			y[3] = ((PdfNumber)numbers.get(i + 7)).intValue();
	
			// swap the last two points if the quad edges cross
			if (Line2D.linesIntersect((double)x[0],
			                          (double)y[0],
			                          (double)x[3],
			                          (double)y[3],
			                          (double)x[1],
			                          (double)y[1],
			                          (double)x[2],
			                          (double)y[2])) {
				// Quad points often list the corners as (0,10),(10,10),(0,0),(10,0). Here edge
				// p0–p3 crosses edge p1–p2 at (5,5), so swapping p2 and p3 gives the rectangle
				// (0,10),(10,10),(10,0),(0,0) instead of a bow-tie.
				int temp  = x[2];
				x[2] = x[3];
				x[3] = temp;
				temp  = y[2];
				y[2] = y[3];
				y[3] = temp;
			}
			// Every quad is filled on its own, so overlapping quads are blended twice where they
			// overlap.
			Area area = new Area(new Polygon(x, y, 4));
			context.graphics.fill(area);
		}
	}
}
