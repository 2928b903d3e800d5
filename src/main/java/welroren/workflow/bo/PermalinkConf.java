/*
 * Stores a permalink value for an org, together with a port number. Only value has a getter; orgId
 * and port can only be set.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A permalink configuration of an org.
 */
public class PermalinkConf extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	/**
	 * Held as a Long, with no range check.
	 */
	private Long port;
	private String value;

	private static final String[] attributeNames = {
			"orgId", "port", "value" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setPort(Long port) {
		this.port = port;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
