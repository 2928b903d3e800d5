package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

/**
 * Repository for objects of type {@link StripeSubUsrType}.
 */
public interface StripeSubUsrTypeRepository extends EntityRepository<StripeSubUsrType> {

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
  boolean syncUserTypes(@NotNull Long stripeSubId, @NotNull List<StripeSubscriptionItem> usrTypes) throws SecSignException;

  /**
   * Returns a map of user type IDs and the amounts of users of this type.
   *
   * @param stripeSubId The ID of the Stripe Subscription.
   * @return The map built from the StripeSubUsrType objects of the Stripe Subscription, mapping
   *     user type IDs to amounts.
   * @throws SecSignException if a database error occurs.
   */
  @NotNull
  Map<Long, Integer> getUserTypeCounts(@NotNull Long stripeSubId) throws SecSignException;


  /**
   * Deletes all user type entries for a Stripe Subscription.
   *
   * @param stripeSubId The ID of the Stripe Subscription.
   * @throws SecSignException if a database error occurs.
   */
  void deleteByStripeSubId(@NotNull Long stripeSubId) throws SecSignException;
}
