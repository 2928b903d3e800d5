package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserGroup;

/**
 * Request-scoped repository for UserGroup. It gives BaseDao the UserGroupDao, blank UserGroup
 * entities and the injected connection.
 */
@ScopedBean(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, eager = false)
public class UserGroupRepositoryImpl
    extends BaseDao<UserGroup>
    implements UserGroupRepository {

  @Inject
  private Connection connection;

  @Override
  protected AbstractDao<UserGroup> getDao() {
    return DaoFactory.get(UserGroupDao.class);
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
