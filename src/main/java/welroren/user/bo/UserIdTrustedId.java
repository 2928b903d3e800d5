package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * A trusted device of a user (table UserIdTrustedId): the token kept in the device's cookie and
 * a description of the device.
 */
public class UserIdTrustedId extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userIdId", "token", "deviceInfo" };

	private Long userIdId;
	private String token;
	private String deviceInfo;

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

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
