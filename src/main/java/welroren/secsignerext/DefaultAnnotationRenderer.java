package welroren.secsignerext;

/**
 * <p>
 * DefaultAnnotationRenderer is an annotation rendering delegate
 * which is used if no annotation-specific renderer can be found.
 * </p>
 */
class DefaultAnnotationRenderer extends AnnotationRenderer {

	/**
	 * Annotations handled here show only through their appearance stream.
	 */
	@Override
	final void renderAppearance(PdfDictionary annotation, RenderContext context, PdfPageRenderer renderer) {
		// no activities
	}
}
