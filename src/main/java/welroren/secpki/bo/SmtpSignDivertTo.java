/*
 * Holds one stored address-rewriting row tied to a sign configuration id. All four address values
 * are strings kept exactly as set, with no parsing or checks.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp sign divert to (table SmtpSignDivertTo).
 */
public class SmtpSignDivertTo extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "sourceAddress", "targetAddress", "smtpSignConfigId", "originalToAddress", "divertAddresses" };

	private String sourceAddress;
	private String targetAddress;
	/**
	 * This ties the row to a configuration by id only, and nothing here checks that the id exists.
	 */
	private Long smtpSignConfigId;
	private String originalToAddress;
	/**
	 * This is held as one string even though the name is plural. This class neither splits nor
	 * validates it, so its separator format is whatever the writer stored.
	 */
	private String divertAddresses;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public String getTargetAddress() {
		return targetAddress;
	}

	public void setTargetAddress(String targetAddress) {
		this.targetAddress = targetAddress;
	}

	public Long getSmtpSignConfigId() {
		return smtpSignConfigId;
	}

	public void setSmtpSignConfigId(Long smtpSignConfigId) {
		this.smtpSignConfigId = smtpSignConfigId;
	}

	public String getOriginalToAddress() {
		return originalToAddress;
	}

	public void setOriginalToAddress(String originalToAddress) {
		this.originalToAddress = originalToAddress;
	}

	public String getDivertAddresses() {
		return divertAddresses;
	}

	public void setDivertAddresses(String divertAddresses) {
		this.divertAddresses = divertAddresses;
	}
}
