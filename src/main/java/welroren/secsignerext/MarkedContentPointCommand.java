/*
 * Represents the MP operator and only validates it: exactly one operand, which must be a name, or
 * the command is rejected with a warning.
 */
package welroren.secsignerext;

import java.util.List;

class MarkedContentPointCommand extends PdfOperator {
	MarkedContentPointCommand(List<PdfObject> operands) {
		super(ContentOperator.MP, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operands.size() != 1) {
			Logger.warn("Expected 1 parameter for command MP, but got " + operands.size());
			return false;
		}

		if (!(operands.get(0) instanceof PdfName)) {
			Logger.warn("Parameter 'tag' for command MP is not a name!");
			return false;
		}

		return true;
	}
}
