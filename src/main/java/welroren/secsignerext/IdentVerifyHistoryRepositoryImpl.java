package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.IdentVerifyHstry;

/**
 * IDSERVER repository of the IdentVerifyHstry rows over {@link IdentVerifyHstryDao}, request-scoped, on the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class IdentVerifyHistoryRepositoryImpl extends BaseDao<IdentVerifyHstry> implements IdentVerifyHistoryRepository {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<IdentVerifyHstry> getDao() {
		return DaoFactory.getDao(IdentVerifyHstryDao.class);
	}

	@Override
	protected IdentVerifyHstry newEntity() {
		return new IdentVerifyHstry();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
