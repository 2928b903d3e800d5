/*
 * Links an external LDAP directory to a generic user group within an org as one row whose key is
 * all three ids together, with no separate id column.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

public class ExtLdapAutoGroup extends Entity
{
	
	private static final long serialVersionUID = 20250627001L;
	
	private static final String[] attributeNames = new String[] {
		"extLdapDirID",
		"genericUserGroupID",
		"orgID"
    };
	
	private Long extLdapDirID;
	private Long genericUserGroupID;
	private Long orgID;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean hasIdColumn() {
		return false;
	}

	@Override
	public String getIdName() {
		// The key names keep the capital ID spelling used in attributeNames and in the fields.
		return "extLdapDirID,genericUserGroupID,orgID";
	}

	public void setExtLdapDirID(Long extLdapDirID) {
		this.extLdapDirID = extLdapDirID;
	}

	public Long getGenericUserGroupID() {
		return genericUserGroupID;
	}

	public void setGenericUserGroupID(Long genericUserGroupID) {
		this.genericUserGroupID = genericUserGroupID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}
}
