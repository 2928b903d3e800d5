/*
 * Represents the BX operator; validation logs a warning when operands were parsed but always
 * accepts the command, so stray operands are ignored.
 */
package welroren.secsignerext;

import java.util.List;

class BeginCompatCommand extends PdfOperator {
	BeginCompatCommand(List<PdfObject> operands) {
		super(ContentOperator.BX, operands);
	}

	@Override
	public boolean validate(RenderContext renderContext) {
		if (!operands.isEmpty()) {
			Logger.warn("Found " + operands.size() + " parameters for " + operator.name() + "Expected 0. Ignoring " +
								"parameters.");
		}

		return true;
	}
}
