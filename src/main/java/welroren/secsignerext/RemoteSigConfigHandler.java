/*
 * Declares the remote signature settings as a config type whose rows are WorkflowConf entities
 * kept through WorkflowConfDao. Two fixed sets name the REST operations, by class and method, that
 * read or update this config. The getters return only these constants.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowConf;

/**
 * Config type of the signature settings of the remote signature module, stored as the org's
 * workflow configuration. It has no per-org default.
 */
public class RemoteSigConfigHandler
    extends AbstractConfigType<WorkflowConf, WorkflowConfDao>
{

    /**
     * Holds a single qualified method name, the operation that reads this config.
     */
    @NotNull
    private static Set<String> readOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration"
            });

    /**
     * Holds a single qualified method name, the operation that updates this config.
     */
    @NotNull
    private static Set<String> writeOperations =
        CollectionUtil.toSet(new String[] {
            "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration"
            });

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.REMOTE_SIG_SIGNATURE_CONFIG;
    }


    @Override
    @NotNull
    public Class<WorkflowConf> getEntityClass()
    {
        return WorkflowConf.class;
    }


    @Override
    @NotNull
    public Class<WorkflowConfDao> getRepositoryClass()
    {
        return WorkflowConfDao.class;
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
     * Returns null for every tenant, so a tenant without its own row gets no default.
     */
    @Override
    public WorkflowConf getDefaultConfig (@NotNull Long tenantId)
    {
        return null;
    }


    @Override
    @NotNull
    public WorkflowConf newEntity()
    {
        return new WorkflowConf();
    }
}
