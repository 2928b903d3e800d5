/*
 * Wraps one kind of primary operand, chosen by which constructor ran: a variable, a function call,
 * a number, a group or a negation fallback. getTokenCount and Evaluate test the fields in that
 * same order and use the first non-null one. The fallback is used only when the other four are
 * null.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 *  This class represents primary operands in the Xpath language.
 */
public class PrimaryExpr extends CompositeExpr
{
    private ExprDefaults m_variable;
    private FunctionCall m_function;
    private NumberExpr m_number;
    private LogicalOrExpr m_group;
    private UnaryNegateExpr m_fallback;
    public PrimaryExpr(ExprDefaults varName)
    {
        this.m_variable= varName;
        this.addChild(varName);
    }
    public PrimaryExpr(FunctionCall funCall)
    {
        this.m_function= funCall;
        this.addChild(funCall);
    }
    public PrimaryExpr(NumberExpr number)
    {
        this.m_number= number;
        this.addChild(number);
    }
    public PrimaryExpr(LogicalOrExpr group)
    {
        this.m_group= group;
        this.addChild(group);
    }
    public PrimaryExpr(UnaryNegateExpr fallback)
    {
        this.m_fallback= fallback;
        this.addChild(fallback);
    }
    public int getTokenCount()
    {
        if (null != this.m_variable)
        {
            // The count for a variable is whatever ExprDefaults.defaultPriority returns.
            return ExprDefaults.defaultPriority();
        }
        
        if (null != this.m_function)
        {
            return FunctionCall.getOperandCount();
        }
        
        if (null != this.m_number)
        {
            return NumberExpr.getOperandCount();
        }
        
        if (null != this.m_group)
        {
            // Two is added to the group's own count, so a group of 3 tokens gives 5.
            return this.m_group.getTokenCount() + 2;
        }
        return this.m_fallback.countNegations();
    }
    public Result Evaluate(EvalContext context)
        throws ParseException
    {
        
        if (null != this.m_variable)
        {
            // Variables can be held in the tree, but any evaluation of one fails here with offset
            // 0.
            throw new ParseException("No support for variables.", 0);
        }
        
        if (null != this.m_function)
        {
            // The function is evaluated without the context passed in.
            return this.m_function.Evaluate();
        }
        
        if (null != this.m_number)
        {
            return this.m_number.getValue();
        }
        
        if (null != this.m_group)
        {
            return this.m_group.Evaluate(context);
        }
        return this.m_fallback.evaluate(context);
    }
}
