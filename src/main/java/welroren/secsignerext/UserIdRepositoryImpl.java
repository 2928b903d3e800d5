/*
 * Connects UserId entities to BaseDao through UserIdDao from DaoFactory, fresh UserId instances
 * and the injected connection. It adds no operations of its own.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserId;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserIdRepositoryImpl
    extends BaseDao<UserId>
    implements UserIdRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<UserId> getDao() {
    return DaoFactory.getDao(UserIdDao.class);
  }

  @Override
  protected UserId newEntity() {
    return new UserId();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
