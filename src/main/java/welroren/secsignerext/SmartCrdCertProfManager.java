package welroren.secsignerext;

import welroren.ca.certmanage.bo.SmartCrdCertProf;

/**
 * Data access for the mappings of certificate profiles to smartcard profiles (SmartCrdCertProf
 * rows); all behaviour comes from AbstractDao.
 */
public class SmartCrdCertProfManager extends AbstractDao<SmartCrdCertProf> {

	public SmartCrdCertProfManager(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SmartCrdCertProf newEntity() {
		return new SmartCrdCertProf();
	}
}
