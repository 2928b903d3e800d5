package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.UserSetting;

/**
 * Request-scoped repository for UserSetting. It gives BaseDao the UserSettingDao, blank
 * UserSetting entities and the injected connection.
 */
@ScopedBean(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, eager = false)
public class UserSettingRepositoryImpl
    extends BaseDao<UserSetting>
    implements UserSettingRepository {

  @Inject
  private Connection connection;

  @Override
  protected AbstractDao<UserSetting> getDao() {
    return DaoFactory.get(UserSettingDao.class);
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
