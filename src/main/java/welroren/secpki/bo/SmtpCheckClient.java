/*
 * Holds one client string linked to an SMTP check configuration through smtpCheckConfigId;
 * attributeNames lists just these two fields.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp check client (table SmtpCheckClient).
 */
public class SmtpCheckClient extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "smtpCheckConfigId", "client" };

	private Long smtpCheckConfigId;
	private String client;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Null until set; nothing here checks that a configuration with this id exists.
	 */
	public Long getSmtpCheckConfigId() {
		return smtpCheckConfigId;
	}

	public void setSmtpCheckConfigId(Long smtpCheckConfigId) {
		this.smtpCheckConfigId = smtpCheckConfigId;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
}
