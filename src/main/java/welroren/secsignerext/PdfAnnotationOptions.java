package welroren.secsignerext;

/**
 * Options that describe the visible signature annotation of a PDF: position, size, padding, texts
 * and images.
 */
public interface PdfAnnotationOptions {

    Boolean getPdfDisplayAnnotation();

    Integer getPdfSigPosition();

    String getFormFieldName();

    Integer getPdfSigWidth();

    Integer getPdfSigHeight();

    Integer getPdfSigPadding();

    Integer getPaddingLeft();

    Integer getPaddingTop();

    Integer getPaddingRight();

    Integer getPaddingBottom();

    String getPdfSigLocation();

    String getPdfSigReason();

    Boolean getPdfTransparentBackground();

    Boolean getPdfSigShowDate();

    String getPdfSigAnnotLabels();

    Integer getPdfSigFontSize();

    Integer getPdfSigAnnotContactInfoTypeId();

    Boolean getPdfShowSignerIcon();

    /** @return the path of the signer's icon image file, or {@code null} */
    String getSignerIconPath();

    /** @return the path of the background image file, or {@code null} */
    String getBackgroundImagePath();
}
