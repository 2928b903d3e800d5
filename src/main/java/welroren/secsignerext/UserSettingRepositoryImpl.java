/*
 * Hands BaseDao the UserSettingDao from DaoFactory, new UserSetting objects and the injected
 * connection. This class adds nothing beyond those three hooks.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.UserSetting;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserSettingRepositoryImpl
    extends BaseDao<UserSetting>
    implements UserSettingRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<UserSetting> getDao() {
    return DaoFactory.getDao(UserSettingDao.class);
  }

  @Override
  protected UserSetting newEntity() {
    return new UserSetting();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
