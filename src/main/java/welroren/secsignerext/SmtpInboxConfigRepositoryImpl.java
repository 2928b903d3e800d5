/*
 * Gives BaseDao the SmtpInboxConfig DAO from DaoFactory, new SmtpInboxConfig instances and the
 * injected connection. All data access is inherited; nothing is added beyond these three hooks.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpInboxConfigRepositoryImpl
    extends BaseDao<SmtpInboxConfig>
    implements SmtpInboxConfigRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<SmtpInboxConfig> getDao() {
    return DaoFactory.getDao(SmtpInboxConfigBL.class);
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
