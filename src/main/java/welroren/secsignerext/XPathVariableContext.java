/*
 * Maps variable names to node sets and holds a default document; StepExpr reads both. Setting a
 * name again replaces its set, and an unknown name returns null.
 */
package welroren.secsignerext;

import java.util.HashMap;

public class XPathVariableContext {
	
	private HashMap<String,NodeSet> variables;
	
	private XmlDocument defaultDocument;
	
	public XPathVariableContext() {
		super();
		variables = new HashMap<String, NodeSet>();
	}
	
	public void setVariable(String s, NodeSet v) {
		variables.put(s, v);
	}
	
	public NodeSet getVariable(String s) {
		return variables.get(s);
	}
	
	public void setDocument(XmlDocument d) {
		defaultDocument = d;
	}
	
	public XmlDocument getDocument() {
		return defaultDocument;
	}
	
}
