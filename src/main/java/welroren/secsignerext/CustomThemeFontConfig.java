/*
 * Config type for organisation theme fonts, stored as OrgThemeFont through OrgThemeFontDao. Its
 * ServiceEndpoints annotation lists two types, so the base getTenantTypes returns the custom theme
 * and custom email theme types instead of its own. It has no default entity and an empty default
 * list, and it reports itself as a default config without building an entity.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeFont;

@ServiceEndpoints(entries = { ConfigType.CUSTOM_THEME_CONFIG, ConfigType.CUSTOM_EMAIL_THEME_CONFIG })
@AdvancedConfigMarker
@ThemeConfigMarker
public class CustomThemeFontConfig
    extends AbstractConfigType<OrgThemeFont, OrgThemeFontDao>
{

    // The only operation that the base canReadInherited treats as a read for this type; any other
    // name passes that check unconditionally.
    @NotNull
    private static Set<String> readOperations =
        Collections.singleton("welroren.secsignid.rest.custom.v1.Color.getThemeFonts");


    // The only operation that is subject to the inherited write checks.
    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton("welroren.secsignid.rest.custom.v1.Color.updateThemeFonts");


    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.CUSTOM_THEME_FONT_CONFIG;
    }


    @Override
    @NotNull
    public Class<OrgThemeFont> getEntityClass()
    {
        return OrgThemeFont.class;
    }


    @Override
    @NotNull
    public Class<OrgThemeFontDao> getRepositoryClass()
    {
        return OrgThemeFontDao.class;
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


    @Override
    @Nullable
    public OrgThemeFont getDefaultConfig (@NotNull Long tenantId)
    {
        return null;
    }


    @Override
    @NotNull
    public List<OrgThemeFont> getDefaultConfigList (@NotNull Long tenantId, Connection connection)
    {
        return Collections.emptyList();
    }


    @Override
    @NotNull
    public OrgThemeFont newEntity()
    {
        return new OrgThemeFont();
    }


    @Override
    public boolean isDefaultConfig()
    {
        // Returns true directly, so the base class never calls newEntity to fill its cached
        // default flag.
        return true;
    }
}
