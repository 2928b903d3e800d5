/*
 * Registers Stripe settings as a tenant configuration type with StripeConfigBL as repository
 * class. It has one read operation and one write operation, both under the v2 StripeConfiguration
 * endpoint.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

@ConfigMarkerB
@ConfigMarkerA
@WorkflowConfigMarker
public class StripeConfigSettings extends AbstractConfigType<StripeConfig, StripeConfigBL> {

    @NotNull private static Set<String> readOperations = Collections.singleton(
            "welroren.secsignid.rest.v2.StripeConfiguration.getSettings");

    /**
     * Writes go through changeSettings rather than an update operation.
     */
    @NotNull private static Set<String> writeOperations = Collections.singleton(
            "welroren.secsignid.rest.v2.StripeConfiguration.changeSettings");

    @NotNull
    @Override public ConfigType getConfigType() {
        return ConfigType.STRIPE_CONFIG;
    }

    @NotNull
    @Override public Set<String> getReadOperations() {
        return readOperations;
    }

    @NotNull
    @Override public Set<String> getWriteOperations() {
        return writeOperations;
    }

    /**
     * Null: no default Stripe entity is provided for a tenant.
     */
    @Override
    public StripeConfig getDefaultConfig(@NotNull final Long tenantId) {
        return null;
    }

    @Override
    @NotNull public StripeConfig newEntity() { return new StripeConfig(); }

    @NotNull
    @Override public Class<StripeConfig> getEntityClass() { return StripeConfig.class; }

    @Override
    @NotNull public Class<StripeConfigBL> getRepositoryClass() {
        return StripeConfigBL.class;
    }

}
