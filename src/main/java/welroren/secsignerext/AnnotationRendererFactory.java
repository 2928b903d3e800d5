/*
 * Maps an annotation subtype name to its renderer. Highlight, squiggly, underline and strike-out
 * each get a dedicated class. Any other subtype, including an unknown name, gets the default
 * renderer, whose fallback step draws nothing.
 */
package welroren.secsignerext;

/**
 * <p>
 * <code>AnnotationRendererFactory</code> is a factory which creates annotation renderers.
 * </p>
 */
public final class AnnotationRendererFactory {

	public static AnnotationRenderer createAnnotationRenderer(PdfName subType) {
		if (PdfName.HIGHLIGHT.equals(subType)) return new HighlightAnnotationRenderer();
		if (PdfName.SQUIGGLY.equals(subType)) return new StrokedQuadLines();
		if (PdfName.UNDERLINE.equals(subType)) return new UnderlineAnnotationRenderer();
		if (PdfName.STRIKE_OUT.equals(subType)) return new StrikeOutAnnotationRenderer();
		return new DefaultAnnotationRenderer();
	}
}
