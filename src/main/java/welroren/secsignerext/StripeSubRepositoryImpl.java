package welroren.secsignerext;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeSub;

/**
 * Default implementation of {@link StripeSubRepository}.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StripeSubRepositoryImpl
    extends BaseDao<StripeSub>
    implements StripeSubRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<StripeSub> getDao() {
    return DaoFactory.getDao(StripeSubBL.class);
  }

  @Override
  protected StripeSub newEntity() {
    return new StripeSub();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }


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
  @Override
  @NotNull
  public Long addStripeSub(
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
  ) throws SecSignException {
    // Every field except extra1 to extra3 is required. Each null is rejected with a message naming
    // the field, before anything is written.
    Objects.requireNonNull(orgId, "Can't add StripeSub for null orgId");
    Objects.requireNonNull(created, "Can't add StripeSub for null created");
    Objects.requireNonNull(stripeTaId, "Can't add StripeSub for null stripeTaId");
    Objects.requireNonNull(subscriptionId, "Can't add StripeSub for null subscriptionId");
    Objects.requireNonNull(userIdId, "Can't add StripeSub for null userIdId");
    Objects.requireNonNull(userName, "Can't add StripeSub for null userName");
    Objects.requireNonNull(subscriptionStatus, "Can't add StripeSub for null subscriptionStatus");
    Objects.requireNonNull(currentPeriodStart, "Can't add StripeSub for null currentPeriodStart");
    Objects.requireNonNull(currentPeriodEnd, "Can't add StripeSub for null currentPeriodEnd");
    Objects.requireNonNull(cancelAtPeriodEnd, "Can't add StripeSub for null cancelAtPeriodEnd");
    Objects.requireNonNull(currency, "Can't add StripeSub for null currency");
    Objects.requireNonNull(amountTotal, "Can't add StripeSub for null amountTotal");
    Objects.requireNonNull(paymentType, "Can't add StripeSub for null paymentType");

    // extra1 to extra3 may be null and are set exactly as given.
    StripeSub element = new StripeSub();
    element.setOrgId(orgId);
    element.setDateCreated(created);
    element.setStripeTaId(stripeTaId);
    element.setSubscriptionId(subscriptionId);
    element.setUserIdId(userIdId);
    element.setUserName(userName);
    element.setSubscriptionStatus(subscriptionStatus);
    element.setCurrentPeriodStart(currentPeriodStart);
    element.setCurrentPeriodEnd(currentPeriodEnd);
    element.setCancelAtPeriodEnd(cancelAtPeriodEnd);
    element.setCurrency(currency);
    element.setAmountTotal(amountTotal);
    element.setExtra1(extra1);
    element.setExtra2(extra2);
    element.setExtra3(extra3);
    element.setPaymentType(paymentType);
    // The returned id is read from element after insert, so it depends on insert filling it in.
    insert(element);
    return element.getId();
  }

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
  @Override
  public void updateStripeSub(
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
  ) throws SecSignException {
    // Only subscriptionId is checked here; every other argument may be null.
    Objects.requireNonNull(subscriptionId, "Can't update StripeSub for null subscriptionId");

    // The filter holds only subscriptionId, so all rows with that subscription ID receive the
    // values below.
    StripeSub filter = new StripeSub();
    filter.setSubscriptionId(subscriptionId);

    StripeSub newValues = new StripeSub();
    newValues.setSubscriptionStatus(subscriptionStatus);
    newValues.setCurrentPeriodStart(currentPeriodStart);
    newValues.setCurrentPeriodEnd(currentPeriodEnd);
    newValues.setCancelAtPeriodEnd(cancelAtPeriodEnd);
    newValues.setCurrency(currency);
    newValues.setAmountTotal(amountTotal);
    newValues.setPaymentType(paymentType);
    newValues.setExtra1(extra1);
    newValues.setExtra2(extra2);
    newValues.setExtra3(extra3);

    // The result of update is not checked, so this method never reports how many rows it
    // touched.
    update(filter, newValues);
  }

  /**
   * Deletes all StripeSub entries with the same orgId.
   *
   * @param orgId The organization ID. Must not be null.
   * @return The number of deleted StripeSub entries.
   * @throws ServiceException If an error occurs.
   */
  @Override
  public long deleteByOrgId(
      @NotNull Long orgId
  ) throws ServiceException {
    // Unlike the other methods here, a database failure surfaces as ServiceException. It wraps the
    // SecSignException and puts the orgId in its message.
    Objects.requireNonNull(orgId, "Can't delete StripeSub for null orgId");
    StripeSub filter = new StripeSub();
    filter.setOrgId(orgId);
    try {
      // Only SecSignException is translated. A null orgId still throws NullPointerException
      // from the check above.
      return deleteByExample(filter);
    } catch (SecSignException ex) {
      throw new ServiceException("Can't delete StripeSub for orgId " + orgId, ex);
    }
  }

  /**
   * Returns a StripeSub entry by userIdId.
   * Null means that there are 0 rows in the table.
   *
   * @param userIdId The userIdId of the primary user ID for the StripeSub entry.
   * @return The StripeSub entry.
   * @throws SecSignException If an error occurs.
   */
  @Override
  @Nullable
  public StripeSub getByUserId(
      @NotNull Long userIdId
  ) throws SecSignException {
    Objects.requireNonNull(userIdId, "Can't get StripeSub for null userIdId");
    // The lookup key is userIdId alone; no orgId is set on the filter.
    StripeSub filter = new StripeSub();
    filter.setUserIdId(userIdId);
    return findOne(filter);
  }

  /**
   * Deletes all StripeSub entries with the given Stripe subscription ID.
   *
   * @param orgIds      The list of organization IDs, must not be null.
   * @param stripeSubId The ID of the Stripe subscription. Must not be null.
   * @throws SecSignException If an error occurs.
   */
  @Override
  public void deleteByStripeSubId(
      @NotNull List<Long> orgIds,
      @NotNull Long stripeSubId
  ) throws SecSignException {
    Objects.requireNonNull(orgIds, "Can't delete StripeSub for null orgIds");
    Objects.requireNonNull(stripeSubId, "Can't delete StripeSub for null stripeSubId");
    StripeSub filter = new StripeSub();
    filter.setId(stripeSubId);
    // The count from deleteByExample is only logged, not returned to the caller.
    long deleteCount = 0;
    for (Long orgId : orgIds) {
      filter.setOrgId(orgId);
      deleteCount += deleteByExample(filter);
    }
    Logger.info("Deleted " + deleteCount + " StripeSub objects for StripeSubId " + stripeSubId);
  }

  /**
   * Returns a StripeSub entry by subscriptionId.
   *
   * @param subscriptionId The ID of the associated Stripe subscription. Must not be null.
   * @return The StripeSub entry.
   * @throws SecSignException If an error occurs.
   */
  @Override
  @NotNull
  public StripeSub getBySubscriptionId(
      @NotNull String subscriptionId
  ) throws SecSignException {
    Objects.requireNonNull(subscriptionId, "Can't get StripeSub for null subscriptionId");
    StripeSub filter = new StripeSub();
    // Lookup by subscriptionId alone, the same key updateStripeSub filters on.
    filter.setSubscriptionId(subscriptionId);
    return findOne(filter);
  }

  /**
   * Returns the unique StripeSub entry with the given stripeTaId. Null means that there are 0 rows.
   *
   * @param stripeTaId The ID of the Stripe TA object; must not be null
   * @return The StripeSub entry, or `null` if no objects with the given `stripeTaId` were found.
   * @throws SecSignException If any error during the database operation occurs.
   */
  @Override
  @Nullable
  public StripeSub getByStripeTaId(
      @NotNull Long stripeTaId
  ) throws SecSignException {
    Objects.requireNonNull(stripeTaId, "Can't get StripeSub for null stripeTaId");
    StripeSub filter = new StripeSub();
    // Lookup by stripeTaId alone; no other filter field is set.
    filter.setStripeTaId(stripeTaId);
    return findOne(filter);
  }

  /**
   * Returns all StripeSub entries with the given orgId.
   *
   * @param orgId The organization ID, must not be null.
   * @return The list of StripeSub entries.
   * @throws SecSignException If an error occurs.
   */
  @Override
  @NotNull
  public List<StripeSub> listByOrgId(
      @NotNull Long orgId
  ) throws SecSignException {
    Objects.requireNonNull(orgId, "Can't get StripeSub for null orgID");
    StripeSub filter = new StripeSub();
    // The filter holds only orgId, the same key deleteByOrgId uses.
    filter.setOrgId(orgId);
    return findMatching(filter);
  }

  /**
   * Migrates a Stripe Subscription to a UserIdId.
   *
   * @param stripeSubId      the ID of the Stripe Subscription.
   * @param userIdIdOnTenant the ID of the UserId entry on the tenant.
   * @param orgIdOfTenant    the ID of the organization on the tenant.
   * @throws SecSignException if an error occurs or not exactly one entry was updated.
   */
  @Override
  public void migrateToUserId(@NotNull Long stripeSubId, @NotNull Long userIdIdOnTenant, @NotNull Long orgIdOfTenant)
      throws SecSignException {
    Objects.requireNonNull(stripeSubId, "Can't update StripeSub for null stripeSubId");
    Objects.requireNonNull(stripeSubId, "Can't update StripeSub for null userIdIdOnTenant");
    Objects.requireNonNull(stripeSubId, "Can't update StripeSub for null orgIdOfTenant");
    // The row is chosen by its primary id. userIdId and orgId are the only fields changed.
    StripeSub filter = new StripeSub();
    filter.setId(stripeSubId);
    StripeSub newValues = new StripeSub();
    newValues.setUserIdId(userIdIdOnTenant);
    newValues.setOrgId(orgIdOfTenant);
    long updateCount = update(filter, newValues);
    // Exactly one updated row counts as success. Any other count, including 0, throws
    // SecSignException with that count in the message.
    if (updateCount == 1) {
      Logger.info("Migrated Stripe Sub with ID " + stripeSubId
          + " to UserIdId " + userIdIdOnTenant
          + " on Tenant " + orgIdOfTenant);
    } else {
      throw new SecSignException("Can't migrate Stripe Sub because the update count is " + updateCount);
    }
  }
}
