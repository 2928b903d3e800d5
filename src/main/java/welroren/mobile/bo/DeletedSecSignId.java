/*
 * Records that a user name was deleted in an org, along with the deletion date and a reason. The
 * row is keyed by orgId together with a hash of the user name rather than by a generated id.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class DeletedSecSignId extends Entity 
{
	private static final long serialVersionUID = 20220318001L;

	private Long orgId;
	/**
	 * Stores a hash string rather than the name, and forms part of the key, so two rows with the
	 * same org and hash share one key.
	 */
	private String userNameHash;
	private Date dateDeleted;
	private String deleteReason;
	
	private static final String[] attributeNames = new String[] {
			"orgId",
			"userNameHash",
			"dateDeleted",
			"deleteReason"
	};
	
	public String[] defAttributes() 
	{
		return attributeNames;
	}
	
	@Override
	public String getIdName() {
		return "orgId,userNameHash";
	} 
	
	@Override
	public boolean isIdGenerated() {
		return false;
	}
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserNameHash() {
		return userNameHash;
	}

	public void setUserNameHash(String userNameHash) {
		this.userNameHash = userNameHash;
	}

	public Date getDateDeleted() {
		return dateDeleted;
	}

	public void setDateDeleted(Date dateDeleted) {
		this.dateDeleted = dateDeleted;
	}

	public String getDeleteReason() {
		return deleteReason;
	}

	public void setDeleteReason(String deleteReason) {
		this.deleteReason = deleteReason;
	}

}
