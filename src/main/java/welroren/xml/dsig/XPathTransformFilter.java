package welroren.xml.dsig;

/**
 * One XPath Filter 2.0 step of a signature reference: the expression and how its node set is
 * combined with the document (the transform method: 0 intersect, 1 subtract, 2 union).
 */
public class XPathTransformFilter {

	private int transformMethod;

	private String xPathExpression;

	public int getTransformMethod() {
		return transformMethod;
	}

	public void setTransformMethod(int transformMethod) {
		this.transformMethod = transformMethod;
	}

	public String getXPathExpression() {
		return xPathExpression;
	}

	public void setXPathExpression(String xPathExpression) {
		this.xPathExpression = xPathExpression;
	}
}
