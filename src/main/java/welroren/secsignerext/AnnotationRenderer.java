package welroren.secsignerext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.ParseException;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Draws one annotation. Its normal appearance stream is used when usable; otherwise the subclass's
 * renderAppearance draws it.
 */
public abstract class AnnotationRenderer {

	AnnotationRenderer() {
	}

	public void render(RenderContext context, PdfDictionary annotation, FloatRectangle rect, Set<AnnotationFlags> flags, PdfPageRenderer renderer)
	throws ParseException, PdfFormatException {
		
		// A fresh graphics state per annotation keeps a previous annotation's matrix from carrying
		// over.
		context.resetState();
		// try first to render a given appearance dictionary if present,
		// if loading of the appearance failed, continue to render the annotation anyway
		if (tryRenderAppearance(annotation, context, renderer, rect, flags)) {
			return;
		}

		// there is no appearance dictionary found or it couldn't be rendered, so:
		Logger.info("No appearance dictionary found. Try to render "
				+ annotation.getTyped(PdfName.SUBTYPE, PdfName.class) + " annotation by other means.");

		renderAppearance(annotation, context, renderer);
	}

	/**
	 * Render an annotation by other means than appearance dictionaries.
	 *
	 * @param annotation the annotation to be rendered
	 * @param context the render context to use
	 * @param renderer the PDF document renderer
	 */
	abstract void renderAppearance(PdfDictionary annotation, RenderContext context, PdfPageRenderer renderer)
	throws ParseException;


	/**
	 * @return <code>true</code>, if rendering using the appearance dictionary worked,
	 * <code>false</code> indicates, that there is no appearance dictionary or the appearance
	 * dictionary could not be rendered.
	 */
	private static boolean tryRenderAppearance(
			PdfDictionary annotation, RenderContext context, PdfPageRenderer renderer, FloatRectangle rect,
			Set<AnnotationFlags> flags) throws ParseException, PdfFormatException {
		PdfDictionary ap = annotation.getTyped(PdfName.APPEARANCE, PdfDictionary.class);
		// A missing /AP is not logged. /AP without /N is logged as an error.
		if (ap == null) {
			return false;
		}
		PdfDictionary appearance = ap.getTyped(PdfName.NORMAL_APPEARANCE, PdfDictionary.class);
		if (appearance == null) {
			Logger.error("Can not render " + annotation.getObject(PdfName.SUBTYPE)
					+ " annotation. Required normal appearance dictionary is missing!");
			return false;
		}
		PdfDictionary xObject = selectAppearance(annotation, appearance);
		if (xObject == null) {
			return false;
		}
		// compute the appearance matrix; that is, the matrix which transforms the bbox to the annotation rect.
		Matrix am = computeAppearanceMatrix(context, rect, flags, xObject);
		// The computed matrix replaces the state matrix. The form's own /Matrix is already folded
		// into it.
		context.getState().setMatrix(am);
		PdfDictionary acroForm = renderer.getDocument().getAcroForm();
		// Default resources come from the AcroForm /DR. They are null when the document has no
		// AcroForm.
		PdfDictionary dr = null;
		if (acroForm != null) {
			dr = acroForm.getTyped(PdfName.DR, PdfDictionary.class);
		}
		renderer.renderFormXObject(xObject, context, dr);
		return true;
	}

    /**
     * Select appropriate sub-dictionary of
     * <code>/AP</code> according to the value of <code>/AS</code> of the
     * annotation and return the appearance stream.
     *
     * @return <code>null</code> if there is no sub-dictionary matching
     * <code>/AS</code> or if it exists but is not a form XObject, otherwise the
     * appearance stream.
     */
    @Nullable
	private static PdfDictionary selectAppearance(PdfDictionary annotation, PdfDictionary normalAppearance)
	throws ParseException {
		PdfName selector = annotation.getTyped(PdfName.APPEARANCE_STATE, PdfName.class);
		final PdfDictionary xObject;
		// Without /AS, /N itself must be the stream; with /AS, its named entry is used. Either way
		// the result must be a Form XObject.
		if (selector == null) {
			xObject = normalAppearance;
		} else {
			xObject = normalAppearance.getTyped(selector, PdfDictionary.class);
		}
		if (xObject == null || !hasMatchingSubtype(xObject)) {
			return null;
		}
		return xObject;
	}


	/**
	 * @return PDF-formatted 6-column transformation matrix.
	 */
	private static Matrix computeAppearanceMatrix(
			RenderContext context, FloatRectangle rect, Set<AnnotationFlags> flags, PdfDictionary appearance)
	throws ParseException, PdfFormatException {
		// 1. the matrix /AS/Matrix has to be applied to the BBox
        PdfArray mArr = appearance.getTyped(PdfName.MATRIX, PdfArray.class);
		// A missing /Matrix means identity.
		if (mArr == null) {
			// identity matrix as default value
            mArr = new PdfArray(new int[]{1, 0, 0, 1, 0, 0});
        }

		// the applied /BBox has to be transferred to the target /Rect.

		// get the BBox points
		PdfArray bbArr = appearance.getTyped(PdfName.BBOX, PdfArray.class);
		if (bbArr == null) {
			throw new PdfFormatException("Mandatory BBOX entry not found in appearance stream!");
		}
		FloatRectangle bbox = FloatRectangle.fromArray(bbArr);
		// transfer /BBox (actually the corner points of the bbox) with the /Matrix
		Point2D[] tp = transformPoints(bbox, mArr);
		// generate a new bbox around the transformed points
		FloatRectangle tb = FloatRectangle.fromPoints(tp);

		// As soon as we have the transformed /BBox as the bbox, we will
		// transfer it completely to the /Rect of the annotation. This way
		// we have scaling and rotation (if the NO_ROTATE is set).
		// Scaling and rotation is a matrix operation which has to applied to the new bbox.
		// Afterwards, we have to transfer the "moved" bbox by the |rect - bbox| offset.

		// 2. rotation, if necessary ("before" scaling and translation)
		AffineTransform at = new AffineTransform();
		if (flags.contains(AnnotationFlags.NO_ROTATE)) {
            double rotationAngle = Math.toRadians(context.getPageRotation());
            double rotationPointX = rect.originX;
            double rotationPointY = rect.originY + rect.height;
            // The last call acts first on points. Points are shifted by minus the bbox origin,
            // scaled, and moved to the rect origin. When NO_ROTATE is set, they are then rotated
            // by the page rotation about the rect's top-left corner.
            at.rotate(rotationAngle, rotationPointX, rotationPointY);
        }
        // 3. translation (origin translation, as the next steps beside scaling won't affect orgX,orgY any more)
        at.translate(rect.originX, rect.originY);
        // 4. scaling
        double scaleX = rect.width / tb.width;
        // E.g. bbox 0 0 100 50 into a rect at (200, 300) sized 50 by 25: the scale is 0.5 both
        // ways, and corner (100, 50) lands at (250, 325).
        double scaleY = rect.height / tb.height;
        at.scale(scaleX, scaleY);
        // 5. translation of the rotated and scaled bbox by the rect-bbox offset
        at.translate(-tb.originX, -tb.originY);

        double[] matrix = new double[6];
        at.getMatrix(matrix);
        // 6. the 6 calculated params are used as the transformation matrix for the appearance stream
		Matrix am = Matrix.fromValues(matrix);
		// /Matrix is multiplied in front, so it acts on points before am.
		return Matrix.multiply(Matrix.fromValues(mArr.toDoubleArray()), am);
	}

	private static Point2D[] transformPoints(FloatRectangle rect, PdfArray bbArr) {
		// All six /Matrix items must be numbers. The four bbox corners are transformed in place.
		AffineTransform at = new AffineTransform(bbArr.getItems().stream().mapToDouble(o -> ((PdfNumber) o).doubleValue()).toArray());
		Point2D[] tp = FloatRectangle.toPoints(rect);
		// transfer /BBox with the /Matrix
		at.transform(tp, 0, tp, 0, 4);
		return tp;
	}

	private static boolean hasMatchingSubtype(PdfDictionary xObject) throws ParseException {
		return PdfName.FORM.equals(xObject.getTyped(PdfName.SUBTYPE, PdfName.class));
	}

}
