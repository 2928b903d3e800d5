package welroren.secsignerext;

import java.util.List;

/**
 * Operator BI: only marks where an inline image begins; extra operands are logged and ignored.
 */
class BeginInlineImageCommand extends PdfOperator {
	BeginInlineImageCommand(List<PdfObject> operands) {
		super(ContentOperator.BI, operands);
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
		// Nothing to do here
		// The image data is saved inside the InlineImageCommand
	}
}
