package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxConfig;

/**
 * Request-scoped repository for SmtpInboxConfig. BaseDao gets the SmtpInboxConfigBL DAO, blank
 * entities and the injected connection from these overrides.
 */
@ScopedBean(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, eager = false)
public class SmtpInboxConfigRepositoryImpl
    extends BaseDao<SmtpInboxConfig>
    implements SmtpInboxConfigRepository {

  @Inject
  private Connection connection;

  @Override
  protected AbstractDao<SmtpInboxConfig> getDao() {
    return DaoFactory.get(SmtpInboxConfigBL.class);
  }

  @Override
  protected SmtpInboxConfig newEntity() {
    return new SmtpInboxConfig();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
