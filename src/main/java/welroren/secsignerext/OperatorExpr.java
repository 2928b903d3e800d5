/*
 * Recognises one operator token at a given position of an expression string. It wraps the token as
 * a node holding a numeric id and a string-literal child with the token text. parseOperator tries
 * the candidates in a fixed order and returns the first whose text starts exactly at pos.
 */
package welroren.secsignerext;

/**
 * This class represents the operand for operators in Xpath language.
 */
public class OperatorExpr extends CompositeExpr
{
    private int m_operatorId;
    public OperatorExpr(int opId, String opName)
    {
        m_operatorId= opId;
        this.addChild(new StringLiteralExpr(opName));
    }
    public static OperatorExpr parseOperator(String test, int pos)
    {
        String opName;
        int opId;
        // indexOf may find the token later in the string, and only a hit equal to pos counts. For
        // example, "a<=b" at pos 1 yields "<=" with id 2. "//" is tried before "/", so a double
        // slash is one token.
        if ((test.indexOf("//", pos)) == pos)
        {
            opName= "//";
            opId= 4;
        }

        else if ((test.indexOf('/', pos)) == pos)
        {
            opName= "/";
            opId= 5;
        }

        else if ((test.indexOf('|', pos)) == pos)
        {
            opName= "|";
            opId= 6;
        }

        else if ((test.indexOf('+', pos)) == pos)
        {
            opName= "+";
            opId= 7;
        }

        else if ((test.indexOf('-', pos)) == pos)
        {
            opName= "-";
            opId= 8;
        }

        else if ((test.indexOf('=', pos)) == pos)
        {
            opName= "=";
            opId= 9;
        }

        else if ((test.indexOf("!=", pos)) == pos)
        {
            opName= "!=";
            opId= 10;
        }

        else if ((test.indexOf("<=", pos)) == pos)
        {
            // This test runs before the single "<" test, so "<=" is taken as one token rather than
            // "<" followed by "=". The same order holds for ">=" and ">".
            opName= "<=";
            opId= 2;
        }

        else if ((test.indexOf('<', pos)) == pos)
        {
            opName= "<";
            opId= 0;
        }

        else if ((test.indexOf(">=", pos)) == pos)
        {
            opName= ">=";
            opId= 3;
        }

        else if ((test.indexOf('>', pos)) == pos)
        {
            opName= ">";
            opId= 1;
        }

        else if ((test.indexOf('*', pos)) == pos)
        {
            opName= "*";
            opId= 11;
        }

        else if ((test.indexOf("and", pos)) == pos)
        {
            opName= "and";
            opId= 12;
        }

        else if ((test.indexOf("or", pos)) == pos)
        {
            opName= "or";
            opId= 13;
        }

        else if ((test.indexOf("mod", pos)) == pos)
        {
            opName= "mod";
            opId= 14;
        }

        else if ((test.indexOf("div", pos)) == pos)
        {
            opName= "div";
            opId= 15;
        }

        else
        {
            // Null means no candidate starts at pos, and callers have to test for it.
            return null;
        }
        return new OperatorExpr(opId, opName);
    }
    public int getOperatorId()
    {
        return this.m_operatorId;
    }
}
