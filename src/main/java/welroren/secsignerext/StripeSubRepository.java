package welroren.secsignerext;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeSub;

/**
 * Repository for objects of type {@link StripeSub}.
 */
public interface StripeSubRepository extends EntityRepository<StripeSub> {

  /**
   * Creates a new StripeSub entry in the database.
   *
   * @param orgId The organization ID, must not be null.
   * @param created The date when the record was created.
   * @param stripeTaId The ID of the Stripe TA object.
   * @param subscriptionId The subscription ID.
   * @param userIdId The ID of the UserId entry.
   * @param userName The user name.
   * @param subscriptionStatus The subscription status.
   * @param currentPeriodStart The current period start date.
   * @param currentPeriodEnd The current period end date.
   * @param cancelAtPeriodEnd Whether the subscription will be canceled at the end of the current period.
   * @param currency The currency of the subscription.
   * @param amountTotal The total amount of the subscription.
   * @param paymentType The payment type.
   * @param extra1 Optional extra field 1.
   * @param extra2 Optional extra field 2.
   * @param extra3 Optional extra field 3.
   * @return The ID of the created StripeSub entry.
   * @throws SecSignException If an error occurs.
   */
  @NotNull
  Long addStripeSub(
      @NotNull Long orgId,
      @NotNull Date created,
      @NotNull Long stripeTaId,
      @NotNull String subscriptionId,
      @NotNull Long userIdId,
      @NotNull String userName,
      @NotNull String subscriptionStatus,
      @NotNull Date currentPeriodStart,
      @NotNull Date currentPeriodEnd,
      @NotNull Boolean cancelAtPeriodEnd,
      @NotNull String currency,
      @NotNull Long amountTotal,
      @NotNull String paymentType,
      @Nullable String extra1,
      @Nullable String extra2,
      @Nullable String extra3
  ) throws SecSignException;

  /**
   * Updates an existing StripeSub entry in the database.
   *
   * @param subscriptionId The subscription ID.
   * @param subscriptionStatus The subscription status.
   * @param currentPeriodStart The current period start date.
   * @param currentPeriodEnd The current period end date.
   * @param cancelAtPeriodEnd Whether the subscription will be canceled at the end of the current period.
   * @param currency The currency of the subscription.
   * @param amountTotal The total amount of the subscription.
   * @param paymentType The payment type.
   * @param extra1 Optional extra field 1.
   * @param extra2 Optional extra field 2.
   * @param extra3 Optional extra field 3.
   * @throws SecSignException If an error occurs.
   */
  void updateStripeSub(
      @NotNull String subscriptionId,
      @Nullable String subscriptionStatus,
      @Nullable Date currentPeriodStart,
      @Nullable Date currentPeriodEnd,
      @Nullable Boolean cancelAtPeriodEnd,
      @Nullable String currency,
      @Nullable Long amountTotal,
      @Nullable String paymentType,
      @Nullable String extra1,
      @Nullable String extra2,
      @Nullable String extra3
  ) throws SecSignException;

  /**
   * Deletes all StripeSub entries with the same orgId.
   *
   * @param orgId The organization ID. Must not be null.
   * @return The number of deleted StripeSub entries.
   * @throws ServiceException If an error occurs.
   */
  long deleteByOrgId(
      @NotNull Long orgId
  ) throws ServiceException;

  /**
   * Returns a StripeSub entry by userIdId.
   * Null means that there are 0 rows in the table.
   *
   * @param userIdId The userIdId of the primary user ID for the StripeSub entry.
   * @return The StripeSub entry.
   * @throws SecSignException If an error occurs.
   */
  @Nullable
  StripeSub getByUserId(
      @NotNull Long userIdId
  ) throws SecSignException;

  /**
   * Deletes all StripeSub entries with the given Stripe subscription ID.
   *
   * @param orgIds      The list of organization IDs, must not be null.
   * @param stripeSubId The ID of the Stripe subscription. Must not be null.
   * @throws SecSignException If an error occurs.
   */
  void deleteByStripeSubId(
      @NotNull List<Long> orgIds,
      @NotNull Long stripeSubId
  ) throws SecSignException;

  /**
   * Returns a StripeSub entry by subscriptionId.
   *
   * @param subscriptionId The ID of the associated Stripe subscription. Must not be null.
   * @return The StripeSub entry.
   * @throws SecSignException If an error occurs.
   */
  @Nullable
  StripeSub getBySubscriptionId(
      @NotNull String subscriptionId
  ) throws SecSignException;

  /**
   * Returns the unique StripeSub entry with the given stripeTaId. Null means that there are 0 rows.
   *
   * @param stripeTaId The ID of the Stripe TA object; must not be null
   * @return The StripeSub entry, or `null` if no objects with the given `stripeTaId` were found.
   * @throws SecSignException If any error during the database operation occurs.
   */
  @Nullable
  StripeSub getByStripeTaId(
      @NotNull Long stripeTaId
  ) throws SecSignException;

  /**
   * Returns all StripeSub entries with the given orgId.
   *
   * @param orgId The organization ID, must not be null.
   * @return The list of StripeSub entries.
   * @throws SecSignException If an error occurs.
   */
  @NotNull
  List<StripeSub> listByOrgId(
      @NotNull Long orgId
  ) throws SecSignException;

  /**
   * Migrates a Stripe Subscription to a UserIdId.
   *
   * @param stripeSubId      the ID of the Stripe Subscription.
   * @param userIdIdOnTenant the ID of the UserId entry on the tenant.
   * @param orgIdOfTenant    the ID of the organization on the tenant.
   * @throws SecSignException if an error occurs or not exactly one entry was updated.
   */
  void migrateToUserId(@NotNull Long stripeSubId, @NotNull Long userIdIdOnTenant, @NotNull Long orgIdOfTenant)
      throws SecSignException;
}
