package welroren.mobile.bo;

/**
 * The status values of a contact request: PENDING, ACCEPTED and REJECTED are stored with the
 * request; REQUESTED and RECEIVED tell a user whether a pending request was sent or received.
 */
public final class CntReqStatusType {

	public static final Long PENDING = 1L;
	public static final Long ACCEPTED = 2L;
	public static final Long REJECTED = 3L;
	public static final Long REQUESTED = 4L;
	public static final Long RECEIVED = 5L;

	private CntReqStatusType() {
	}
}
