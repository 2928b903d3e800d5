/*
 * Writes payment logs and sets their fulfillment flag through the inherited insert, findMatching
 * and update calls on the injected connection. New UcPayLog objects serve as filters or carry the
 * new values, with only the fields that matter set.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.UcPayLog;

/**
 * Implementation of {@link UcPayLogRepository}.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UcPayLogRepositoryImpl
    extends BaseDao<UcPayLog>
    implements UcPayLogRepository {
  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<UcPayLog> getDao() {
    return DaoFactory.getDao(UcPayLogBL.class);
  }

  @Override
  protected UcPayLog newEntity() {
    return new UcPayLog();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }


  /**
   * Adds a payment log to the database.
   *
   * @param log The payment log to add
   * @return The ID of the new payment log
   * @throws SecSignException If any error happened in the database.
   */
  @Override
  @NotNull
  public Long addPaymentLog(@NotNull UcPayLog log) throws SecSignException {
    Objects.requireNonNull(log, "Cannot create payment log because log is null");
    Long id = null;
    // insert is expected to fill in the generated ID on this same object. If the ID stays null,
    // requireNonNull throws a NullPointerException instead of returning null.
    insert(log);
    id = log.getId();
    return Objects.requireNonNull(id, "Cannot create payment log because generated id is null");
  }

  @Override
  public void updateFulfillment(@NotNull String stripeId,
                                @NotNull Boolean fulfilled,
                                @Nullable String detail) throws SecSignException {
    Objects.requireNonNull(stripeId, "Cannot update payment log fulfillment because stripeId is null");
    Objects.requireNonNull(fulfilled, "Cannot update payment log fulfillment because fulfilled is null");
    UcPayLog filter = new UcPayLog();
    filter.setStripeId(stripeId);
    UcPayLog newValues = new UcPayLog();
    newValues.setFulfilled(fulfilled);
    newValues.setStripeSubId(detail);
    // Every row whose stripeId matches is updated, and detail is written into the stripeSubId
    // field. The update count is not checked, so a stripeId with no match passes silently.
    update(filter, newValues);
  }

  @Override
  public void updateSubscriptionFulfillment(@NotNull String stripeSubId,
                                            @NotNull Boolean fulfilled) throws SecSignException {
    Objects.requireNonNull(stripeSubId, "Cannot update payment log fulfillment because stripeSubId is null");
    Objects.requireNonNull(fulfilled, "Cannot update payment log fulfillment because fulfilled is null");
    UcPayLog searchCriteria = new UcPayLog();
    searchCriteria.setStripeSubId(stripeSubId);
    // Sorting newest first with a limit of one means only the newest of, say, three logs for a
    // subscription is returned. With no logs, the method only logs and returns.
    searchCriteria.setOrderBy("dateCreated DESC");
    searchCriteria.setLimit(1L);
    List<UcPayLog> payLogs = findMatching(searchCriteria);
    if (payLogs.isEmpty()) {
      Logger.info("No user contingent payment log found for Stripe subscription " + stripeSubId + ".");
      return;
    }
    // The update is keyed by that row's ID, so older logs of the same subscription keep their
    // flag.
    UcPayLog filter = new UcPayLog();
    filter.setId(payLogs.get(0).getId());
    UcPayLog updateValues = new UcPayLog();
    updateValues.setFulfilled(fulfilled);
    update(filter, updateValues);
  }

}
