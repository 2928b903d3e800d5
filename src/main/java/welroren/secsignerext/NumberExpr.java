/*
 * Parses a numeric literal once, at construction, into a Value and keeps its text pieces as
 * string-literal children. For example, "12" and "5" give three children and the double 12.5.
 */
package welroren.secsignerext;

/**
 * This class represents the operand for  Primary numbers.
 */
public class NumberExpr extends CompositeExpr
{
    private Value m_value;
    public NumberExpr(String valStr, String fractStr)
    {
        this.addChild(new StringLiteralExpr(valStr));
        this.addChild(new StringLiteralExpr("."));
        this.addChild(new StringLiteralExpr(fractStr));
        double dbl= Double.parseDouble(valStr + "." + fractStr);
        this.m_value= new Value(dbl);
    }
    public NumberExpr(String valStr)
    {
        this.addChild(new StringLiteralExpr(valStr));
        // Non-digit text or a number outside the long range throws NumberFormatException here.
        long lng= Long.parseLong(valStr);
        this.m_value= new Value(lng);
    }
    public Value getValue()
    {
        return this.m_value;
    }
    public static int getOperandCount()
    {
        return 1;
    }
}
