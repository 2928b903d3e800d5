/*
 * Checks and applies a colour operator to the current graphic state: the case of the operator
 * name's first letter picks stroke or fill, space operators replace the colour space, and the
 * others store component values or a pattern name.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Colour operators. Upper-case forms set the stroke colour, lower-case the fill colour: CS/cs
 * choose a colour space, SC/SCN/sc/scn give components (or a pattern name), G/g, RG/rg and K/k
 * set gray, RGB and CMYK directly.
 */
class ColorCommand extends PdfOperator {

	ColorCommand(ContentOperator operator, List<PdfObject> operands) {
		super(operator, operands);
	}

	@Override
	final boolean validate(RenderContext renderContext) {
		switch (operator) {
			case CS: case cs: return operands.size() == 1 && operands.get(0) instanceof PdfName;
			case G: case g: return hasNumbers(1);
			case RG: case rg: return hasNumbers(3);
			case K: case k: return hasNumbers(4);
			// SC, SCN, sc and scn only need at least one operand, since a pattern name may follow
			// or replace the components.
			default: return !operands.isEmpty();
		}
	}

	@Override
	final void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer) {
		// Example: RG starts with the upper-case 'R', so it sets the stroke; rg sets the fill.
		boolean stroke = Character.isUpperCase(operator.name().charAt(0));
		GraphicState state = renderContext.getState();
		switch (operator) {
			case CS: case cs:
				PdfName name = (PdfName) operands.get(0);
				// A colour space the render context knows by this name wins; otherwise the name
				// itself is read as a family such as DeviceRGB.
				ColorSpace2 cs = renderContext.textState.getColorSpace(name);
				if (cs == null) {
					cs = ColorSpace2.byName(name.getName());
				}
				if (stroke) {
					state.setStrokeColorSpace(cs);
				} else {
					state.setFillColorSpace(cs);
				}
				return;
			// Type codes follow ColorSpace2 (3 gray, 1 RGB, 2 CMYK); after the break the operands
			// become the colour values.
			case G: case g: setSpace(state, stroke, 3); break;
			case RG: case rg: setSpace(state, stroke, 1); break;
			case K: case k: setSpace(state, stroke, 2); break;
			default:
				PdfObject last = operands.get(operands.size() - 1);
				// A trailing name selects a pattern and returns early, leaving the stored
				// component values unchanged.
				if (last instanceof PdfName) {
					if (stroke) {
						state.setStrokePattern((PdfName) last);
					} else {
						state.setFillPattern((PdfName) last);
					}
					return;
				}
		}
		float[] values = new float[operands.size()];
		for (int i = 0; i < values.length; i++) {
			// Non-numeric operands count as 0, so the array keeps one slot per operand.
			values[i] = operands.get(i) instanceof PdfNumber ? number(i) : 0;
		}
		if (stroke) {
			state.setStrokeColorValues(values);
		} else {
			state.setFillColorValues(values);
		}
	}

	/**
	 * Setting a direct colour space also drops any pattern chosen before for the same side.
	 */
	private static void setSpace(GraphicState state, boolean stroke, int type) {
		if (stroke) {
			state.setStrokeColorSpace(type);
			state.setStrokePattern(null);
		} else {
			state.setFillColorSpace(type);
			state.setFillPattern(null);
		}
	}
}
