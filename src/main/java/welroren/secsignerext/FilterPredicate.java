package welroren.secsignerext;

import java.text.ParseException;

/**
 * A location path (absolute or relative) that selects a node set from a context.
 */
public abstract class FilterPredicate extends CompositeExpr {

	public abstract int countSteps();

	public abstract NodeSet select(EvalContext c, XPathVariableContext v) throws ParseException;

}
