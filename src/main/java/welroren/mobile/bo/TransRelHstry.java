/*
 * Record of fourteen nullable values: several user, secSignIdId and API user ids, a device index,
 * the tppName and restUrlEndpoint texts, three dates, an accepted marker and maxRows. Every value
 * is set and read through a plain accessor without checks or conversions, and defAttributes lists
 * all fourteen names in field order.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored trans rel hstry (table TransRelHstry).
 */
public class TransRelHstry extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each name matches a field below, in the same order; the single array instance is returned to
	 * every caller, so entries must not be changed.
	 */
	private static final String[] attributeNames = { "userIdId", "userId", "secSignIdId", "deviceIndex", "tppName", "restUrlEndpoint", "dateCreated", "releaseDate", "accepted", "apiUserId", "creationDate", "orgId", "pinUserIdId", "maxRows" };

	private Long userIdId;
	private Long userId;
	private Long secSignIdId;
	private Long deviceIndex;
	private String tppName;
	private String restUrlEndpoint;
	/**
	 * dateCreated, releaseDate and creationDate are three independent Date fields; setting one
	 * never updates another.
	 */
	private Date dateCreated;
	private Date releaseDate;
	/**
	 * Kept as a String rather than a Boolean; this class does not restrict which texts it holds,
	 * and null means it was never set.
	 */
	private String accepted;
	private Long apiUserId;
	private Date creationDate;
	private Long orgId;
	private Long pinUserIdId;
	/**
	 * An ordinary Long listed among the attributes like the rest; nothing here bounds it or treats
	 * null specially.
	 */
	private Long maxRows;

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

	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * Date is mutable and is stored by reference, so a caller that later changes the passed object
	 * also changes the value this record returns.
	 */
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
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

	public Long getApiUserId() {
		return apiUserId;
	}

	public void setApiUserId(Long apiUserId) {
		this.apiUserId = apiUserId;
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

	public Long getPinUserIdId() {
		return pinUserIdId;
	}

	public void setPinUserIdId(Long pinUserIdId) {
		this.pinUserIdId = pinUserIdId;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Long maxRows) {
		this.maxRows = maxRows;
	}
}
