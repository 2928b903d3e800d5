package welroren.secsignerext;

import welroren.dave.bo.CertOcspResp;

/**
 * Data access for CertOcspResp rows; all behaviour comes from AbstractDao.
 */
public class CertOcspRespDao extends AbstractDao<CertOcspResp> {

	public CertOcspRespDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CertOcspResp newEntity() {
		return new CertOcspResp();
	}
}
