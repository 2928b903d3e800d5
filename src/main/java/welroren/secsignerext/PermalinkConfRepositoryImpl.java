package welroren.secsignerext;

import java.sql.Connection;

import welroren.workflow.bo.PermalinkConf;

/**
 * IDSERVER repository of the PermalinkConf rows over {@link PermalinkConfDao}, request-scoped, on the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class PermalinkConfRepositoryImpl extends BaseDao<PermalinkConf> implements PermalinkConfRepository {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<PermalinkConf> getDao() {
		return DaoFactory.getDao(PermalinkConfDao.class);
	}

	@Override
	protected PermalinkConf newEntity() {
		return new PermalinkConf();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
