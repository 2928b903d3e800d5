/*
 * Checks and applies the PDF text-state operators, writing each operand into the font state of the
 * current graphics state; Tf sets both the font and the size, from a name and a number.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Text-state operators: Tc (character spacing), Tw (word spacing), Tz (horizontal scaling in
 * percent), TL (leading), Tf (font and size), Tr (rendering mode), Ts (rise).
 */
class TextStateCommand extends PdfOperator {

	TextStateCommand(ContentOperator operator, List<PdfObject> operands) {
		super(operator, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		if (operator == ContentOperator.Tf) {
			return operands.size() == 2 && operands.get(0) instanceof PdfName && operands.get(1) instanceof PdfNumber;
		}
		// Every operator except Tf needs one number, and Tr's number must lie in 0 to 7 so that
		// execute can index TextRenderMode with it.
		return hasNumbers(1) && (operator != ContentOperator.Tr || number(0) >= 0 && number(0) < 8);
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		FontState text = renderContext.getState().getTextState();
		switch (operator) {
			case Tc: text.setCharSpacing(number(0)); break;
			case Tw: text.setWordSpacing(number(0)); break;
			// Tz is given in percent, so an operand of 50 is stored as a factor of 0.5.
			case Tz: text.setHorizontalScaling(number(0) / 100); break;
			case TL: text.setLeading(number(0)); break;
			case Tr: text.setRenderMode(TextRenderMode.values()[(int) number(0)]); break;
			case Ts: text.setRise(number(0)); break;
			default:
				PdfFont font = renderContext.textState.getFont((PdfName) operands.get(0));
				// An unknown font name keeps the current font, but the new size below is still
				// set.
				if (font == null) {
					Logger.warn("Unknown font " + operands.get(0) + "; keeping the current font.");
				} else {
					text.setFont(font);
				}
				text.setFontSize(number(1));
		}
	}
}
