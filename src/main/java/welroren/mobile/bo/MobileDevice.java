/*
 * Holds one stored mobile device row: names, indexes, counters, dates and IDs, which defAttributes
 * lists for the Entity base class. Each getter returns its field and each setter stores its
 * argument without checks. The Apple push token differs: it is stored as a String but read back
 * wrapped in a new ApplePushToken. Dates are held as the caller's mutable java.util.Date objects,
 * not copies.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored mobile device (table MobileDevice).
 */
public class MobileDevice extends Entity {

	/**
	 * Serialization version; instances serialized under a different value fail to deserialize
	 * against this class.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * Returned as is by defAttributes, so the same array object is shared by every instance and
	 * every call.
	 */
	private static final String[] attributeNames = { "deviceName", "deviceIndex", "userIndex", "deviceModel", "creationDate", "applePushToken", "userIdId", "sortOrder", "userId", "secSignIdId", "name", "osVersion", "deviceType", "savedInTee", "authTokenUpdateDate", "consecAuthFails", "overallAuthFails", "secSignId", "cdt", "crt", "deviceLabel", "canBeRestored", "deviceId" };

	private String deviceName;
	private Long deviceIndex;
	private Integer userIndex;
	private String deviceModel;
	private Date creationDate;
	private String applePushToken;
	private Long userIdId;
	private String sortOrder;
	private Long userId;
	private Long secSignIdId;
	private Integer osVersion;
	private Integer deviceType;
	/**
	 * Held as a String rather than a Boolean, and this class puts no limit on its values.
	 */
	private String savedInTee;
	private Date authTokenUpdateDate;
	/**
	 * Both fail counters are Integer, so a row without a value reads back null, and unboxing it to
	 * int throws NullPointerException.
	 */
	private Integer consecAuthFails;
	private Integer overallAuthFails;
	private String secSignId;
	private Long cdt;
	private Long crt;
	private String deviceLabel;
	/**
	 * A Date, not a Boolean; null means no date is stored.
	 */
	private Date canBeRestored;
	private Long deviceId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Long getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public Integer getUserIndex() {
		return userIndex;
	}

	public void setUserIndex(Integer userIndex) {
		this.userIndex = userIndex;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Stores the caller's Date object itself, so later changes to that object show up in this
	 * device.
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Builds a new ApplePushToken on every call, so two calls return distinct objects; a null
	 * stored token gives null instead of an object.
	 */
	public ApplePushToken getApplePushToken() {
		return applePushToken == null ? null : new ApplePushToken(applePushToken);
	}

	/**
	 * Takes the raw String, unlike the getter, so a value read with getApplePushToken cannot be
	 * passed straight back here.
	 */
	public void setApplePushToken(String applePushToken) {
		this.applePushToken = applePushToken;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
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

	public Integer getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(Integer osVersion) {
		this.osVersion = osVersion;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public String getSavedInTee() {
		return savedInTee;
	}

	public void setSavedInTee(String savedInTee) {
		this.savedInTee = savedInTee;
	}

	public Date getAuthTokenUpdateDate() {
		return authTokenUpdateDate;
	}

	public void setAuthTokenUpdateDate(Date authTokenUpdateDate) {
		this.authTokenUpdateDate = authTokenUpdateDate;
	}

	public Integer getConsecAuthFails() {
		return consecAuthFails;
	}

	public void setConsecAuthFails(Integer consecAuthFails) {
		this.consecAuthFails = consecAuthFails;
	}

	public Integer getOverallAuthFails() {
		return overallAuthFails;
	}

	public void setOverallAuthFails(Integer overallAuthFails) {
		this.overallAuthFails = overallAuthFails;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public Long getCdt() {
		return cdt;
	}

	public void setCdt(Long cdt) {
		this.cdt = cdt;
	}

	public Long getCrt() {
		return crt;
	}

	public void setCrt(Long crt) {
		this.crt = crt;
	}

	public String getDeviceLabel() {
		return deviceLabel;
	}

	public void setDeviceLabel(String deviceLabel) {
		this.deviceLabel = deviceLabel;
	}

	public Date getCanBeRestored() {
		return canBeRestored;
	}

	public void setCanBeRestored(Date canBeRestored) {
		this.canBeRestored = canBeRestored;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
}
