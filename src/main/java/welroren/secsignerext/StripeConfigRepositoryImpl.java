/*
 * Hands BaseDao a StripeConfig DAO, new StripeConfig objects and the injected connection, so the
 * inherited repository operations work on StripeConfig rows.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.StripeConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StripeConfigRepositoryImpl
    extends BaseDao<StripeConfig>
    implements StripeConfigRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<StripeConfig> getDao() {
    // The DAO comes from StripeConfigService.createBo() instead of DaoFactory.
    return StripeConfigService.createBo();
  }

  @Override
  protected StripeConfig newEntity() {
    return new StripeConfig();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

}
