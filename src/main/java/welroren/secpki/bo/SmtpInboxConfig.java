/*
 * Holds one stored row of listener settings for an organisation's inbox. Every value is a nullable
 * wrapper or string that the setters store unchecked, and defAttributes gives the column names in
 * field order.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored smtp inbox config (table SmtpInboxConfig).
 */
public class SmtpInboxConfig extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "port", "inboxDomain", "listenBacklog", "bindAddress" };

	private Long orgId;
	/**
	 * Null until set, and unboxing a null port into an int throws NullPointerException. No check
	 * here keeps the value within 0 to 65535.
	 */
	private Integer port;
	private String inboxDomain;
	private Integer listenBacklog;
	private String bindAddress;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getInboxDomain() {
		return inboxDomain;
	}

	public void setInboxDomain(String inboxDomain) {
		this.inboxDomain = inboxDomain;
	}

	public Integer getListenBacklog() {
		return listenBacklog;
	}

	public void setListenBacklog(Integer listenBacklog) {
		this.listenBacklog = listenBacklog;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}
}
