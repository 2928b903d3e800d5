package welroren.secsignerext;

import welroren.ca.certmanage.bo.CertSignReq;

/**
 * Data access for CertSignReq rows (certificate signing requests); all behaviour comes from AbstractDao.
 */
public class CertSignReqDao extends AbstractDao<CertSignReq> {

	public CertSignReqDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CertSignReq newEntity() {
		return new CertSignReq();
	}
}
