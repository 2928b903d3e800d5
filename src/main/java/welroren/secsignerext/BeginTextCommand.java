/*
 * Handles the BT operator by resetting both the base matrix and the text matrix of the render
 * context to identity, so each text object starts from an untransformed text position.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

public class BeginTextCommand extends PdfOperator {
	BeginTextCommand(List<PdfObject> operands) {
		super(ContentOperator.BT, operands);
	}

	/**
	 * Lets callers build a BT command with no operands, which passes validation without a warning.
	 */
	public BeginTextCommand() {
		super(ContentOperator.BT, Collections.emptyList());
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
		renderContext.setBaseMatrix(Matrix.identity(3));
		renderContext.setTextMatrix(Matrix.identity(3));
	}
}
