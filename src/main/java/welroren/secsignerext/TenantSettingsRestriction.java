/*
 * Decides whether a feature is allowed from a list of tenant settings and a ListMatcher that
 * combines their states as read through ConfigResolver.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class TenantSettingsRestriction {

    public TenantSettingsRestriction(@NotNull final List<TenantSettingsName> settings,
                                    @NotNull final ListMatcher<TenantSettingsName> combiner) {
        this.settings = Objects.requireNonNull(settings, "Cannot create tenant restriction. List of tenant setting is null.");
        this.combiner = Objects.requireNonNull(combiner, "Cannot create tenant restriction. Combiner is null.");
    }

    @NotNull private final List<TenantSettingsName> settings;

    @NotNull private final ListMatcher<TenantSettingsName> combiner;

    /**
     * An empty list is never allowed. A single setting returns its own state without consulting
     * the combiner. Two or more go to the combiner with isFeatureEnabled as the per-setting test.
     * For example, [SEAL_USABLE_IN_API] with that feature off gives false whatever the combiner.
     */
    public boolean isAllowed(final ConfigResolver configResolver) {
        if (settings.isEmpty()) {
            return false;
        } else if (settings.size() == 1) {
            return configResolver.isFeatureEnabled(settings.get(0));
        } else {
            return combiner.matches(settings, configResolver::isFeatureEnabled);
        }
    }
}
