package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Data access for WflPfSgnrChange rows; all behaviour comes from AbstractDao.
 */
public class SignerChangeDao extends AbstractDao<WflPfSgnrChange> {

	public SignerChangeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflPfSgnrChange newEntity() {
		return new WflPfSgnrChange();
	}

	/** Deletes the signer change notices of the generic user group. @return the number of deleted rows */
	public long deleteByGenericUserGroupId(Long genericUserGroupId, Connection con) throws SQLException, ServiceException {
		WflPfSgnrChange filter = new WflPfSgnrChange();
		filter.setRoleId(genericUserGroupId);
		return delete(filter, con);
	}
}
