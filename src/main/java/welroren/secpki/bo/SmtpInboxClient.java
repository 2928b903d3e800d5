/*
 * Holds one stored row pairing a client string with an organisation id, and defAttributes gives
 * the two column names in the same order as the fields.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp inbox client (table SmtpInboxClient).
 */
public class SmtpInboxClient extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "client", "orgId" };

	private String client;
	private Long orgId;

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

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
