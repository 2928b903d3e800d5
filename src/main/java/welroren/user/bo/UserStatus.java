/*
 * Holds one status record of a user id: its status type, when and by whom it changed, a
 * description and a pin error count. The two static helpers turn a status type id, or a whole
 * status, into a display name.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored user status (table UserStatus).
 */
public class UserStatus extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userStatusTypeId", "statusChangeDate", "userIdId", "statusDescription", "modifiedBy", "pinErrorCount" };

	private Long userStatusTypeId;
	private Date statusChangeDate;
	private Long userIdId;
	private String statusDescription;
	private Long modifiedBy;
	private Integer pinErrorCount;

	/** @return the name of the status type: 1 active, 2 locked, 3 blocked */
	public static String getUserStatusAsString(int userStatusTypeId) {
		// Maps the three known type ids to names; for example, 2 gives "locked".
		switch (userStatusTypeId) {
			case 1: return "active";
			case 2: return "locked";
			case 3: return "blocked";
			// Any other id, such as 7, falls through to "status 7" instead of failing.
			default: return "status " + userStatusTypeId;
		}
	}

	/** @return the name of the status's type, "active" without a status */
	public static String getUserStatusAsString(UserStatus status) {
		// A null status, or a status without a type id, counts as "active". Otherwise the Long is
		// narrowed with intValue, so a type id of 3 gives "blocked".
		return status == null || status.getUserStatusTypeId() == null ? "active" : getUserStatusAsString(status.getUserStatusTypeId().intValue());
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserStatusTypeId() {
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId) {
		this.userStatusTypeId = userStatusTypeId;
	}

	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Integer getPinErrorCount() {
		return pinErrorCount;
	}

	public void setPinErrorCount(Integer pinErrorCount) {
		this.pinErrorCount = pinErrorCount;
	}
}
