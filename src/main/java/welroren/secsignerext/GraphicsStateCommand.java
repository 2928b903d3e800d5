/*
 * Checks a graphics-state operator's operands and applies it to the render context: q and Q save
 * and restore the whole state, and the others change the current GraphicState.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Graphics-state operators: q and Q (save, restore), w, J, j, M, d (line style) and gs (named
 * ExtGState).
 */
class GraphicsStateCommand extends PdfOperator {

	GraphicsStateCommand(ContentOperator operator, List<PdfObject> operands) {
		super(operator, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		switch (operator) {
			case q: case Q: return true;
			case d: return operands.size() == 2 && operands.get(0) instanceof PdfArray && operands.get(1) instanceof PdfNumber;
			case gs: return operands.size() == 1 && operands.get(0) instanceof PdfName;
			// w, J, j and M land here and need one numeric operand.
			default: return hasNumbers(1);
		}
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		GraphicState state = renderContext.getState();
		switch (operator) {
			case q: renderContext.saveState(); break;
			case Q: renderContext.restoreState(); break;
			case w: state.setLineWidth(number(0)); break;
			case J: state.setLineCap((int) number(0)); break;
			case j: state.setLineJoin((int) number(0)); break;
			case M: state.setMiterLimit(number(0)); break;
			// For example, [3 2] 0 d gives 3-unit dashes with 2-unit gaps; the phase is cast, so a
			// fractional phase is truncated.
			case d: state.setDash(((PdfArray) operands.get(0)).toFloatArray(), (int) number(1)); break;
			// gs lands here; an unknown ExtGState name is logged and leaves the state unchanged.
			default:
				ExtGState extGState = renderContext.textState.getExtGState((PdfName) operands.get(0));
				if (extGState == null) {
					Logger.warn("Unknown ExtGState " + operands.get(0));
				} else {
					state.applyExtGState(extGState);
				}
		}
	}
}
