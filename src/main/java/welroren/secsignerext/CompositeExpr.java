package welroren.secsignerext;

import java.util.LinkedList;

/**
 * This class represents an operand in the parse tree, which is composed of other operands.
 */
public class CompositeExpr extends Expression
{
    /**
     * Children are kept in insertion order; getNodeCount, getChild and render all rely on that
     * order.
     */
    private LinkedList<Expression> m_children;
    public CompositeExpr()
    {
        super();
        this.m_children = new LinkedList<Expression>();
    }
    public void addChild(Expression expr)
    {
        this.m_children.add(expr);
    }
    @Override
    public int getNodeCount()
    {
        int count= 0;
        for (  Expression child: this.m_children)
        {
          count+= child.getNodeCount();
        }
        return count;
    }
    /**
     * Index 0 goes through getFirst; both branches throw when the index is out of range or the
     * list is empty.
     */
    protected Expression getChild(int nr)
    {
        if (nr == 0)
            return m_children.getFirst();
        return m_children.get(nr);
    }
    
    /**
     * Renders this node and its children as an indented tree, one child per line.
     * @param indent prefix for this node; children get it extended by three blanks
     * @param occurrs whether the indent is prepended to this node's own line
     * @return the rendered tree
     */
    @Override
    public String render(String indent, boolean occurrs)
    {   
        StringBuilder builder=  new StringBuilder() ;
        if (occurrs)
        {
            builder.append(indent);
        }

        String subindent= indent + "   ";
        // Each line ends with CRLF, and every child's text is followed by another CRLF.
        builder.append(this.getClass().getName());
        builder.append("\r\n");
        for (Expression child : this.m_children)
        {
            String childrender = child.render(subindent, true) ;
            builder.append(childrender);
            builder.append("\r\n");
        }
        
        return builder.toString();
    } 
}
