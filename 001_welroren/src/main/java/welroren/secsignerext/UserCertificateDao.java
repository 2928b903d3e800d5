package welroren.secsignerext;

import welroren.user.bo.UserCertificate;

/**
 * Data access for UserCertificate rows; all behaviour comes from AbstractDao.
 */
public class UserCertificateDao extends AbstractDao<UserCertificate> {

	public UserCertificateDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserCertificate newEntity() {
		return new UserCertificate();
	}
}
