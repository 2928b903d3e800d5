package welroren.secsignerext;

import java.text.ParseException;

/**
 * A call of an argument-less function. Functions get no context, so only the constant functions
 * true() and false() are known; any other name fails on evaluation.
 */
public class FunctionCall extends CompositeExpr {

	private String name;

	public FunctionCall(String name) {
		this.name = name;
		addChild(new StringLiteralExpr(name));
	}

	/**
	 * The name and the two parentheses.
	 */
	public static int getOperandCount() {
		return 3;
	}

	public Result Evaluate() throws ParseException {
		switch (name) {
			case "true" :
				return new BooleanValue(true);
			case "false" :
				return new BooleanValue(false);
			default :
				throw new ParseException("Unknown function " + name, 0);
		}
	}

}
