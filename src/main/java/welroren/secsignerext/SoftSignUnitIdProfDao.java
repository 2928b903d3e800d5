package welroren.secsignerext;

import welroren.secpki.bo.SoftSignUnitIdProf;

/**
 * Data access for SoftSignUnitIdProf rows; all behaviour comes from AbstractDao.
 */
public class SoftSignUnitIdProfDao extends AbstractDao<SoftSignUnitIdProf> {

	public SoftSignUnitIdProfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SoftSignUnitIdProf newEntity() {
		return new SoftSignUnitIdProf();
	}
}
