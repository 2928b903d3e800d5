/*
 * Handles the cm operator: validates six numeric operands a to f and folds the matrix they form
 * into the graphics state's current matrix.
 */
package welroren.secsignerext;

import java.util.List;

public class ConcatMatrixCommand extends PdfOperator {
	private static final char[] matrixParamNames = {'a', 'b', 'c', 'd', 'e', 'f'};

	ConcatMatrixCommand(List<PdfObject> operands) {
		super(ContentOperator.cm, operands);
	}

	@Override
	final boolean validate(RenderContext context) {
		if (operands.size() != 6) {
			Logger.warn("Expected 6 parameters for command cm, but got " + operands.size());
			return false;
		}

		for (int i = 0; i < 6; i++) {
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter '" + matrixParamNames[i] + "' for command cm is not a number!");
				return false;
			}
		}

		return true;
	}

	@Override
	final void execute(RenderContext context, PdfPageRenderer pdfPageRenderer) {
		double[] values;
		// Operand order is kept, so values holds a, b, c, d, e, f at indices 0 to 5.
		values = operands.stream().mapToDouble(o -> ((PdfNumber) o).doubleValue()).toArray();
		applyMatrix(context, values);
	}

	public static void applyMatrix(RenderContext context, double[] values) {
		Matrix m = Matrix.fromValues(values);
		// The new matrix is the first argument and the current one the second; matrix products do
		// not commute, so swapping them would change how the transforms compose.
		m = Matrix.multiply(m, context.getState().getMatrix());
		context.getState().setMatrix(m);
	}
}
