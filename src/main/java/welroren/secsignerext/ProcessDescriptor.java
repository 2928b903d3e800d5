package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a data process offered over SOAP: its qualified name, the name it is dispatched
 * under (the WSDL operation and request element), and its request and response classes.
 */
public class ProcessDescriptor {

	private final String qualifiedName;
	private final String dispatchName;
	private Class<?> requestClass;
	private Class<?> responseClass;

	/**
	 * @param qualifiedName data process name with package and class, e.g. "a.b.Server.reqX"
	 * @param dispatchName the method part of the name, e.g. "reqX"
	 */
	public ProcessDescriptor(@NotNull String qualifiedName, @NotNull String dispatchName) {
		this.qualifiedName = qualifiedName;
		this.dispatchName = dispatchName;
	}

	/** @return the name of the request element wrapping the request object, also the SOAP action */
	@NotNull
	public String getElementName() {
		return dispatchName;
	}

	@NotNull
	public String getOperationName() {
		return dispatchName;
	}

	public Class<?> getRequestClass() {
		return requestClass;
	}

	public void setRequestClass(Class<?> requestClass) {
		this.requestClass = requestClass;
	}

	public Class<?> getResponseClass() {
		return responseClass;
	}

	public void setResponseClass(Class<?> responseClass) {
		this.responseClass = responseClass;
	}

	/** @return the schema type and message name of the request */
	@NotNull
	public String getRequestTypeName() {
		return requestClass.getSimpleName();
	}

	/** @return the schema type and message name of the response */
	@NotNull
	public String getResponseTypeName() {
		return responseClass.getSimpleName();
	}
}
