/*
 * Config type for seal configurations, stored as SealConfig through SealConfigDao. The request
 * seal operation is in both the read and the write set, and it is the only operation that gets a
 * tenant-settings restriction, which the base isAllowedBy consults before allowing it. Its linked
 * classes name the seal config groups DAO, its role map ties two id fields to the config types
 * they reference, and entries are keyed by the tenant visibility field.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.SealConfig;

@AdvancedConfigMarker
public class DigitalSealConfig
    extends AbstractConfigType<SealConfig, SealConfigDao>
{
    /**
     * Read operations for canReadInherited; requestSeal also appears in writeOperations, so both
     * the read and the write inheritance checks apply to it.
     */
    @NotNull
    private static final Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
            "welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails",
            "welroren.secsignid.rest.v1.SealConfig.requestSeal"
        });


    /**
     * Write operations for canWriteInherited; a name in this set is denied when the type carries
     * InheritedWriteDenied and otherwise follows the inherit config's write setting.
     */
    @NotNull
    private static final Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.SealConfig.requestSeal",
            "welroren.secsignid.rest.v1.SealConfig.createSealConfig",
            "welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
            "welroren.secsignid.rest.v1.SealConfig.deleteSealConfig"
         });


    /**
     * Package-visible so that DigitalSignConfig returns this same map; fromArrays pairs the arrays
     * by position, so remoteSigProvId maps to the remote signature provider type and signunitid to
     * the soft sign unit type.
     */
    @NotNull
    static final Map<String, ConfigType> configTypeByField =
            MapUtil.fromArrays(
                new String[]{"remoteSigProvId", "signunitid"},
                new ConfigType[]{ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, ConfigType.SOFT_SIGNUNIT_CONFIG}
            );

    /**
     * Built once and shared by every instance; the three tenant settings are evaluated with an
     * any-matcher when TenantSettingsRestriction.isAllowed is called.
     */
    private static final TenantSettingsRestriction requestSealRestriction =
        new TenantSettingsRestriction(
            Arrays.asList(
                TenantSettingsName.REQUEST_Q_SEAL_ID_BDR_ADVANCED_SEAL,
                TenantSettingsName.REQUEST_Q_SEAL_ID_BDR_QUALIFIED_SEAL,
                TenantSettingsName.UPLOAD_EXISTING_Q_SEAL_ID_BDR
            ),
            ListMatcher.anyMatcher()
        );

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.DIGITAL_SEAL_CONFIG;
    }


    @Override
    @NotNull
    public Class<SealConfig> getEntityClass()
    {
        return SealConfig.class;
    }


    @Override
    @NotNull
    public Class<SealConfigDao> getRepositoryClass()
    {
        return SealConfigDao.class;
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
    protected TenantSettingsRestriction restrictionFor (@NotNull final String operationName)
    {
        // Exact match on the full operation name; every other name falls back to the base result
        // of null, which isAllowedBy treats as allowed.
        return operationName.equals("welroren.secsignid.rest.v1.SealConfig.requestSeal") ? requestSealRestriction : super.restrictionFor(operationName);
    }

    @Override
    public SealConfig getDefaultConfig (@NotNull Long tenantId)
    {
        // No single default entity; the inherited getDefaultConfigList also returns an empty list.
        return null;
    }


    @Override
    @NotNull
    public SealConfig newEntity()
    {
        return new SealConfig();
    }

    @NotNull
    @Override
    public List<Class<? extends AbstractDao>> getLinkedClasses()
    {
        // An immutable single-element list holding the groups DAO class.
        return Collections.singletonList(SealConfigGrpsDao.class);
    }


    @NotNull
    @Override
    public Map<String, ConfigType> getRoleMap()
    {
        return configTypeByField;
    }

    @NotNull
    @Override
    public List<String> getKeyFields()
    {
        // The shared tenantFields list, so entries are keyed by tenantVisibilityId.
        return tenantFields;
    }
}
