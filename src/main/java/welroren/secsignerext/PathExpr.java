/*
 * Evaluates one path step of the expression tree. A filter-only node hands the context to the
 * filter's select, and a left-only node returns the left operand's result. Otherwise the left
 * result must be a NodeSet, which can be widened with each element's descendants. The right
 * location path is then selected from every node in turn, and all results are gathered into one
 * NodeSet.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents the operand for path handling in the Xpath language.
 */
public class PathExpr extends CompositeExpr
{
    private PrimaryExpr m_left;
    private LocationPathExpr m_right;
    private boolean m_doubleslash;
    private FilterPredicate m_filter;
    /**
     * Left and right form a path step. Slash sets the flag that enables descendant expansion in
     * evaluate.
     */
    public PathExpr(PrimaryExpr left, LocationPathExpr right, boolean slash)
    {
        this.m_left= left;
        this.m_right= right;
        this.m_doubleslash= slash;
        this.addChild(left);
        this.addChild(right);
    }
    public PathExpr(PrimaryExpr left)
    {
        this.m_left= left;
        this.addChild(left);
    }
    public PathExpr(FilterPredicate filter)
    {
        this.m_filter= filter;
        this.addChild(filter);
    }
    public int getTokenCount()
    {
        if (null != this.m_filter)
        {
            return this.m_filter.countSteps();
        }
        
        if (null != this.m_right)
        {
            // One more than the right path's steps plus the left count. For example, 2 right steps
            // and a left count of 1 give 4.
            return this.m_right.countSteps() + this.m_left.getTokenCount() + 1;
        }
        return this.m_left.getTokenCount();
    }
    public Result evaluate(EvalContext context)
        throws ParseException
    {
    	Result res;
    	
        // The filter test comes first because the filter-only constructor leaves the left operand
        // null, and this order keeps it from being dereferenced.
        if (null != this.m_filter)
        {
            return this.m_filter.select(context, null);
        }
        
        if (null == this.m_right)
        {
            return this.m_left.Evaluate(context);
        }
        res= this.m_left.Evaluate(context);
        if (!(res instanceof NodeSet))
        {
            // Any other result type stops evaluation with offset 0 and the class name of the
            // result.
            throw new ParseException("PathExpr operator cannot work, because the type of the left operand is no node set, but " + res.getClass().getName(), 0);
        }
        NodeSet nodeSet= (NodeSet) res;
       
        // If the flag is set, every node is followed by its descendants
        if (this.m_doubleslash)
        {
            NodeSet allListNodes= new NodeSet();
            // Each node is kept ahead of its own descendants. Only XmlElement nodes are expanded,
            // and other node kinds pass through alone.
            for (XmlNode node : nodeSet)
            {
                allListNodes.add(node);
                if (node instanceof XmlElement)
                {
                    allListNodes.addAll(node.getAllDescendants());
                }
            }
            nodeSet= allListNodes;
        }
        
        NodeSet output= new NodeSet();
        for (XmlNode child : nodeSet)
        {
            // Each node gets a fresh context built from the node itself and the outer context's
            // root node and namespace context.
            EvalContext childContext= new EvalContext(child, 1, 1, context.getRootNode(),
                context.getNamespaceContext());
            output.addAll(this.m_right.select(childContext, null));
        }
        return output;
    }
}
