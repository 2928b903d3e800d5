package welroren.secsignerext;

import java.sql.Connection;

import welroren.webforms.bo.WFormTemplate;

/**
 * IDSERVER repository of the WFormTemplate rows over {@link WFormTemplateHandler}, request-scoped, on the injected connection.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class WFormTemplateRepositoryImpl extends BaseDao<WFormTemplate> implements WFormTemplateRepository {

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<WFormTemplate> getDao() {
		return DaoFactory.getDao(WFormTemplateHandler.class);
	}

	@Override
	protected WFormTemplate newEntity() {
		return new WFormTemplate();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
