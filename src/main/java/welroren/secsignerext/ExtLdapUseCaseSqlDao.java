package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtLdapUseCase;

/**
 * Data access for ExtLdapUseCase rows; all behaviour comes from AbstractDao.
 */
public class ExtLdapUseCaseSqlDao extends AbstractDao<ExtLdapUseCase> {

	public ExtLdapUseCaseSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtLdapUseCase newEntity() {
		return new ExtLdapUseCase();
	}

	/**
	 * Whether the directory serves the use case; the table keeps no use case per row, so a
	 * directory listed in it serves every use.
	 */
	public boolean isUseCaseEnabled(@NotNull Long extLdapDirId, int useCase, @NotNull Connection con) throws ServiceException {
		ExtLdapUseCase filter = new ExtLdapUseCase();
		filter.setExtLdapDirId(extLdapDirId);
		try {
			return count(filter, con) > 0;
		} catch (SQLException e) {
			throw new ServiceException("Cannot read the use cases of LDAP directory " + extLdapDirId + " (use case " + useCase + "): " + e.getMessage(), e);
		}
	}
}
