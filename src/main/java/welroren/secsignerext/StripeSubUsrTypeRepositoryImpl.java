package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

/**
 * Default implementation of {@link StripeSubUsrTypeRepository}.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class StripeSubUsrTypeRepositoryImpl
    extends BaseDao<StripeSubUsrType>
    implements StripeSubUsrTypeRepository {

  @Injected
  private Connection connection;

  @Override
  protected AbstractDao<StripeSubUsrType> getDao() {
    return DaoFactory.getDao(StripeSubUsrTypeBL.class);
  }

  @Override
  protected StripeSubUsrType newEntity() {
    return new StripeSubUsrType();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  /**
   * Ensures that the number of user types in the Stripe Subscription
   * are reflected in the StripeSubUsrType object. If not, all
   * existing StripeSubUsrType objects for the Stripe Subscription are
   * deleted and the new ones are inserted. If the types and amounts
   * are equal, nothing is changed.
   *
   * @param stripeSubId The ID of the Stripe Subscription.
   * @param usrTypes    The user types of the Stripe Subscription.
   * @return {@code true} if the user types were changed, {@code false} otherwise.
   * @throws SecSignException if a database error occurs.
   */
  @Override
  public boolean syncUserTypes(
      @NotNull Long stripeSubId,
      @NotNull List<StripeSubscriptionItem> usrTypes) throws SecSignException {
    // All stored rows for the subscription are loaded once and compared against usrTypes. Nothing
    // is written unless they differ.
    StripeSubUsrType filter = new StripeSubUsrType();
    filter.setStripeSubId(stripeSubId);

    List<StripeSubUsrType> stripeSubUsrTypes = findMatching(filter);

    // Check if the number of user types in the Stripe Subscription
    // are reflected in the StripeSubUsrType table (if not, delete
    // all existing StripeSubUsrType objects for the Stripe Subscription
    // and insert the new ones)
    boolean changed = stripeSubUsrTypes.size() != usrTypes.size();

    // First check if we can find a user type for every
    // StripeSubUsrType object in the list
    for (StripeSubUsrType stripeSubUsrType : stripeSubUsrTypes) {
      // A stored row whose user type id appears nowhere in usrTypes marks a change and ends the
      // scan. Example: stored type 3 with count 2, given type 4 with quantity 2, gives changed.
      boolean foundMatch = usrTypes.stream().anyMatch(
          utype -> utype.getUserType().getId().equals(stripeSubUsrType.getUserTypeId()));
      if (!foundMatch) {
        changed = true;
        break;
      }

      // Now, check if the quantity of the matching user type
      // is the same as the count in the StripeSubUsrType object.
      StripeSubscriptionItem matchingUsrType = usrTypes.stream()
          .filter(t -> t.getUserType().getId()
              .equals(stripeSubUsrType.getUserTypeId()))
          .findFirst().get();

      // The same type with a different amount is also a change, such as a stored count of 2
      // against a quantity of 3.
      if (matchingUsrType.getQuantity() != stripeSubUsrType.getCount()) {
        changed = true;
        break;
      }
    }

    // On any change the set is replaced as a whole. The old rows are logged, then
    // deleteByExample(filter) is called with the same filter, then one row is inserted per usrTypes
    // entry.
    if (changed) {

      // No stored rows for this subscription means a first fill rather than a change of existing
      // types.
      if (stripeSubUsrTypes.isEmpty()) {
        Logger.info("Adding user types to StripeSub " + stripeSubId + ":");
      } else {
        Logger.info("The number of user types in the Stripe Subscription " + stripeSubId + " have changed. Old values:");
      }
      // Find the corresponding user type for every
      // StripeSubUsrType object and log the old values
      for (StripeSubUsrType stripeSubUsrType : stripeSubUsrTypes) {
        StripeSubscriptionItem matchingUsrType = usrTypes.stream()
            .filter(t -> t.getUserType().getId()
                .equals(stripeSubUsrType.getUserTypeId()))
            .findFirst().orElse(null);
        Logger.info("StripeSubUsrType: user type " + stripeSubUsrType.getUserTypeId()
            + (matchingUsrType != null ? "(" + matchingUsrType.getUserType().getName() + ")" : "")
            + " with count " + stripeSubUsrType.getCount());
      }

      // Delete all existing StripeSubUsrType objects for the Stripe Subscription
      deleteByExample(filter);

      // Insert the new StripeSubUsrType objects
      for (StripeSubscriptionItem usrType : usrTypes) {
        StripeSubUsrType stripeSubUsrType = new StripeSubUsrType();
        stripeSubUsrType.setStripeSubId(stripeSubId);
        stripeSubUsrType.setUserTypeId(usrType.getUserType().getId());
        stripeSubUsrType.setCount(usrType.getQuantity());
        insert(stripeSubUsrType);
        // Find the corresponding user type for the
        // StripeSubUsrType object
        StripeSubscriptionItem matchingUsrType = usrTypes.stream()
            .filter(t -> t.getUserType().getId()
                .equals(stripeSubUsrType.getUserTypeId()))
            .findFirst().get();
        // Display the user type and the quantity
        Logger.info("Inserted StripeSubUsrType for StripeSub " + stripeSubId
            + " with user type " + stripeSubUsrType.getUserTypeId()
            + "(" + matchingUsrType.getUserType().getName() + ")"
            + " and count " + stripeSubUsrType.getCount());
      }
    } else {
      Logger.info("The number of user types in the Stripe Subscription " + stripeSubId + " have not changed.");
    }

    // true means the rows were rewritten. false means the stored types and counts already matched
    // usrTypes.
    return changed;
  }

  /**
   * Returns a map of user type IDs and the amounts of users of this type.
   *
   * @param stripeSubId The ID of the Stripe Subscription.
   * @return The map built from the StripeSubUsrType objects of the Stripe Subscription, mapping
   *     user type IDs to amounts.
   * @throws SecSignException if a database error occurs.
   */
  @Override
  @NotNull
  public Map<Long, Integer> getUserTypeCounts(@NotNull Long stripeSubId) throws SecSignException {
    // Counts of rows sharing a user type id are summed. Example: rows with type 5 and count 2, and
    // type 5 and count 3, give {5=5}.
    Map<Long, Integer> map = new HashMap<>();
    StripeSubUsrType filter = new StripeSubUsrType();
    filter.setStripeSubId(stripeSubId);
    // With no rows the map is empty, never null.
    List<StripeSubUsrType> stripeSubUsrTypes = findMatching(filter);

    for (StripeSubUsrType usrType : stripeSubUsrTypes) {
      if (map.containsKey(usrType.getUserTypeId())) {
        map.put(usrType.getUserTypeId(), map.get(usrType.getUserTypeId()) + usrType.getCount());
      } else {
        map.put(usrType.getUserTypeId(), usrType.getCount());
      }
    }

    return map;
  }

  /**
   * Uses the same stripeSubId-only filter as syncUserTypes and getUserTypeCounts. The count is
   * only logged.
   */
  @Override
  public void deleteByStripeSubId(@NotNull Long stripeSubId) throws SecSignException {
    StripeSubUsrType filter = new StripeSubUsrType();
    filter.setStripeSubId(stripeSubId);
    long deleteCount = deleteByExample(filter);
    Logger.info("Deleted " + deleteCount + " StripeSubUsrTypes for StripeSub " + stripeSubId + ".");
  }
}
