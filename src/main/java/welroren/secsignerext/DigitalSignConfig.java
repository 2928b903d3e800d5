/*
 * Config type for signature configurations, stored as SignConfig through SignConfigDao. It follows
 * the seal type's shape but has no tenant-settings restriction and no linked classes. It returns
 * the seal type's field-to-config-type map as its role map and keys entries by the tenant
 * visibility field.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.SignConfig;

@AdvancedConfigMarker
public class DigitalSignConfig
    extends AbstractConfigType<SignConfig, SignConfigDao>
{
    /**
     * List and details reads for inheritance checks; unlike the seal type, no operation here sits
     * in both sets.
     */
    @NotNull
    private static Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.SignConfig.getSignConfigList",
            "welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails"
            });

    @NotNull
    private static Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.SignConfig.createSignConfig",
            "welroren.secsignid.rest.v1.SignConfig.updateSignConfig",
            "welroren.secsignid.rest.v1.SignConfig.deleteSignConfig"
            });

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.DIGITAL_SIGN_CONFIG;
    }


    @Override
    @NotNull
    public Class<SignConfig> getEntityClass()
    {
        return SignConfig.class;
    }


    @Override
    @NotNull
    public Class<SignConfigDao> getRepositoryClass()
    {
        return SignConfigDao.class;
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
    public SignConfig getDefaultConfig (@NotNull Long tenantId)
    {
        // No default entity; getDefaultConfigList stays the empty base list.
        return null;
    }


    @Override
    @NotNull
    public SignConfig newEntity()
    {
        return new SignConfig();
    }


    @NotNull
    @Override
    public Map<String, ConfigType> getRoleMap()
    {
        // The same map instance as DigitalSealConfig, so a change to that map affects both types.
        return DigitalSealConfig.configTypeByField;
    }


    @NotNull
    @Override
    public List<String> getKeyFields()
    {
        // Keyed by tenantVisibilityId through the shared base list.
        return tenantFields;
    }
}
