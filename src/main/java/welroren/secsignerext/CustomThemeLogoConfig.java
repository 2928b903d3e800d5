/*
 * Describes the dashboard theme config to AbstractConfigType: the entity class and DAO class that
 * store it, the ConfigType key it is known by, and the fully qualified REST operation names that
 * read or write it. A tenant without stored settings gets defaults built by
 * DashboardSettingsService from its tenant id.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The org's custom theme itself: the dashboard settings with the logos, favicon and their
 * alignments. The style, text and font configs are parts of it.
 */
@ExtensionMarker
@AdvancedConfigMarker
@ThemeConfigMarker
public class CustomThemeLogoConfig
    extends AbstractConfigType<DashboardSettings, DashboardSettingsDao>
{

    /**
     * Static, so each set is built once and shared by every instance; it lists the operations that
     * count as reading this config.
     */
    @NotNull
    private static Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.custom.v1.DashboardSettings.getDashboardSettings",
            "welroren.secsignid.rest.custom.v1.Color.getThemeLogos"
            });

    /**
     * The operations that count as changing this config, covering both the dashboard settings and
     * the theme logo endpoints.
     */
    @NotNull
    private static Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings",
            "welroren.secsignid.rest.custom.v1.Color.updateThemeLogos"
            });

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.CUSTOM_THEME_CONFIG;
    }


    @Override
    @NotNull
    public Class<DashboardSettings> getEntityClass()
    {
        return DashboardSettings.class;
    }


    @Override
    @NotNull
    public Class<DashboardSettingsDao> getRepositoryClass()
    {
        return DashboardSettingsDao.class;
    }


    @Override
    @NotNull
    public Set<String> getReadOperations()
    {
        return readOperations;
    }


    @Override
    @NotNull
    public Set<String> getWriteOperations()
    {
        return writeOperations;
    }


    /**
     * The settings of a tenant that has none stored.
     */
    @Override
    @NotNull
    public DashboardSettings getDefaultConfig (@NotNull Long tenantId)
    {
        // Defaults are built per tenant id rather than read from storage.
        return DashboardSettingsService.defaultSettings(tenantId);
    }


    @Override
    @NotNull
    public DashboardSettings newEntity()
    {
        // A new empty DashboardSettings, separate from the tenant defaults above.
        return new DashboardSettings();
    }
}
