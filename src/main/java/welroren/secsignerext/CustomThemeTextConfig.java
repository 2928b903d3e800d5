/*
 * Config type for organisation theme texts, stored as OrgThemeText through OrgThemeTextDao and
 * served only under the custom theme endpoint type. Inheritance checks cover one read and one
 * write operation. It has no default entity and an empty default list, and it always reports
 * itself as a default config.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgThemeText;

@ServiceEndpoints(entries = ConfigType.CUSTOM_THEME_CONFIG)
@AdvancedConfigMarker
@ThemeConfigMarker
public class CustomThemeTextConfig
    extends AbstractConfigType<OrgThemeText, OrgThemeTextDao>
{

    /**
     * Only this operation counts as a read in canReadInherited; every other name returns true
     * there.
     */
    @NotNull
    private static Set<String> readOperations =
        Collections.singleton("welroren.secsignid.rest.custom.v1.Text.getThemeTexts");


    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton("welroren.secsignid.rest.custom.v1.Text.updateThemeTexts");


    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.CUSTOM_THEME_TEXT_CONFIG;
    }


    @Override
    @NotNull
    public Class<OrgThemeText> getEntityClass()
    {
        return OrgThemeText.class;
    }


    @Override
    @NotNull
    public Class<OrgThemeTextDao> getRepositoryClass()
    {
        return OrgThemeTextDao.class;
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
    public OrgThemeText getDefaultConfig (@NotNull Long tenantId)
    {
        return null;
    }


    @Override
    @NotNull
    public List<OrgThemeText> getDefaultConfigList (@NotNull Long tenantId, Connection connection)
    {
        // An empty immutable list, so no default text entries are seeded for a tenant.
        return Collections.emptyList();
    }


    @Override
    @NotNull
    public OrgThemeText newEntity()
    {
        return new OrgThemeText();
    }


    @Override
    public boolean isDefaultConfig()
    {
        // Returning true directly avoids building an entity through newEntity to compute the base
        // flag.
        return true;
    }
}
