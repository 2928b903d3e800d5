/*
 * Turns one parsed content-stream operator and its operand list into the command object that
 * handles it, using a single switch. An operator with its own class passes on only its operands.
 * Operators that share a class (graphics state, colour, fill, clip, text state and text position)
 * also pass the operator, so the shared class can tell them apart. An operator with no case falls
 * through to the default branch.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Creates the operation object for a content-stream operator and its operands. An operator
 * without an effect on the rendered page (ri, i, ET, EMC, d0, d1) is kept as a plain
 * {@link PdfOperator}, so that it is still written back out.
 */
final class OperatorFactory {

	/**
	 * Private, so the class is used only through the static create method.
	 */
	private OperatorFactory() {
	}

	static PdfOperator create(ContentOperator operator, List<PdfObject> operands) {
		switch (operator) {
			// BX and EX mark a compatibility section, inside which the PDF standard says unknown
			// operators are ignored.
			case BX: return new BeginCompatCommand(operands);
			case EX: return new EndCompatCommand(operands);
			// BI, ID and EI each get their own class; the raw inline image data follows ID in the
			// stream.
			case BI: return new BeginInlineImageCommand(operands);
			case ID: return new InlineImageCommand(operands);
			case EI: return new EndInlineImageCommand(operands);
			case BMC: return new BeginMarkedContentCommand(operands);
			case BDC: return new BeginMarkedContentPropsCommand(operands);
			case MP: return new MarkedContentPointCommand(operands);
			case DP: return new MarkedContentPointPropsCommand(operands);
			case BT: return new BeginTextCommand(operands);
			case cm: return new ConcatMatrixCommand(operands);
			case m: return new MoveToCommand(operands);
			case l: return new LineToCommand(operands);
			case c: return new CurveToCommand(operands);
			case v: return new CurveToVCommand(operands);
			case y: return new CurveToYCommand(operands);
			case h: return new ClosePathCommand(operands);
			case re: return new RectangleCommand(operands);
			// S strokes the path; s closes it first; b closes, fills with the nonzero rule and
			// strokes; b* does the same with the even-odd rule.
			case S: return new StrokePathOperator(operands);
			case s: return new CloseStrokeCommand(operands);
			case b: return new CloseFillStrokeCommand(operands);
			case b_STAR: return new CloseFillStrokeEvenOddCommand(operands);
			case Tj: return new ShowTextOperator(operands);
			case TJ: return new ShowTextArrayOperator(operands);
			// q and Q save and restore the graphics state, and share one class with w, J, j, M, d
			// and gs.
			case q: case Q: case w: case J: case j: case M: case d: case gs:
				return new GraphicsStateCommand(operator, operands);
			case CS: case cs: case SC: case SCN: case sc: case scn: case G: case g: case RG: case rg: case K: case k:
				return new ColorCommand(operator, operands);
			// Under the PDF standard f and F both fill with the nonzero rule, B fills and strokes,
			// and n ends the path without painting it.
			case f: case F: case f_STAR: case B: case B_STAR: case n:
				return new FillPathCommand(operator, operands);
			case W: case W_STAR: return new ClipPathCommand(operator, operands);
			case Tc: case Tw: case Tz: case TL: case Tf: case Tr: case Ts:
				return new TextStateCommand(operator, operands);
			// ' and " move to the next line and then show text, yet they are grouped here with the
			// positioning operators and not with Tj and TJ.
			case Td: case TD: case Tm: case T_STAR: case SINGLE_QUOTE: case DOUBLE_QUOTE:
				return new TextPositionCommand(operator, operands);
			case Do: return new PaintXObjectCommand(operands);
			case sh: return new PaintShadingCommand(operands);
			// Any ContentOperator constant without its own case here becomes a plain PdfOperator.
			default: return new PdfOperator(operator, operands);
		}
	}
}
