/*
 * Provides BaseDao with the UserGroupDao from DaoFactory, new UserGroup objects and the injected
 * connection. Every query and write is inherited unchanged.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserGroup;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserGroupRepositoryImpl
    extends BaseDao<UserGroup>
    implements UserGroupRepository {

  /**
   * getConnection returns this field as is, so BaseDao runs on it.
   */
  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<UserGroup> getDao() {
    return DaoFactory.getDao(UserGroupDao.class);
  }

  @Override
  protected UserGroup newEntity() {
    return new UserGroup();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
