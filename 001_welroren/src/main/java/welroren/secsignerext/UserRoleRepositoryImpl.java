package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserRole;

/**
 * Request-scoped repository for UserRole. BaseDao gets its DAO, blank UserRole entities and the
 * connection from these overrides.
 */
@ScopedBean(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, eager = false)
public class UserRoleRepositoryImpl
    extends BaseDao<UserRole>
    implements UserRoleRepository {

  @Inject
  private Connection connection;

  @Override
  protected AbstractDao<UserRole> getDao() {
    return DaoFactory.get(UserGroupMemberDao.class);
  }

  @Override
  protected UserRole newEntity() {
    return new UserRole();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
