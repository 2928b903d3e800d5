package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.RemoteSigHstry;

/**
 * IDSERVER repository of the RemoteSigHstry rows over {@link RemoteSigHstryRepository}, request-scoped, on the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class RemoteSigHistoryRepositoryImpl extends BaseDao<RemoteSigHstry> implements RemoteSigHistoryRepository {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<RemoteSigHstry> getDao() {
		return DaoFactory.getDao(RemoteSigHstryRepository.class);
	}

	@Override
	protected RemoteSigHstry newEntity() {
		return new RemoteSigHstry();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
