package welroren.secsignerext;

import welroren.user.bo.OrgPersonData;

/**
 * The person data fields of an org that are stored together.
 */
public class OrgPersonDataBatch {

	private OrgPersonData[] orgPersonData = new OrgPersonData[0];

	public OrgPersonData[] getOrgPersonData() {
		return orgPersonData;
	}

	public void setOrgPersonData(OrgPersonData[] orgPersonData) {
		this.orgPersonData = orgPersonData;
	}
}
