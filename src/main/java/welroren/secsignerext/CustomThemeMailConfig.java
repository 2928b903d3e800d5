/*
 * Describes the e-mail theme config to AbstractConfigType: EMailGroup entities stored through
 * EMailGroupDao, registered under CUSTOM_EMAIL_THEME_CONFIG, and read or written only through the
 * two e-mail settings REST operations named below. Unlike the other getters, getDefaultConfig
 * carries no @NotNull and returns null.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;

/**
 * The org's custom e-mail theme: the e-mail groups with their message templates and links. The
 * font config is a part of it.
 */
@ExtensionMarker
@AdvancedConfigMarker
@ThemeConfigMarker
public class CustomThemeMailConfig
    extends AbstractConfigType<EMailGroup, EMailGroupDao>
{

    /**
     * Static, so built once and shared by every instance; this read set has one operation name.
     */
    @NotNull
    private static Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings"
            });

    /**
     * The single operation name that counts as changing this config.
     */
    @NotNull
    private static Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings"
            });

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.CUSTOM_EMAIL_THEME_CONFIG;
    }


    @Override
    @NotNull
    public Class<EMailGroup> getEntityClass()
    {
        return EMailGroup.class;
    }


    @Override
    @NotNull
    public Class<EMailGroupDao> getRepositoryClass()
    {
        return EMailGroupDao.class;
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
    public EMailGroup getDefaultConfig (@NotNull Long tenantId)
    {
        // A tenant without stored e-mail groups gets no default entity here, so callers receive
        // null.
        return null;
    }


    @Override
    @NotNull
    public EMailGroup newEntity()
    {
        return new EMailGroup();
    }
}
