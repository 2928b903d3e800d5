package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored trans rel hstry (table TransRelHstry).
 */
public class TransRelHstry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "tppName", "restUrlEndpoint", "dateCreated", "releaseDate", "accepted", "userId", "apiUserId", "userIdId", "sortOrder", "secSignIdId", "deviceIndex", "creationDate", "orgId", "maxRows", "pinUserIdId" };

	private String tppName;
	private String restUrlEndpoint;
	private Date releaseDate;
	private String accepted;
	private Long userId;
	private Long apiUserId;
	private Long userIdId;
	private String sortOrder;
	private Long secSignIdId;
	private Long deviceIndex;
	private Date creationDate;
	private Long orgId;
	private Long maxRows;
	private Long pinUserIdId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getTppName() {
		return tppName;
	}

	public void setTppName(String tppName) {
		this.tppName = tppName;
	}

	public String getRestUrlEndpoint() {
		return restUrlEndpoint;
	}

	public void setRestUrlEndpoint(String restUrlEndpoint) {
		this.restUrlEndpoint = restUrlEndpoint;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getAccepted() {
		return accepted;
	}

	public void setAccepted(String accepted) {
		this.accepted = accepted;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getApiUserId() {
		return apiUserId;
	}

	public void setApiUserId(Long apiUserId) {
		this.apiUserId = apiUserId;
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

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Long maxRows) {
		this.maxRows = maxRows;
	}

	public Long getPinUserIdId() {
		return pinUserIdId;
	}

	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}
}
