package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.UcPayLog;

/**
 * Repository for objects of type {@link UcPayLog}.
 */
public interface UcPayLogRepository extends EntityRepository<UcPayLog> {

  /**
   * Adds a payment log to the database.
   *
   * @param log The payment log to add.
   * @return The ID of the new payment log.
   * @throws SecSignException If any error happened in the database.
   */
  @NotNull
  Long addPaymentLog(@NotNull UcPayLog log) throws SecSignException;

  /**
   * Updates the fulfillment status of a payment log.
   *
   * @param stripeId The Stripe ID of the payment log to update.
   * @param fulfilled The fulfillment status to set.
   * @param detail The Stripe subscription ID to set; may be null.
   * @throws SecSignException If any error happens in the database.
   */
  void updateFulfillment(@NotNull String stripeId,
                         @NotNull Boolean fulfilled,
                         @Nullable String detail) throws SecSignException;

  /**
   * Updates the fulfillment status of the latest payment log of a Stripe subscription.
   *
   * @param stripeSubId The Stripe subscription ID of the payment log to update.
   * @param fulfilled The fulfillment status to set.
   * @throws SecSignException If any error happens in the database.
   */
  void updateSubscriptionFulfillment(@NotNull String stripeSubId,
                         @NotNull Boolean fulfilled) throws SecSignException;

}
