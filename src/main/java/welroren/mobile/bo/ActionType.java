package welroren.mobile.bo;

/**
 * The kinds of change a shadow entry (a change waiting for a second administrator's
 * confirmation) stands for, as stored in the actionType columns of the shadow tables.
 */
public final class ActionType {

	public static final Integer INSERT = 1;
	public static final Integer UPDATE = 2;
	public static final Integer UPDATE_AND_SEND_PASSWORD_LETTER = 4;
	public static final Integer UPDATE_MOBILE_PHONE_NUMBER = 5;
	public static final Integer SET_DELETION_GRACE_PERIOD = 6;
	public static final Integer REMOVE_DELETION_GRACE_PERIOD = 7;
	public static final Integer MIGRATION = 8;
	public static final Integer BBS_EXPORT = 9;

	private ActionType() {
	}
}
