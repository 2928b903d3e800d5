package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserId;
import welroren.user.bo.WorksFor;

/**
 * Data access for WorksFor rows, which say which person works for which org.
 */
public class WorksForDao extends AbstractDao<WorksFor> {

	public WorksForDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorksFor newEntity() {
		return new WorksFor();
	}

	/** Stores that the person of the user works for the org. */
	public void insert(Long userId, Long orgId, Connection con) throws SQLException, ServiceException {
		UserId user = DaoFactory.getDao(UserIdDao.class).findById(userId, con);
		if (user == null) {
			throw new ServiceException("No user with id " + userId);
		}
		WorksFor worksFor = new WorksFor();
		worksFor.setOrgId(orgId);
		worksFor.setPersonId(user.getPersonId());
		try {
			insert(worksFor, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
