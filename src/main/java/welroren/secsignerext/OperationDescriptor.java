package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Describes one operation of the SecSigner SOAP service: its name, its parameters and the class of
 * its result, from which the WSDL and the response elements are built.
 */
public class OperationDescriptor {

	private final String elementName;
	private final ParameterDescriptor[] parameters;
	private final Class<?> resultClass;

	public OperationDescriptor(@NotNull String elementName, @NotNull ParameterDescriptor[] parameters, @NotNull Class<?> resultClass) {
		this.elementName = elementName;
		this.parameters = parameters;
		this.resultClass = resultClass;
	}

	/** @return the operation's name as the request's body element carries it, e.g. "sign" */
	@NotNull
	public String getElementName() {
		return elementName;
	}

	/** @return the element name with an upper-case first letter, the stem of the operation's type names, e.g. "Sign" */
	@NotNull
	public String getBaseName() {
		return Character.toUpperCase(elementName.charAt(0)) + elementName.substring(1);
	}

	@NotNull
	public ParameterDescriptor[] getParameters() {
		return parameters;
	}

	@NotNull
	public Class<?> getResultClass() {
		return resultClass;
	}
}
