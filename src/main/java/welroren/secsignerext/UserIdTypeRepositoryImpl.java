/*
 * Gives BaseDao the UserIdTypeDao from DaoFactory, new UserIdType objects and the injected
 * connection. All repository behaviour for UserIdType rows is inherited.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserIdType;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserIdTypeRepositoryImpl
    extends BaseDao<UserIdType>
    implements UserIdTypeRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<UserIdType> getDao() {
    return DaoFactory.getDao(UserIdTypeDao.class);
  }

  @Override
  protected UserIdType newEntity() {
    return new UserIdType();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
