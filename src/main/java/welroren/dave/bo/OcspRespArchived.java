/*
 * Holds an archived OCSP response as a bean with the same thirteen attributes as CertOcspResp,
 * listed and declared in a different order: here responseStatus, certStatus and ocspResponseHash
 * come before producedAt. The Entity base class reaches the values through the names from
 * defAttributes. Every field has a plain getter and setter that store references without checks or
 * copies.
 */
package welroren.dave.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored ocsp resp archived (table OcspRespArchived).
 */
public class OcspRespArchived extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * From the fourth entry on, positions in this array differ from those in CertOcspResp, so
	 * pairing the two arrays by index would mismatch fields; paired by name, all thirteen agree.
	 */
	private static final String[] attributeNames = { "ocspCertIdIssuerId", "serialNumber", "ocspResponse", "responseStatus", "certStatus", "ocspResponseHash", "producedAt", "thisUpdate", "nextUpdate", "revocationTime", "revocationReason", "creationDate", "lastUpdate" };

	private Long ocspCertIdIssuerId;
	private String serialNumber;
	/**
	 * The response bytes are held as the caller's array, so later changes to that array show here
	 * and in any copy that shares it.
	 */
	private byte[] ocspResponse;
	private Integer responseStatus;
	private Integer certStatus;
	private String ocspResponseHash;
	private Date producedAt;
	private Date thisUpdate;
	private Date nextUpdate;
	private Date revocationTime;
	private String revocationReason;
	private Date creationDate;
	/**
	 * creationDate and lastUpdate are set only by callers; no code in this class fills or updates
	 * them.
	 */
	private Date lastUpdate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOcspCertIdIssuerId() {
		return ocspCertIdIssuerId;
	}

	public void setOcspCertIdIssuerId(Long ocspCertIdIssuerId) {
		this.ocspCertIdIssuerId = ocspCertIdIssuerId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public byte[] getOcspResponse() {
		return ocspResponse;
	}

	public void setOcspResponse(byte[] ocspResponse) {
		this.ocspResponse = ocspResponse;
	}

	public Integer getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(Integer responseStatus) {
		this.responseStatus = responseStatus;
	}

	public Integer getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(Integer certStatus) {
		this.certStatus = certStatus;
	}

	public String getOcspResponseHash() {
		return ocspResponseHash;
	}

	public void setOcspResponseHash(String ocspResponseHash) {
		this.ocspResponseHash = ocspResponseHash;
	}

	public Date getProducedAt() {
		return producedAt;
	}

	public void setProducedAt(Date producedAt) {
		this.producedAt = producedAt;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public Date getRevocationTime() {
		return revocationTime;
	}

	public void setRevocationTime(Date revocationTime) {
		this.revocationTime = revocationTime;
	}

	public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
}
