package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.TenantConfig;

/**
 * The stored configuration entries of one tenant (the id names it only), answering which tenant features are enabled.
 * A feature without a stored entry has its default value.
 */
public final class ConfigResolver {

    @NotNull private final Map<String, String> values = new HashMap<>();

    private ConfigResolver(@NotNull List<TenantConfig> configs) {
        for (TenantConfig config : configs) {
            values.put(config.getName(), config.getValue());
        }
    }

    @NotNull
    public static ConfigResolver create(@NotNull Long tenantId, @NotNull List<TenantConfig> configs) {
        return new ConfigResolver(configs);
    }

    /**
     * @return an entry with its default for every tenant setting, organisation attribute and
     *         organisation TSP attribute
     */
    @NotNull
    public static List<TenantConfigTO> createDefaultConfigs(@NotNull Long tenantId) {
        List<TenantConfigTO> configs = new ArrayList<>();
        for (TenantSettingsName setting : TenantSettingsName.values()) {
            configs.add(TenantConfigTO.fromSecretConfig(setting, tenantId));
        }
        for (TenantOrganisationAttribute attribute : TenantOrganisationAttribute.values()) {
            configs.add(TenantConfigTO.fromCertConfig(attribute, tenantId));
        }
        for (TenantOrganisationTspAttribute attribute : TenantOrganisationTspAttribute.values()) {
            configs.add(TenantConfigTO.fromTokenConfig(attribute, tenantId));
        }
        return configs;
    }

    /** @return the stored value of the organisation attribute, or null if none is stored */
    @Nullable
    public String get(@NotNull TenantOrganisationAttribute attribute) {
        return values.get(attribute.getName());
    }

    public boolean isFeatureEnabled(@NotNull TenantSettingsName setting) {
        String value = values.get(setting.getName());
        return value == null ? BooleanUtil.isTrue(setting.getDefaultValue()) : Boolean.parseBoolean(value.trim());
    }
}
