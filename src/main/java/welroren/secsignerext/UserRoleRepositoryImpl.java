/*
 * Supplies BaseDao with the DAO that DaoFactory returns for UserGroupMemberDao, new UserRole
 * objects and the injected connection. No operations are added here.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UserRole;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserRoleRepositoryImpl
    extends BaseDao<UserRole>
    implements UserRoleRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<UserRole> getDao() {
    return DaoFactory.getDao(UserGroupMemberDao.class);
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
