/*
 * Represents the DP operator and validates its operands: exactly two, a tag name followed by
 * properties given as a name or as a dictionary. Any other count or type is rejected with a
 * warning.
 */
package welroren.secsignerext;

import java.util.List;

class MarkedContentPointPropsCommand extends PdfOperator {
	MarkedContentPointPropsCommand(List<PdfObject> operands) {
		super(ContentOperator.DP, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operands.size() != 2) {
			Logger.warn("Expected 2 parameters for command DP, but got " + operands.size());
			return false;
		}

		if (!(operands.get(0) instanceof PdfName)) {
			Logger.warn("Parameter 'tag' for command DP is not a name!");
			return false;
		}

		if (!(operands.get(1) instanceof PdfName) && !(operands.get(1) instanceof PdfDictionary)) {
			Logger.warn("Parameter 'properties' for command DP is neither a name nor a dictionary!");
			return false;
		}

		return true;
	}
}
