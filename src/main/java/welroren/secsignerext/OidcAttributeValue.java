package welroren.secsignerext;

/**
 * A claim about a user given out by the server's OpenID provider: its name and value.
 */
public class OidcAttributeValue {

	private final String name;
	private final Object values;

	/** @param values the value: a string, a boolean, or a list for a claim of several values */
	public OidcAttributeValue(String name, Object values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public Object getValues() {
		return values;
	}
}
