package welroren.secsignerext;

import welroren.mobile.bo.StripeConfig;

/**
 * Repository for objects of type {@code StripeConfig}.
 */
public interface StripeConfigRepository extends EntityRepository<StripeConfig> {
}
