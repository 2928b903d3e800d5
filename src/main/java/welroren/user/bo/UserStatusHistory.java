/*
 * Records a user id's status type together with the user, sec sign id and device index it applied
 * to, as one stored row. Like the other entities here, it only holds values through plain
 * accessors and names its attributes for the Entity base.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user status history (table UserStatusHistory).
 */
public class UserStatusHistory extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Five names, one per field, in field order.
	 */
	private static final String[] attributeNames = { "userIdId", "userId", "secSignIdId", "deviceIndex", "userStatusTypeId" };

	private Long userIdId;
	private Long userId;
	private Long secSignIdId;
	private Long deviceIndex;
	private Long userStatusTypeId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public Long getUserStatusTypeId() {
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId) {
		this.userStatusTypeId = userStatusTypeId;
	}
}
