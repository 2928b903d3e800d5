package welroren.secsignerext;

/**
 * Error of a business object's validation: an attribute of the object is missing, too long or
 * invalid, or the object as a whole cannot be stored.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The business object that failed validation, or null. */
	private final transient Object businessObject;

	public ValidationException(String msg) {
		this(null, msg);
	}

	/**
	 * @param businessObject the object that failed validation
	 * @param attribute the attribute that failed, or a message
	 */
	public ValidationException(Object businessObject, String attribute) {
		super(attribute);
		this.businessObject = businessObject;
		this.errorType = null;
	}

	/** The kind of the error, or null. */
	private final welroren.bo.BoErrorType errorType;

	/**
	 * @param businessObject the object that failed validation
	 * @param attribute the attribute that failed
	 * @param errorType the kind of the error
	 */
	public ValidationException(Object businessObject, String attribute, welroren.bo.BoErrorType errorType) {
		super(attribute + " " + errorType);
		this.businessObject = businessObject;
		this.errorType = errorType;
	}

	/**
	 * @param maxLength the allowed length of a value that is too long
	 */
	public ValidationException(Object businessObject, String attribute, welroren.bo.BoErrorType errorType, int maxLength) {
		super(attribute + " " + errorType + " (max. " + maxLength + ")");
		this.businessObject = businessObject;
		this.errorType = errorType;
	}

	public welroren.bo.BoErrorType getErrorType() {
		return errorType;
	}

	/**
	 * @return the message, preceded by the class name of the business object when known
	 */
	public String getValidationMessage() {
		return businessObject == null ? getMessage() : businessObject.getClass().getSimpleName() + ": " + getMessage();
	}
}
