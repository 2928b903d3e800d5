package welroren.secsignerext;

import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * Data access for SmartcardProfile rows; all behaviour comes from AbstractDao.
 */
public class SmartcardProfileDao extends AbstractDao<SmartcardProfile> {

	public SmartcardProfileDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SmartcardProfile newEntity() {
		return new SmartcardProfile();
	}
}
