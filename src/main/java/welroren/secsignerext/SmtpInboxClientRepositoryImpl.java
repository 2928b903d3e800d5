/*
 * Supplies BaseDao with the three things it asks for: a DAO from DaoFactory, a new
 * SmtpInboxClient, and the injected connection. It adds no query of its own.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmtpInboxClient;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpInboxClientRepositoryImpl
    extends BaseDao<SmtpInboxClient>
    implements SmtpInboxClientRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<SmtpInboxClient> getDao() {
    return DaoFactory.getDao(SmtpInboxClientBL.class);
  }

  @Override
  protected SmtpInboxClient newEntity() {
    return new SmtpInboxClient();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
