/*
 * Wires SmtpSignCc rows into BaseDao through DaoFactory, a new-entity hook and the injected
 * connection. The org-scoped default methods of SmtpSignCcRepository run on top of these.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmtpSignCc;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpSignCcRepositoryImpl
    extends BaseDao<SmtpSignCc>
    implements SmtpSignCcRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<SmtpSignCc> getDao() {
    return DaoFactory.getDao(SmtpSignCcBL.class);
  }

  @Override
  protected SmtpSignCc newEntity() {
    return new SmtpSignCc();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
