/*
 * Config type for signature portal workflow metadata types, stored as WflMetaDataType. Its
 * repository class is WflMetaDataTypeRepository, which the generic bound requires to extend
 * AbstractDao of that entity. Inheritance checks cover list and details reads and create, update
 * and delete writes. It has no default entity, and it carries both the advanced and the workflow
 * markers.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflMetaDataType;

@AdvancedConfigMarker
@WorkflowConfigMarker
public class WorkflowMetaDataTypeConfig
    extends AbstractConfigType<WflMetaDataType, WflMetaDataTypeRepository>
{
    /**
     * Reads that canReadInherited governs; any name outside this set is always allowed by that
     * check.
     */
    @NotNull
    private static Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails"
        });

    /**
     * Writes that canWriteInherited governs through the InheritedWriteDenied annotation and the
     * inherit config's write setting.
     */
    @NotNull
    private static Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType",
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType",
            "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType"
        });

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.METADATA_TYPE_CONFIG;
    }


    @Override
    @NotNull
    public Class<WflMetaDataType> getEntityClass()
    {
        return WflMetaDataType.class;
    }


    @Override
    @NotNull
    public Class<WflMetaDataTypeRepository> getRepositoryClass()
    {
        return WflMetaDataTypeRepository.class;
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
    public WflMetaDataType getDefaultConfig (@NotNull Long tenantId)
    {
        // No default entity; the base getDefaultConfigList also returns an empty list.
        return null;
    }


    @Override
    @NotNull
    public WflMetaDataType newEntity()
    {
        // The base isDefaultConfig calls this once and caches the new entity's isDefault result.
        return new WflMetaDataType();
    }
}
