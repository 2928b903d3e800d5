package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.Email;

/**
 * IDSERVER repository of the Email rows over {@link SignatureService}, request-scoped, on the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailRepositoryImpl extends BaseDao<Email> implements EmailRepository {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<Email> getDao() {
		return DaoFactory.getDao(SignatureService.class);
	}

	@Override
	protected Email newEntity() {
		return new Email();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
