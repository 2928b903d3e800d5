/*
 * Checks the operands of a color-setting operator against the color space currently selected for
 * stroking or filling, logging a warning and returning false on the first problem.
 * validateColorOperands takes the space from the render context's state and dispatches on its
 * numeric type to helpers that combine an exact operand-count check with either a per-operand
 * range check or a plain number check. resolveColorSpace separately turns a color space name
 * operand into a ColorSpace2, falling back to DeviceRGB when the name is unknown.
 */
package welroren.secsignerext;

import java.util.List;

final class ColorOperandValidator {
	static boolean validateColorOperands(List<PdfObject> operands, ContentOperator operator, boolean strokeSpace, RenderContext renderContext) {
		ColorSpace2 cs;
		// strokeSpace selects the stroking color space and false selects the fill space, so the
		// same operands can be valid for one and invalid for the other.
		if (strokeSpace) cs = renderContext.getState().getStrokeColorSpace();
		else cs = renderContext.getState().getFillColorSpace();
		int type = cs.getType();
		switch (type) {
			case 1:
				// c1, c2, c3 >= 0 && c <= 1
				return checkRgbOperands(operands, type, operator);
			case 2:
				// c1, c2, c3, c4 >= 0 && c <= 1
				return checkCmykOperands(operands, type, operator);
			case 3:
				// c1 >= 0 && c1 <= 1
				return checkGrayOperands(operands, type, operator);
			case 7:
				// c1 A natural that must be lower than the highest value, and <= 255.
				return checkIndexedIndex(operands, type, operator, cs.getParams()[0]);
			case 8:
				// one numeric component
				return checkOneNumericOperand(operands, type, operator);
			case 9:
				// three numeric components
				return checkThreeNumericOperands(operands, type, operator);
			// Types without a case here are accepted unchecked, so validation never blocks them.
			default:
				Logger.info("Found value for unsupported color space. Trying anyway. Assuming values are correct.");
				return true;
		}
	}

	private static boolean checkParamCount(
			List<PdfObject> operands,
			int colorSpaceType,
			ContentOperator operator,
			int requiredOperandCount) {
		// The count must match exactly; for example, three operands under type 2 fail here before
		// any value is inspected.
		if (operands.size() != requiredOperandCount) {
			Logger.warn("Expected " + requiredOperandCount + " parameters for command " + operator + ", because " +
								"color" + " space is " + ColorSpace2.getName(colorSpaceType) + ", but got " + operands.size());
			return false;
		}

		return true;
	}

	private static boolean checkRangeOperands(List<PdfObject> operands, int colorSpaceType, ContentOperator operator) {
		// Bounds are inclusive and the first failure ends the loop: for 0.5 1.2 0 the second
		// operand is reported as c2 with "Must be <= 1", and the third is never checked.
		for (int i = 0; i < operands.size(); i++) {
			// operand must be number
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter c" + (i + 1) + " for command " + operator + " is invalid! Must be a number!");
				return false;
			}

			// operand must be >= 0
			double value = ((PdfNumber) operands.get(i)).doubleValue();
			if (value < 0) {
				Logger.warn("Parameter c" + (i + 1) + " for command " + operator + " is invalid! Must be >= 0!");
				return false;
			}

			// operand must be <= 1
			if (value > 1) {
				Logger.warn("Parameter c" + (i + 1) + " for command " + operator + " is invalid! Must be <= 1!");
				return false;
			}
		}

		return true;
	}

	private static boolean checkNumericOperands(
			List<PdfObject> operands,
			int colorSpaceType,
			ContentOperator operator) {
		// Only the type is checked here, so negative or large values pass.
		for (int i = 0; i < operands.size(); i++) {
			// operand must be number
			if (!(operands.get(i) instanceof PdfNumber)) {
				Logger.warn("Parameter c" + (i + 1) + " for command " + operator + " is invalid! Must be a number!");
				return false;
			}
		}

		return true;
	}

	private static boolean checkRgbOperands(List<PdfObject> operands, int colorSpaceType, ContentOperator operator) {
		return checkParamCount(operands, colorSpaceType, operator, 3) && checkRangeOperands(
				operands,
				colorSpaceType,
				operator);
	}

	private static boolean checkGrayOperands(List<PdfObject> operands, int colorSpaceType, ContentOperator operator) {
		return checkParamCount(operands, colorSpaceType, operator, 1) && checkRangeOperands(
				operands,
				colorSpaceType,
				operator);
	}

	private static boolean checkCmykOperands(List<PdfObject> operands, int colorSpaceType, ContentOperator operator) {
		return checkParamCount(operands, colorSpaceType, operator, 4) && checkRangeOperands(
				operands,
				colorSpaceType,
				operator);
	}

	private static boolean checkOneNumericOperand(
			List<PdfObject> operands,
			int colorSpaceType,
			ContentOperator operator) {
		return checkParamCount(operands, colorSpaceType, operator, 1) && checkNumericOperands(
				operands,
				colorSpaceType,
				operator);
	}

	private static boolean checkThreeNumericOperands(List<PdfObject> operands, int colorSpaceType, ContentOperator operator) {
		return checkParamCount(operands, colorSpaceType, operator, 3) && checkNumericOperands(
				operands,
				colorSpaceType,
				operator);
	}

	/**
	 * Accepts only a single operand that is a PdfInteger; other number types are rejected before
	 * the range check. maxValue comes from the first color space parameter.
	 */
	private static boolean checkIndexedIndex(
			List<PdfObject> operands,
			int colorSpaceType,
			ContentOperator operator,
			int maxValue) {
		if (!checkParamCount(operands, colorSpaceType, operator, 1)) return false;

		if (!(operands.get(0) instanceof PdfInteger)) {
			Logger.warn("Parameter c0 for command " + operator + " is invalid! Must be natural number!");
			return false;
		}

		int value = ((PdfNumber) operands.get(0)).intValue();
		// The accepted range is 0 up to the smaller of 255 and maxValue, both ends inclusive; with
		// maxValue 10, index 10 passes and 11 fails.
		if (value < 0) {
			Logger.warn("Parameter c0 for command " + operator + " is invalid! Must be >= 0!");
			return false;
		}

		// must be <= 255 and smaller than max value
		if (value > 255 || value > maxValue) {
			Logger.warn("Parameter c0 for command " + operator + " is invalid! Must be <= 255 and smaller than max " +
								"value: " + maxValue + "!");
			return false;
		}
		return true;
	}

	static ColorSpace2 resolveColorSpace(List<PdfObject> operands, RenderContext renderContext) {
		// The first operand must be a PdfName; an empty list or another type makes this line throw
		// rather than return a fallback.
		PdfName name = (PdfName) operands.get(0);
		String nameString = name.getName();
		switch (nameString) {
			// These four names resolve directly through ColorSpace2.byName without consulting the
			// resources.
			case "DeviceRGB":
			case "DeviceGray":
			case "DeviceCMYK":
			case "Pattern":
				return ColorSpace2.byName(nameString);
			default:
				// Any other name is looked up through textState; an unknown name such as CS9 logs
				// a warning and yields DeviceRGB instead of failing.
				ColorSpace2 cs = renderContext.textState.getColorSpace(name);
				if (cs == null) {
					Logger.warn(
							"Could not find '" + nameString + "' in current" + " resource " +
									"dictionary. Trying to continue with fallback " +
									"'DeviceRGB'");
					return ColorSpace2.byName("DeviceRGB");
				} else {
					return cs;
				}
		}
	}
}
