/*
 * Holds one stored row that links a client string and a client address to a sign configuration by
 * its id, and every value is stored as given without checks.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp sign clients (table SmtpSignClients).
 */
public class SmtpSignClients extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "client", "smtpSignConfigId", "clientAddress" };

	private String client;
	/**
	 * This is a plain id value: nothing here checks that a configuration with this id exists, and
	 * null is accepted.
	 */
	private Long smtpSignConfigId;
	private String clientAddress;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public Long getSmtpSignConfigId() {
		return smtpSignConfigId;
	}

	public void setSmtpSignConfigId(Long smtpSignConfigId) {
		this.smtpSignConfigId = smtpSignConfigId;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}
}
