/*
 * Handles the BDC operator, which carries a tag name and a properties operand given as a name or a
 * dictionary. Validation rejects any other shape; execution logs the tag, records optional-content
 * property names for the OC tag, and pushes the tag onto resourceNames.
 */
package welroren.secsignerext;

import java.util.List;

class BeginMarkedContentPropsCommand extends PdfOperator {
	BeginMarkedContentPropsCommand(List<PdfObject> operands) {
		super(ContentOperator.BDC, operands);
	}

	@Override
	final boolean validate(RenderContext context) {
		if (operands.size() != 2) {
			Logger.warn("Expected 2 parameters for command BDC, but got " + operands.size());
			return false;
		}

		if (!(operands.get(0) instanceof PdfName)) {
			Logger.warn("Parameter 'tag' for command BDC is not a name!");
			return false;
		}

		if (!(operands.get(1) instanceof PdfName) && !(operands.get(1) instanceof PdfDictionary)) {
			Logger.warn("Parameter 'properties' for command BDC is neither a name nor a dictionary!");
			return false;
		}

		return true;
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		String tag = ((PdfName) operands.get(0)).getName();
		switch (tag) {
			case "Artifact":
			case "P":
			case "AF":
			case "Span":
				Logger.info("Encountered not yet implemented tag " + tag + " in BDC command!");
				break;
			case "OC": {
				// save tag in properties stack
				renderContext.propertyNames.push("OC");

				// we can have multiple properties
				for (int i = 1; i < operands.size(); i++) {
					// Validation fixes the operand count at two, so this loop only visits index 1,
					// and a dictionary there is skipped. Example: tag OC with properties name MC0
					// pushes OC and then MC0 onto propertyNames.
					if (operands.get(i) instanceof PdfName) {
						renderContext.propertyNames.push(((PdfName) operands.get(i)).getName());
					}
				}
				break;
			}
			default:
				Logger.info("Encountered unknown tag " + tag + " in BDC command!");
				break;
		}

		renderContext.resourceNames.push(tag);
	}
}
