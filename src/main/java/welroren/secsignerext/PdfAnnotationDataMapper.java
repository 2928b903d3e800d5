/*
 * Copies signature appearance options into a new PDFAnnotationDataItem for the PDF library,
 * passing most options from each getter straight to the matching setter. Image files named by a
 * path are read into bytes. A file that cannot be read is logged and left out, so the mapping
 * still returns an item.
 */
package welroren.secsignerext;

import welroren.pdf.PDFAnnotationDataItem;

public class PdfAnnotationDataMapper {

    public static PDFAnnotationDataItem toPdfAnnotationData(PdfAnnotationOptions options) {

        PDFAnnotationDataItem annotationData = new PDFAnnotationDataItem();

        annotationData.setPdfDisplayAnnotation(options.getPdfDisplayAnnotation());
        annotationData.setPdfSigPosition(options.getPdfSigPosition());
        annotationData.setFormFieldName(options.getFormFieldName());
        annotationData.setPdfSigWidth(options.getPdfSigWidth());
        annotationData.setPdfSigHeight(options.getPdfSigHeight());
        annotationData.setPdfSigPadding(options.getPdfSigPadding());
        annotationData.setPaddingLeft(options.getPaddingLeft());
        annotationData.setPaddingTop(options.getPaddingTop());
        annotationData.setPaddingRight(options.getPaddingRight());
        annotationData.setPaddingBottom(options.getPaddingBottom());
        annotationData.setPdfSigLocation(options.getPdfSigLocation());
        annotationData.setPdfSigReason(options.getPdfSigReason());
        annotationData.setPdfTransparentBackground(options.getPdfTransparentBackground());
        annotationData.setPdfSigShowDate(options.getPdfSigShowDate());
        annotationData.setPdfSigShowTime(options.getPdfSigShowDate());
        annotationData.setPdfSigAnnotLabels(options.getPdfSigAnnotLabels());
        annotationData.setPdfSigFontSize(options.getPdfSigFontSize());
        annotationData.setPdfSigAnnotContactInfoTypeId(options.getPdfSigAnnotContactInfoTypeId());
        annotationData.setPdfShowSignerIcon(options.getPdfShowSignerIcon());

        // The signer icon is read only when a path is set and non-empty. Any exception while
        // reading is logged with the path and leaves the icon unset instead of aborting the
        // mapping.
        if (options.getSignerIconPath() != null && !options.getSignerIconPath().isEmpty()) {
            try {
                annotationData.setPdfSignatureSignerIcon(FileUtils.readBytes(options.getSignerIconPath()));
            } catch (Exception e) {
                Logger.error(e, "Cannot load signers icon '" + options.getSignerIconPath() + "'");
            }
        }

        // Only a null path skips the background image. A read failure is logged, and the item is
        // returned without the image.
        if (options.getBackgroundImagePath() != null) {
            try {
                annotationData.setPdfSigBackgroundImage(FileUtils.readBytes(options.getBackgroundImagePath()));
            } catch (Exception e) {
                Logger.error(e, "Cannot load background image '" + options.getBackgroundImagePath() + "'");
            }
        }
        return annotationData;
    }

}
