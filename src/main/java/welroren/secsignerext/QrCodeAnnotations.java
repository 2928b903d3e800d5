package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.PDFAnnotationDataItemType;

/**
 * The QR code of a signature annotation: its text goes into the signature's description, and the
 * code itself is drawn by a separate annotation-only item.
 */
public final class QrCodeAnnotations {

	private QrCodeAnnotations() {
	}

	/** Puts the QR code text into the description of the signature annotation. */
	public static void setQrText(@NotNull PDFAnnotationDataItem signatureAnnotation, String qrText) {
		signatureAnnotation.setPdfSigDescription(qrText);
	}

	/**
	 * @return an annotation (no signature) on the place of the signature annotation, as high as it
	 *         and square, that shows the QR code of the text as its image
	 */
	@NotNull
	public static PDFAnnotationDataItem createQrAnnotation(@NotNull PDFAnnotationDataItem signatureAnnotation, @NotNull String qrText) throws WorkflowException {
		PDFAnnotationDataItem qrAnnotation = new PDFAnnotationDataItem();
		qrAnnotation.setType(Integer.valueOf(PDFAnnotationDataItemType.QR_CODE.getValue()));
		qrAnnotation.setIsAnnotationOnly(Boolean.TRUE);
		qrAnnotation.setFormFieldName(signatureAnnotation.getFormFieldName());
		qrAnnotation.setPdfSigPosition(signatureAnnotation.getPdfSigPosition());
		qrAnnotation.setPdfSigPositionArray(signatureAnnotation.getPdfSigPositionArray());
		qrAnnotation.setPdfSignaturePositionUsesPercent(signatureAnnotation.getPdfSignaturePositionUsesPercent());
		qrAnnotation.setPdfSigWidth(signatureAnnotation.getPdfSigHeight());
		qrAnnotation.setPdfSigHeight(signatureAnnotation.getPdfSigHeight());
		BufferedImage image = QrCodeGenerator.generate(qrText);
		if (image == null) {
			throw new WorkflowException("Cannot create the QR code of '" + qrText + "'.", 500);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException ex) {
			throw new WorkflowException("Cannot write the QR code image: " + ex.getMessage(), 500, ex);
		}
		qrAnnotation.setPdfSigBackgroundImage(png.toByteArray());
		return qrAnnotation;
	}
}
