package welroren.bo;

/**
 * Kind of a validation error of a business object attribute.
 */
public enum BoErrorType {
	/** A required value is missing. */
	REQUIRED,
	/** A value is longer than allowed. */
	TOO_LONG,
	/** A value is not allowed. */
	INVALID
}
