/*
 * Serves RemSigHstryConf rows for the IDSERVER module, one instance per request: BaseDao does the
 * work through the DAO that getDao supplies, on the connection that getConnection returns.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.RemSigHstryConf;

/**
 * Repository for RemSigHstryConf rows on the request's connection, through RemSigHstryConfDao.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class RemSigHstryConfRepositoryImpl extends BaseDao<RemSigHstryConf> implements RemSigHstryConfRepository {

	/**
	 * Injected per request; it is null until injection runs, and getConnection hands it to BaseDao
	 * unchanged.
	 */
	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<RemSigHstryConf> getDao() {
		return DaoFactory.getDao(RemSigHstryConfDao.class);
	}

	@Override
	protected RemSigHstryConf newEntity() {
		return new RemSigHstryConf();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
