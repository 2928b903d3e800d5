/*
 * Represents the EX operator; validation warns when operands were parsed but still accepts the
 * command, so it never fails on them.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Ignore any paramaters
 */
class EndCompatCommand extends PdfOperator {
	EndCompatCommand(List<PdfObject> operands) {
		super(ContentOperator.EX, operands);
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
