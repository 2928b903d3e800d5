package welroren.secsignerext;

/**
 * State of a requested signature: requested, signed (verified or not), cancelled, timed out or
 * failed.
 */
public enum SignResultStatus {
	REQUESTED,
	OK_VERIFIED,
	OK_UNVERIFIED,
	CANCELLED,
	NOK_TIMEOUT,
	NOK_ERROR
}
