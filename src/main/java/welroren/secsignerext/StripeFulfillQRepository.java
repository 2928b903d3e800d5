package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeFulfillQ;

/**
 * Repository for objects of type {@link StripeFulfillQ}.
 */
public interface StripeFulfillQRepository extends EntityRepository<StripeFulfillQ> {

  /**
   * Creates a new StripeFulfillQ entry.
   *
   * @param stripeId A non-null Stripe ID.
   * @param fulfilled Whether to set the fulfilled flag.
   * @return The created entry.
   * @throws SecSignException If a database error occurs.
   */
  @NotNull
  StripeFulfillQ createQueueEntry(@NotNull String stripeId, boolean fulfilled) throws SecSignException;

  /**
   * Returns a list of StripeFulfillQ entries in creation order, starting with the oldest one.
   *
   * @return The list of StripeFulfillQ entries; may be empty.
   * @throws SecSignException If a database error occurs.
   */
  @NotNull
  List<StripeFulfillQ> listInCreationOrder() throws SecSignException;

  /**
   * Deletes a StripeFulfillQ entry.
   *
   * @param queueEntryId A queue entry ID. Must not be null.
   * @return The number of deleted entries.
   * @throws SecSignException If a database error occurs.
   */
  long deleteQueueEntry(@NotNull Long queueEntryId) throws SecSignException;

  /**
   * Updates the fulfillment status of a StripeFulfillQ entry.
   *
   * @param queueEntryId A queue entry ID. Must not be null.
   * @param fulfilled Whether to set the fulfilled flag.
   * @return The number of updated entries.
   * @throws SecSignException If a database error occurs.
   */
  long updateQueueEntry(@NotNull Long queueEntryId, boolean fulfilled) throws SecSignException;
}
