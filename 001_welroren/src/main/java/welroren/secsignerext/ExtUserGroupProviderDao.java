package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtUserGroup;

/**
 * Data access for ExtUserGroup rows; all behaviour comes from AbstractDao.
 */
public class ExtUserGroupProviderDao extends AbstractDao<ExtUserGroup> {

	public ExtUserGroupProviderDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtUserGroup newEntity() {
		return new ExtUserGroup();
	}

	/** @return the external group of the org with this name, or null if there is none */
	@Nullable
	public ExtUserGroup findByName(@NotNull String name, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		ExtUserGroup filter = new ExtUserGroup();
		filter.setName(name);
		filter.setOrgId(orgId);
		return CollectionUtil.getFirst(findByExample(filter, con));
	}
}
