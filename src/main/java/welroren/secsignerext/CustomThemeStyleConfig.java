/*
 * Config type for organisation theme text styles, stored as OrgThemeStyle through OrgThemeStyleDao
 * and served only under the custom theme endpoint type. Unlike the font and text types, its
 * default list is not empty: it is built from the text styles that OrgTheme predefines. It has no
 * single default entity and reports itself as a default config.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeStyle;

@ServiceEndpoints(entries = ConfigType.CUSTOM_THEME_CONFIG)
@AdvancedConfigMarker
@ThemeConfigMarker
public class CustomThemeStyleConfig
    extends AbstractConfigType<OrgThemeStyle, OrgThemeStyleDao>
{

    @NotNull
    private static Set<String> readOperations =
        Collections.singleton("welroren.secsignid.rest.custom.v1.Color.getThemeStyles");


    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton("welroren.secsignid.rest.custom.v1.Color.updateThemeStyles");


    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.CUSTOM_THEME_STYLE_CONFIG;
    }


    @Override
    @NotNull
    public Class<OrgThemeStyle> getEntityClass()
    {
        return OrgThemeStyle.class;
    }


    @Override
    @NotNull
    public Class<OrgThemeStyleDao> getRepositoryClass()
    {
        return OrgThemeStyleDao.class;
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
    public OrgThemeStyle getDefaultConfig (@NotNull Long tenantId)
    {
        return null;
    }


    @Override
    @NotNull
    public List<OrgThemeStyle> getDefaultConfigList (@NotNull Long tenantId, Connection connection)
    {
        // A null tenantId throws NullPointerException naming the config type; because a Supplier
        // is passed, the message is built only when that happens.
        Objects.requireNonNull(tenantId, () -> "Cannot get default config list for " + getConfigType()
            + ". TenantId is null.");

        // The tenant id and connection do not shape the result: each call copies the values of the
        // shared text-style map into a new list, in that map's iteration order.
        return OrgTheme.getTextStyles().values().stream().collect(Collectors.toList());
    }


    @Override
    @NotNull
    public OrgThemeStyle newEntity()
    {
        return new OrgThemeStyle();
    }


    @Override
    public boolean isDefaultConfig()
    {
        // Always true, so neither the cached base flag nor newEntity is involved.
        return true;
    }
}
