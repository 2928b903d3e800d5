package welroren.secsignerext;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeFulfillQ;

/**
 * Request-scoped, eagerly created repository for the Stripe fulfillment queue. Entries are ordered
 * by dateCreated.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StripeFulfillQRepositoryImpl
        extends BaseDao<StripeFulfillQ>
        implements StripeFulfillQRepository {

    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<StripeFulfillQ> getDao() {
        return DaoFactory.getDao(StripeFulfillQBL.class);
    }

    @Override
    protected StripeFulfillQ newEntity() {
        return new StripeFulfillQ();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }


  /**
   * Creates a new StripeFulfillQ entry.
   *
   * @param stripeId A non-null Stripe ID.
   * @param fulfilled Whether to set the fulfilled flag.
   * @return The created entry.
   * @throws SecSignException If a database error occurs.
   */
  @Override
  @NotNull
  public StripeFulfillQ createQueueEntry(@NotNull String stripeId, boolean fulfilled) throws SecSignException {
    Objects.requireNonNull(stripeId, "Can't create Stripe fulfillment queue entry because stripeId is null");
    StripeFulfillQ entry = new StripeFulfillQ();
    // dateCreated is the field listInCreationOrder sorts on, so it must be set before the insert.
    entry.setDateCreated(new Date());
    entry.setStripeId(stripeId);
    entry.setFulfilled(fulfilled);
    insert(entry);
    // The same object passed to insert is returned, so callers see whatever insert filled in.
    return entry;
  }

  /**
   * Returns a list of StripeFulfillQ entries in creation order, starting with the oldest one.
   *
   * @return The list of StripeFulfillQ entries; may be empty.
   * @throws SecSignException If a database error occurs.
   */
  @Override
  @NotNull
  public List<StripeFulfillQ> listInCreationOrder() throws SecSignException {
    StripeFulfillQ filter = new StripeFulfillQ();
    // No other filter field is set, so this covers the whole queue, oldest first. An empty queue
    // gives an empty list.
    filter.setOrderBy("dateCreated ASC");
    return findMatching(filter);
  }

  /**
   * Deletes a StripeFulfillQ entry.
   *
   * @param queueEntryId A queue entry ID. Must not be null.
   * @return The number of deleted entries.
   * @throws SecSignException If a database error occurs.
   */
  @Override
  public long deleteQueueEntry(@NotNull Long queueEntryId) throws SecSignException {
    Objects.requireNonNull(queueEntryId, "Can't delete Stripe fulfillment queue entry because queueEntryId is null");
    StripeFulfillQ filter = new StripeFulfillQ();
    // Only the id is set, so the filter targets that single entry. The result of deleteByExample is
    // returned as is.
    filter.setId(queueEntryId);
    return deleteByExample(filter);
  }

  /**
   * Updates the fulfillment status of a StripeFulfillQ entry.
   *
   * @param queueEntryId A queue entry ID. Must not be null.
   * @param fulfilled Whether to set the fulfilled flag.
   * @return The number of updated entries.
   * @throws SecSignException If a database error occurs.
   */
  @Override
  public long updateQueueEntry(@NotNull Long queueEntryId, boolean fulfilled) throws SecSignException {
    Objects.requireNonNull(queueEntryId, "Can't update Stripe fulfillment queue entry because queueEntryId is null");
    StripeFulfillQ filter = new StripeFulfillQ();
    filter.setId(queueEntryId);
    StripeFulfillQ newValues = new StripeFulfillQ();
    // Only the fulfilled flag is set on newValues. The result of update is returned as is.
    newValues.setFulfilled(fulfilled);
    return update(filter, newValues);
  }

}
