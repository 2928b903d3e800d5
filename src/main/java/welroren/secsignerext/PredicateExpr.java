package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents the operand for predicate operand in the xpath language.
 * The predicate is used to filter for specific nodes.
 */
public class PredicateExpr extends CompositeExpr 
{
    private LogicalOrExpr m_expr;
    
    /**
     * Expr is not added as a child, so getNodeCount returns 0 and render lists no children for
     * this node.
     */
    public PredicateExpr(LogicalOrExpr expr)
    {
    	
        this.m_expr= expr;
    }
    public int getTokenCount()
    {
        return this.m_expr.getTokenCount() + 2;
    }
    /**
     * A Value result is treated as a position and matches when it compares equal to the context
     * position. Any other result is reduced to its boolean value.
     */
    public boolean evaluatePredicate(EvalContext context)
        throws ParseException
    {
        Result result= this.m_expr.Evaluate(context);
        if (result instanceof Value)
        {
            Value value= (Value) result;
            Value posVal= new Value(context.getPosition());
            return 0 == value.compareTo((Object) posVal);
        }
        
        else
        {
            return result.toBooleanValue().getBooleanValue();
        }
    }
}
