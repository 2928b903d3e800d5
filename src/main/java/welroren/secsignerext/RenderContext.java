/*
 * Carries the mutable state for rendering one page: the target Graphics2D, the page and scale, the
 * current GraphicState with its save/restore stack, the current path, and the base and text
 * matrices. It can also hold an optional PageTextIndex surface. createRenderContext builds a
 * context that draws into a fresh image. Once a surface exists, paint calls feed it instead of the
 * graphics. release nulls these references, so a context must not be used after release or
 * detachSurface.
 */
package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RenderContext {

	public PdfPage page;
	public PageTextIndex surface;
	// true if surface has actually been created
	public boolean surfaceCreated;

	public PropertyAccessor<BufferedImage> imageCache;

	public Graphics2D graphics;
	final int pageIndex;
	final float scale;
	public Deque<String> resourceNames = new LinkedList<>();
	public Deque<String> propertyNames = new LinkedList<>();
	/**
	 * saveState pushes a copy of the state and restoreState pops it, so pushes and pops must pair
	 * up.
	 */
	private Deque<GraphicState> stateStack = new ArrayDeque<>();
	public Set<String> seenKeys = new HashSet<>();
	private Path2D currentPath;
	// the current set of graphics properties
	GraphicState state = new GraphicState();
	// used to zero out last column
	public double[][] zeroMatrix = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 1 } };
	// used to translate 
	public double[][] translation = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
	// the states used since the last text object
	Deque<PdfResourceMap> pendingStates = new LinkedList<>();
	// used while processing text properties
	public PdfResourceMap textState;

	private boolean clipPending;
	// the default matrix for the page
	private Matrix baseMatrix = Matrix.identity(3);
	// the matrix for the current text elements
	private Matrix textMatrix = Matrix.identity(3);

	public void setBaseMatrix(Matrix baseMatrix) {
		this.baseMatrix = baseMatrix;
	}

	public Matrix getTextMatrix() {
		return textMatrix;
	}

	public Path2D getPath() {
		return currentPath;
	}

	public void clearPath() {
		this.currentPath = null;
	}

	public void setPath(Path2D shape) {
		this.currentPath = shape;
	}

	public GraphicState getState() {
		return state;
	}

	/**
	 * Replaces only the current state. The saved stack is left unchanged.
	 */
	public void resetState() {
		this.state = new GraphicState();
	}

	public void setTextMatrix(Matrix matrix) {
		textMatrix = matrix;
	}

	public boolean isClipPending() {
		return clipPending;
	}

	void setClipPending(boolean clipPending) {
		this.clipPending = clipPending;
	}

	// creates a RenderContext drawing into a new image; with max set, the smaller
	// side of the image is limited to 1785 pixels
	static Pair<RenderContext, BufferedImage> createRenderContext(int pageIndex, float scale, boolean max, PdfPage page) {

		// A null page gives 0, and a negative scaled size is clamped to 0.
		final int pixelWidth = Math.max(0, scaledWidth(page, scale));
		final int pixelHeight = Math.max(0, scaledHeight(page, scale));
		float finalScale = scale;
		int finalPixelWidth = pixelWidth;
		int finalPixelHeight = pixelHeight;
		// Example: a 595x842 page at scale 4 gives 2380x3368. The width is the smaller side and
		// exceeds 1785, so sc = 0.75, which gives 1785x2526 and a final scale of 3. At scale 3
		// nothing changes, because 1785 is not above the limit.
		if (max) {
			final boolean horizontal = finalPixelWidth > finalPixelHeight;
			if (horizontal && finalPixelHeight > 1785 || !horizontal && finalPixelWidth > 1785) {
				final float sc = horizontal ? 1785f / finalPixelHeight : 1785f / finalPixelWidth;
				finalPixelWidth = (int) (finalPixelWidth * sc);
				finalPixelHeight = (int) (finalPixelHeight * sc);
				finalScale = finalScale * sc;
			}
		}
		// BufferedImage rejects zero dimensions, so an empty page still gets a 1x1 image.
		final BufferedImage image = new BufferedImage(Math.max(1, finalPixelWidth), Math.max(1, finalPixelHeight), BufferedImage.TYPE_INT_RGB);

		return new Pair<>(new RenderContext(image.createGraphics(), pageIndex, finalScale, page), image);

	}

	private static int scaledWidth(PdfPage page, float scale) {
		if (page == null)
			return 0;
		return (int) (page.getWidth() * scale);
	}

	private static int scaledHeight(PdfPage page, float scale) {
		if (page == null)
			return 0;
		return (int) (page.getHeight() * scale);
	}

	RenderContext(Graphics2D graphics, int pageIndex, float scale, PdfPage page) {
		this.graphics = graphics;
		this.pageIndex = pageIndex;
		this.scale = scale;
		this.page = page;
	}

	/**
	 * After this call page is null, so getPixelWidth returns 0, and most other methods throw.
	 */
	final void release() {
		this.state = null;
		this.stateStack = CollectionUtil.dispose(this.stateStack);
		this.resourceNames = CollectionUtil.dispose(this.resourceNames);
		this.propertyNames = CollectionUtil.dispose(this.propertyNames);
		this.seenKeys = CollectionUtil.dispose(this.seenKeys);
		this.currentPath = null;
		this.surface = null;
		this.graphics = null;
		this.page = null;
	}

	/**
	 * The surface is read before release clears it, so the caller keeps it.
	 */
	final PageTextIndex detachSurface() {
		PageTextIndex result = surface;
		release();
		return result;
	}

	final int getPixelWidth() {
		return scaledWidth(page, scale);
	}

	final int getPixelHeight() {
		return scaledHeight(page, scale);
	}

	public int getPageRotation() {
		return this.page.getRotation();
	}

	/**
	 * Setting surfaceCreated stops restoreState from reapplying clips to the graphics.
	 */
	final void createSurface() {
		surface = new PageTextIndex(pageIndex, getPixelWidth(), getPixelHeight());
		surfaceCreated = true;
	}

	public void saveState() {
		stateStack.push(state.copy());
	}

	public void restoreState() {
		// On an unmatched restore, an error is logged and the current state stays in effect.
		if (stateStack.isEmpty()) {
			Logger.error("Graphic state stack is empty.");
			return;
		}
		state = stateStack.pop();
		// restore the clip of the popped state
		if (!surfaceCreated) {
			clipTo(state.getClip());
		}
	}

	/**
	 * x and y go into the bottom row, as in PDF's row-vector matrices, and the shared translation
	 * array is overwritten on each call.
	 */
	public void translateBy(double x, double y) {
		translation[2][0] = x;
		translation[2][1] = y;

		setBaseMatrix(Matrix.multiply(new Matrix(translation), baseMatrix));
	}

	public Matrix getCombinedMatrix() {
		// The product starts with zeroMatrix, whose only non-zero entry is the bottom-right 1.
		return Matrix.multiplyAll(new Matrix[]{new Matrix(zeroMatrix), baseMatrix, state.getMatrix()});
	}

	/**
	 * With a surface, the shape is only recorded and nothing is drawn to the graphics here.
	 */
	public void paintShape(Shape shape) {
		// Without a surface the stroked shape is drawn with the paint set up before.
		if (surface == null) {
			graphics.draw(shape);
			return;
		}
		surface.addElement(graphics, shape);
	}

	public void paintSource(@NotNull PdfFont source) {
		if (surface == null) {
			return;
		}
		surface.addRun(source);
	}

	/**
	 * Glyph outlines are only recorded on a surface. Without one, this call does nothing.
	 */
	public void strokeShape(Shape shape, CharCode charCode) {
		if (surface == null) {
			return;
		}
		surface.addGlyph(graphics, shape, charCode);
	}

	public void clipTo(Area area) {
		// setClip replaces the clip rather than intersecting it, and a null area removes clipping.
		graphics.setClip(area);
	}

	final PdfObject resolveObject(PdfObject2 reference) throws ParseException {
		return page.resolveObject(reference);
	}

}
