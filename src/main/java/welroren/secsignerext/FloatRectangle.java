package welroren.secsignerext;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Representation of a PDF rectangle given by its origin, width and height.
 *
 */
public class FloatRectangle extends FloatSize {
	/** A x coordinate. */
	public final float originX;
	/** A y coordinate. */
	public final float originY;

	/**
	 * Constructs a new float rectangle.
	 *
	 * @param x The point's x-coordinate
	 * @param y The point's y-coordinate
	 * @param w The rectangle's width (non-negative)
	 * @param h The rectangle's height (non-negative)
	 */
	public FloatRectangle(float x, float y, float w, float h) {
		// Signs are not checked; negative sizes are stored as given.
		super(w, h);
		this.originX = x;
		this.originY = y;
	}

	/**
	 * Converts an AWT <code>Rectangle</code>.
	 *
	 * @param rect The AWT rectangle.
	 * @return A float representation of the given Rectangle.
	 */
	public static FloatRectangle fromAwtRectangle(Rectangle rect) {
		return new FloatRectangle(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * Analyzes a PDF array and creates a rectangle from its bounds.
	 *
	 * @param array An array of four floats which represent the bounds of a rectangle. The numbers are separated by
	 *  space and read as follow: [x1 y1 x2 y2].
	 * @return The representated Rectangle.
	 * @throws PdfFormatException Thrown if the array is not composed of four possibly numeric elements.
	 */
	public static FloatRectangle fromArray(PdfArray array) throws PdfFormatException {
		if(array == null)
			throw new PdfFormatException("Can not create rectangle, array is null.");
		if(array.size() != 4)
			throw new PdfFormatException(
				"Can not create rectangle, array has " + array.size() + " coordinates instead of 4!");

		try {
			// References are resolved before the type check, so indirect numbers count as numeric.
			array.resolveReferences();
		} catch(ParseException e) {
			throw new PdfFormatException("Error during resolving references in array!", e);
		}

		if(!array.getItems().stream().allMatch(el -> el instanceof PdfNumber))
			throw new PdfFormatException("Can not create rectangle, array contains non-numeric elements!");

		float[] coords = array.toFloatArray();

		// The corners may come in any order and are normalized to a lower-left origin with
		// non-negative size: [100 200 10 20] gives origin (10,20), width 90 and height 180.
		float originX = Math.min(coords[0], coords[2]);
		float originY = Math.min(coords[1], coords[3]);

		float width = coords[0] > coords[2] ? coords[0] - coords[2] : coords[2] - coords[0];
		float height = coords[1] > coords[3] ? coords[1] - coords[3] : coords[3] - coords[1];

		return new FloatRectangle(originX, originY, width, height);
	}

	/**
	 * Converts this rectangle into the PDF format <code>[x1, y1, x2, y2]</code>.
	 */
	public float[] toArray() {
		// Gives the lower-left and upper-right corners, the layout fromArray reads.
		return new float[]{originX, originY, originX + width, originY + height};
	}

	@Override
	public String toString() {
		return "PDFRectangle[x=" + originX + ",y=" + originY + ",width=" + width + ",height=" + height + ']';
	}

	/**
	 * @return True, iff both coordinates of the origin are non-negative.
	 */
	public boolean isOriginNonNegative() {
		return originX >= 0 && originY >= 0;
	}

	/**
	 * Converts this rectangle to an integer based AWT rectangle.<br>
	 * <em>BEWARE</em>: Casting float to int rounds towards zero and may therefore result in different rectangles!
	 *
	 * @return An integer representation of this rectangle.
	 */
	@Deprecated
	public Rectangle toAwtRectangle() {
		return new Rectangle((int) originX, (int) originY, (int) width, (int) height);
	}

	/**
	 * Converts this rectangle into a floating point awt representation.
	 *
	 * @return A <code>Rectangle2D.Double</code> with the same bounds.
	 */
	public Rectangle2D toRectangle2D() {
		return new Rectangle2D.Double(originX, originY, width, height);
	}

	/**
	 * Returns a map description of this rectangle, whose y origin is measured from the top of the page.
	 *
	 * @param page The page index of the rectangle.
	 * @param pageHeight The page height of the rectangle.
	 * @return A map representation of this rectangle on the given page.
	 */
	public Map<String, Object> toMap(int page, float pageHeight) {
		Map<String, Object> map = new HashMap<>();

		map.put("page", page);
		map.put("x", (int) originX);
		// Converts PDF's bottom-up y into a y measured down from the top: with page height 800,
		// originY 100 and height 50, y is 650. All values are truncated to int.
		map.put("y", (int) (pageHeight - originY - height));
		map.put("width", (int) width);
		map.put("height", (int) height);

		return map;
	}

	/**
	 * Calculates a rectangle describing the size and location of the given points.
	 *
	 * @param points The points included in the rectangle.
	 * @return A rectangle with minimal size containing all given points.
	 */
	public static FloatRectangle fromPoints(Point2D[] points) {
		// For an empty array these start values remain, which yields an infinite origin and
		// negative infinite size.
		double originX = Double.MAX_VALUE;
		double originY = Double.MAX_VALUE;
		double highestOffsetX = -Double.MAX_VALUE;
		double highestOffsetY = -Double.MAX_VALUE;

		for(Point2D point : points) {
			double coord = point.getX();
			if(coord < originX) {
				originX = coord;
			}
			if(coord > highestOffsetX) {
				highestOffsetX = coord;
			}

			coord = point.getY();
			if(coord < originY) {
				originY = coord;
			}
			if(coord > highestOffsetY) {
				highestOffsetY = coord;
			}
		}
		return new FloatRectangle(
			(float) originX, (float) originY, (float) (highestOffsetX - originX), (float) (highestOffsetY - originY));
	}

	/**
	 * Converts a rectangle into an array of 4 points, which define the bounds in a clockwise order, with the first
	 * given
	 * point depending on the origin of the rectangle.
	 *
	 * @param rect The rectangle to be described by points.
	 * @return A float point representation of given rectangle.
	 */
	public static Point2D[] toPoints(FloatRectangle rect) {
		Point2D[] points = new Point2D.Float[4];
		// Corner order: origin, then +width, then +width and +height, then +height.
		points[0] = new Point2D.Float(rect.originX, rect.originY);
		points[1] = new Point2D.Float(rect.originX + rect.width, rect.originY);
		points[2] = new Point2D.Float(rect.originX + rect.width, rect.originY + rect.height);
		points[3] = new Point2D.Float(rect.originX, rect.originY + rect.height);

		return points;
	}
}
