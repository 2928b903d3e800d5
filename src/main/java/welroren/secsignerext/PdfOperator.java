package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

/**
 * One operation of a content stream: the operator with the operands that precede it. Subclasses
 * check their operands and apply the operation to the render context.
 */
public class PdfOperator {

	protected final ContentOperator operator;
	protected final List<PdfObject> operands;

	protected PdfOperator(ContentOperator operator, List<PdfObject> operands) {
		this.operator = operator;
		this.operands = operands;
	}

	public ContentOperator getOperator() {
		return operator;
	}

	public List<PdfObject> getOperands() {
		return operands;
	}

	/** @return whether the operands suit the operator; an operator without rules accepts any */
	boolean validate(RenderContext renderContext) {
		return true;
	}

	/** Applies the operation; an operator without an effect on the page does nothing. */
	void execute(RenderContext renderContext, PdfPageRenderer pdfPageRenderer)
			throws ParseException, PdfFormatException, ContentParseException {
	}

	/** @return whether there are exactly {@code count} operands, all numbers; logs otherwise */
	final boolean hasNumbers(int count) {
		boolean ok = operands.size() == count && operands.stream().allMatch(o -> o instanceof PdfNumber);
		if (!ok) {
			Logger.warn("Expected " + count + " numbers for command " + operator + ", but got " + operands);
		}
		return ok;
	}

	final float number(int index) {
		return (float) ((PdfNumber) operands.get(index)).doubleValue();
	}

	@Override
	public String toString() {
		return operands + " " + operator.name();
	}
}
