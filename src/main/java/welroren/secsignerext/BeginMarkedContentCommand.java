/*
 * Handles the BMC operator: validation requires exactly one name operand, and execution logs the
 * tag and pushes it onto the context's resourceNames stack.
 */
package welroren.secsignerext;

import java.util.List;

public class BeginMarkedContentCommand extends PdfOperator {
	BeginMarkedContentCommand(List<PdfObject> operands) {
		super(ContentOperator.BMC, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operands.size() != 1) {
			Logger.warn("Expected 1 parameter for command BMC, but got " + operands.size());
			return false;
		}

		if (!(operands.get(0) instanceof PdfName)) {
			Logger.warn("Parameter 'tag' for command BMC is not a name!");
			return false;
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		String tag = ((PdfName) operands.get(0)).getName();
		switch (tag) {
			case "Artifact":
			case "ReversedChars":
			case "Tx":
				Logger.info("Encountered not yet implemented tag " + tag + " in BMC command!");
				break;
			default:
				Logger.info("Encountered unknown tag " + tag + " in BMC command!");
				break;
		}

		// Every tag is pushed, whichever switch branch logged it, so each executed BMC adds
		// exactly one entry to resourceNames.
		renderContext.resourceNames.push(tag);
	}
}
