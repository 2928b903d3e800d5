/*
 * Provides a fixed default priority of 1 through a static method.
 */
package welroren.secsignerext;

public class ExprDefaults extends CompositeExpr {
	
	public static int defaultPriority() {
		return 1;
	}

}
