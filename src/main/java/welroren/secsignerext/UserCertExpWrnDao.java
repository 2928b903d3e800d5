package welroren.secsignerext;

import welroren.user.bo.UserCertExpWrn;

/**
 * Data access for UserCertExpWrn rows; all behaviour comes from AbstractDao.
 */
public class UserCertExpWrnDao extends AbstractDao<UserCertExpWrn> {

	public UserCertExpWrnDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserCertExpWrn newEntity() {
		return new UserCertExpWrn();
	}
}
