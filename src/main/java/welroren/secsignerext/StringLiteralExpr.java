/*
 * Leaf expression holding literal text; its length is the text's length, and render prefixes the
 * indent only when start is true.
 */
package welroren.secsignerext;

public class StringLiteralExpr extends Expression {
	
	private String value;

	public StringLiteralExpr(String value) {
		super();
		this.value = value;
	}

	@Override
	public int getLength() {
		return value.length();
	}

	public String getValue() {
		return value;
	}

	@Override
	public String render(String indent, boolean start) {
		StringBuilder b = new StringBuilder();
		if (start) {
			b.append(indent);
		}
		b.append(value);
		return b.toString();
	}

}
