/*
 * Supplies IdProfile persistence per request: BaseDao works through the DAO from getDao, builds
 * blank entities with newEntity and runs on the connection injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.IdProfile;

/**
 * Repository of the users' ID profiles on the request's connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ProfileDao extends BaseDao<IdProfile> {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<IdProfile> getDao() {
		return DaoFactory.getDao(IdProfileUpdater.class);
	}

	@Override
	protected IdProfile newEntity() {
		return new IdProfile();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
