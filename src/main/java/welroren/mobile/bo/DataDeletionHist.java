/*
 * Records one data deletion event with the org, the time it was created as a Long, the deletion
 * type id, and who deleted it as a String.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

public class DataDeletionHist extends Entity
{
	private static final long serialVersionUID = 20240321001L;
	private Long orgId;
	/**
	 * Held as a Long rather than a Date, so its unit is whatever the code that writes it uses.
	 */
	private Long dateCreated;
	private Long dataDeletionTypeId;
	private String deletedBy;
	
	private static final String[] attributeNames = new String[] {
			"orgId",
			"dateCreated",
			"dataDeletionTypeId",
			"numberOfDeletedEnt",
			"deletedBy"
	};
	
	public String[] defAttributes()
	{
		return attributeNames;
	}


	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Long dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getDataDeletionTypeId() {
		return dataDeletionTypeId;
	}

	public void setDataDeletionTypeId(Long dataDeletionTypeId) {
		this.dataDeletionTypeId = dataDeletionTypeId;
	}
	
	public String getDeletedBy() {
		return deletedBy;
	}

	public void setDeletedBy(String deletedBy) {
		this.deletedBy = deletedBy;
	}

	

}
