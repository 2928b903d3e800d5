package welroren.secsignerext;

import welroren.ca.certmanage.bo.SoftSignUnitHist;

/**
 * Data access for SoftSignUnitHist rows; all behaviour comes from AbstractDao.
 */
public class SoftSignUnitHistDao extends AbstractDao<SoftSignUnitHist> {

	public SoftSignUnitHistDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SoftSignUnitHist newEntity() {
		return new SoftSignUnitHist();
	}
}
