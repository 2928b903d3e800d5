package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.SmtpSignCc;

/**
 * Request-scoped and eagerly created repository for SmtpSignCc. BaseDao gets its DAO, blank
 * entities and the injected connection here.
 */
@ScopedBean(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, eager = true)
public class SmtpSignCcRepositoryImpl
    extends BaseDao<SmtpSignCc>
    implements SmtpSignCcRepository {

  @Inject
  private Connection connection;

  @Override
  protected AbstractDao<SmtpSignCc> getDao() {
    return DaoFactory.get(SmtpSignCcBL.class);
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
