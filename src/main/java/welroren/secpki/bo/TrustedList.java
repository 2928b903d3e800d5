/*
 * Holds one row of table TrustedList as an Entity: a cached list as raw bytes with its hash,
 * location, sequence number, origin and three dates. defAttributes names the attributes that
 * AbstractDao reads and writes by reflection. The getters and setters store and return the byte
 * array and the dates as they are, without copying them.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored trusted list (table TrustedList).
 */
public class TrustedList extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * AbstractDao resolves each name to the field of that name, ignoring case, and falls back to a
	 * get or is getter.
	 */
	private static final String[] attributeNames = { "tlHash", "cachedTrustedList", "location", "sequenceNumber", "issueDate", "nextUpdate", "dateUpdated", "origin" };

	private String tlHash;
	/**
	 * A Blob column read back is turned into this array by AbstractDao.convert, which reads the
	 * whole blob into one int-sized array.
	 */
	private byte[] cachedTrustedList;
	private String location;
	private Integer sequenceNumber;
	/**
	 * On write, dates are bound as SQL timestamps. A Timestamp read back is copied into a plain
	 * Date, because convert does not hand a Timestamp to a Date field.
	 */
	private Date issueDate;
	private Date nextUpdate;
	private Date dateUpdated;
	private String origin;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getTlHash() {
		return tlHash;
	}

	public void setTlHash(String tlHash) {
		this.tlHash = tlHash;
	}

	public byte[] getCachedTrustedList() {
		return cachedTrustedList;
	}

	public void setCachedTrustedList(byte[] cachedTrustedList) {
		this.cachedTrustedList = cachedTrustedList;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public Date getDateUpdated() {
		return dateUpdated;
	}

	public void setDateUpdated(Date dateUpdated) {
		this.dateUpdated = dateUpdated;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
