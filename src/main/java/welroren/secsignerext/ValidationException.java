package welroren.secsignerext;

import welroren.bo.BoErrorType;

/**
 * Error of a business object's validation: an attribute of the object is missing, too long or
 * invalid, or the object as a whole cannot be stored.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The business object that failed validation, or null. */
	private final transient Object businessObject;

	/** Kind of the error, or null when only a message is known. */
	private final BoErrorType errorCode;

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
		this.errorCode = null;
	}

	public ValidationException(Object businessObject, String attribute, BoErrorType errorCode) {
		super(attribute + ": " + errorCode);
		this.businessObject = businessObject;
		this.errorCode = errorCode;
	}

	/**
	 * @param maxLength the allowed length of a {@link BoErrorType#TOO_LONG} value
	 */
	public ValidationException(Object businessObject, String attribute, BoErrorType errorCode, int maxLength) {
		super(attribute + ": " + errorCode + " (max. " + maxLength + ")");
		this.businessObject = businessObject;
		this.errorCode = errorCode;
	}

	/**
	 * @param fieldId the numeric id of the failed field, or null
	 */
	public ValidationException(Object businessObject, String message, Long fieldId) {
		super(fieldId == null ? message : message + " (" + fieldId + ")");
		this.businessObject = businessObject;
		this.errorCode = null;
	}

	public BoErrorType getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the message, preceded by the class name of the business object when known
	 */
	public String getValidationMessage() {
		return businessObject == null ? getMessage() : businessObject.getClass().getSimpleName() + ": " + getMessage();
	}
}
