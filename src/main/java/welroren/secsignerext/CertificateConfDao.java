package welroren.secsignerext;

import welroren.secpki.bo.CertificateConf;

/**
 * Data access for CertificateConf rows; all behaviour comes from AbstractDao.
 */
public class CertificateConfDao extends AbstractDao<CertificateConf> {

	public CertificateConfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected CertificateConf newEntity() {
		return new CertificateConf();
	}
}
