package welroren.secsignerext;

import java.util.List;

/**
 * Operator EI: closes an inline image; extra operands are logged and validation still passes.
 */
class EndInlineImageCommand extends PdfOperator {
	EndInlineImageCommand(List<PdfObject> operands) {
		super(ContentOperator.EI, operands);
	}

	@Override
	public boolean validate(RenderContext renderContext) {
		if (!operands.isEmpty()) {
			Logger.warn("Found " + operands.size() + " parameters for " + operator.name() + "Expected 0. Ignoring " +
								"parameters.");
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		// Nothing to do here.
		// The image data is saved in the InlineImageCommand and was already displayed
	}
}
