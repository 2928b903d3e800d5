package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored ext ldap dir (table ExtLdapDir).
 */
public class ExtLdapDir extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "identifier", "displayName", "host", "objectId", "orgId", "usernameAttribute", "userSearchBases" };

	private String identifier;
	private String displayName;
	private String host;
	private Long objectId;
	private Long orgId;
	/** The attribute that holds a user's account name; empty for sAMAccountName. */
	private String usernameAttribute;
	/** The base DNs users are searched in, separated by ";"; empty for the base of the host URL. */
	private String userSearchBases;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUsernameAttribute() {
		return usernameAttribute;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	public String getUserSearchBases() {
		return userSearchBases;
	}

	public void setUserSearchBases(String userSearchBases) {
		this.userSearchBases = userSearchBases;
	}
}
