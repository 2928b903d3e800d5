package welroren.secsignerext;

import java.util.List;

/**
 * Text-positioning operators Td, TD, Tm and T*, and the operators ' and " that move to the next
 * line before showing a string. The text line matrix is the render context's text matrix; the
 * text matrix proper is its base matrix, which the glyph advances move.
 */
class TextPositionCommand extends PdfOperator {

	TextPositionCommand(ContentOperator operator, List<PdfObject> operands) {
		super(operator, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		switch (operator) {
			case Td: case TD: return hasNumbers(2);
			case Tm: return hasNumbers(6);
			case T_STAR: return true;
			case SINGLE_QUOTE: return operands.size() == 1 && operands.get(0) instanceof PdfString;
			default: return operands.size() == 3 && operands.get(2) instanceof PdfString;
		}
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		FontState text = renderContext.getState().getTextState();
		switch (operator) {
			case TD: text.setLeading(-number(1));
			// fall through
			case Td: moveLine(renderContext, number(0), number(1)); break;
			case Tm:
				Matrix m = Matrix.fromValues(number(0), number(1), number(2), number(3), number(4), number(5));
				renderContext.setTextMatrix(m);
				renderContext.setBaseMatrix(m);
				break;
			case T_STAR: moveLine(renderContext, 0, -text.getLeading()); break;
			case SINGLE_QUOTE:
				moveLine(renderContext, 0, -text.getLeading());
				ShowTextOperator.showText(renderContext, (PdfString) operands.get(0), pdfPageRenderer);
				break;
			default:
				text.setWordSpacing(number(0));
				text.setCharSpacing(number(1));
				moveLine(renderContext, 0, -text.getLeading());
				ShowTextOperator.showText(renderContext, (PdfString) operands.get(2), pdfPageRenderer);
		}
	}

	private static void moveLine(RenderContext renderContext, double x, double y) {
		Matrix line = Matrix.multiply(Matrix.fromValues(1, 0, 0, 1, x, y), renderContext.getTextMatrix());
		renderContext.setTextMatrix(line);
		renderContext.setBaseMatrix(line);
	}
}
