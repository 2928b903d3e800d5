package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents the operand for logical disjunctions. 
 */
public class LogicalOrExpr extends CompositeExpr
{
    /**
     * Left-recursive chain: left holds the preceding disjunction, or is null when there is only
     * one term.
     */
    private LogicalOrExpr m_left;
    private AndExpr m_right;
    public LogicalOrExpr(LogicalOrExpr leftVal, AndExpr rightVal)
    {
        this.m_left= leftVal;
        this.m_right= rightVal;
        this.addChild(leftVal);
        this.addChild(rightVal);
    }
    public LogicalOrExpr(AndExpr rightVal)
    {
        this.m_left= null;
        this.m_right= rightVal;
        this.addChild(this.m_right);
    }
    /**
     * Adds 1 for the "or" token between left and right. Example: two terms of one operand each
     * give 1 + (1 + 1) = 3.
     */
    public int getTokenCount()
    {
        int count= this.m_right.countOperands();
        if (null != this.m_left)
        {
            count+= (this.m_left.getTokenCount() + 1);
        }
        return count;
    }
    /**
     * 
     * @param context
     * @return the result of evaluation of this Operand
     * @throws ParseException if anything goes wrong 
     * @impl Evaluates left and right operand and connect with "OR".
     */
    public Result Evaluate(EvalContext context) throws ParseException
    {
        // A single term returns its result unchanged, without converting it to boolean.
        if (null == this.m_left)
        {
            return this.m_right.evaluate(context);
        }
        
        // Both sides are evaluated before combining, so an error on the right propagates even when
        // the left is true.
        boolean leftRes= 
        	this.m_left.Evaluate(context).toBooleanValue().getBooleanValue();
        boolean rightRes=
        	this.m_right.evaluate(context).toBooleanValue().
        	getBooleanValue();
        boolean res= leftRes || rightRes;
        return new BooleanValue(res);
    }
}
