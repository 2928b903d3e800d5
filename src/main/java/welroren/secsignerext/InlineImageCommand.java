/*
 * Handles the ID operator, whose single dictionary operand carries the inline image parameters and
 * data; execution decodes it through PdfPageRenderer and draws the result.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.List;

class InlineImageCommand extends PdfOperator {
	InlineImageCommand(List<PdfObject> operands) {
		super(ContentOperator.ID, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operands.isEmpty()) {
			Logger.warn("Expected one parameter for command ID of type dictionary, but found no parameter!");
			return false;
		}

		if (!(operands.get(0) instanceof PdfDictionary)) {
			Logger.warn("Parameter for command ID is not a dictionary!");
			return false;
		}

		// An empty data length only triggers a warning; the command still passes validation and
		// reaches decoding.
		if (((PdfDictionary) operands.get(0)).rawLength() == 0) {
			Logger.warn("No stream content for inline image!");
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) throws ParseException,
			PdfFormatException {
		// the image dictionary which contains the parameter for render
		PdfDictionary dictionary = (PdfDictionary) this.operands.get(0);
		BufferedImage result = PdfPageRenderer.decodeImage(dictionary, false, null, renderContext);

		// A null decode result is skipped silently; after drawing, flush releases the image's
		// cached resources.
		if (result != null) {
			PdfPageRenderer.drawImage(result, renderContext);
			result.flush();
		}
	}
}
