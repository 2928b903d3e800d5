package welroren.secsignerext;

import java.text.ParseException;

import org.w3c.dom.Node;

public class AxisSpecifier extends CompositeExpr {
	
	private int axisType;
	
	private int nameLength;
	
	/**
	 * Axis names map to codes 1 to 13 in alphabetical order. Matching is exact and case-sensitive.
	 * An unknown name throws ParseException at offset 0, and a null name throws a
	 * NullPointerException at length().
	 */
	public AxisSpecifier(String name) throws ParseException {
		super();
		nameLength = name.length();
		switch (name) {
			case "ancestor" :
				axisType = 1;
				break;
			case "ancestor-or-self" :
				axisType = 2;
				break;
			case "attribute" :
				axisType = 3;
				break;
			case "child" :
				axisType = 4;
				break;
			case "descendant" :
				axisType = 5;
				break;
			case "descendant-or-self" :
				axisType = 6;
				break;
			case "following" :
				axisType = 7;
				break;
			case "following-sibling" :
				axisType = 8;
				break;
			case "namespace" :
				axisType = 9;
				break;
			case "parent" :
				axisType = 10;
				break;
			case "preceding" :
				axisType = 11;
				break;
			case "preceding-sibling" :
				axisType = 12;
				break;
			case "self" :
				axisType = 13;
				break;
			default :
				throw new ParseException("Unknown axis name " + name, 0);
		}
	}

	public int getAxisType() {
		return axisType;
	}

	/**
	 * The nodes on this axis from the context node, in the order XmlNode.getAxis gives them.
	 */
	public NodeSet selectNodes(EvalContext c) {
		NodeSet nodes = new NodeSet();
		nodes.addAll(c.getContextNode().getAxis(axisType));
		return nodes;
	}

	/**
	 * Attribute for the attribute axis, element for every other axis (DOM node type codes).
	 */
	public int getPrincipalNodeType() {
		return (3 == axisType) ? Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE;
	}

	/**
	 * The ancestor and preceding axes are reverse axes; all others are forward.
	 */
	public boolean isForward() {
		return (axisType != 1) && (axisType != 2) && (axisType != 11) && (axisType != 12);
	}

	/**
	 * The length is the character count of the axis name, for example 5 for "child".
	 */
	@Override
	public int getLength() {
		return nameLength;
	}

}
