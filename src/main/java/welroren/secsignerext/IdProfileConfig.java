/*
 * Config type for user ID profile configurations, stored as IdProfileConf through
 * IdProfileConfDao. Unlike most types here, it has a real per-tenant default entity, obtained from
 * IdProfileConfDao. Its inheritance settings start at level 3 instead of the base level 1, and one
 * read and one write operation are subject to the inheritance checks.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.user.bo.IdProfileConf;

@WorkflowConfigMarker
public class IdProfileConfig
    extends AbstractConfigType<IdProfileConf, IdProfileConfDao>
{

    @NotNull
    private static Set<String> readOperations =
        Collections.singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration");

    @NotNull
    private static Set<String> writeOperations =
        Collections.singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration");

    @Override
    @NotNull
    public ConfigType getConfigType()
    {
        return ConfigType.IDPROFILE_CONFIG;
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
    @NotNull
    public IdProfileConf getDefaultConfig (@NotNull Long tenantId)
    {
        // A null tenantId throws NullPointerException with a lazily built message naming the type;
        // otherwise the result is whatever IdProfileConfDao.getDefault returns for that tenant.
        return IdProfileConfDao.getDefault(Objects.requireNonNull(tenantId, () -> "Cannot get default config for "  + getConfigType() + ". TenantId is null."));
    }


    @Override
    @NotNull
    public IdProfileConf newEntity()
    {
        return new IdProfileConf();
    }


    @Override
    @NotNull
    public Class<IdProfileConf> getEntityClass()
    {
        return IdProfileConf.class;
    }


    @Override
    @NotNull
    public Class<IdProfileConfDao> getRepositoryClass()
    {
        return IdProfileConfDao.class;
    }

    /**
     * Same as the default inherit config, but with org level 3.
     */
    @Override
    @NotNull
    public OrgInheritConfig getInheritConfig (@NotNull Long orgId)
    {
        // Takes the base defaults for org id, config name and the three false flags, so only the
        // level needs to change.
        final OrgInheritConfig inheritConfig = super.getInheritConfig(orgId);

        // Replaces the base level of 1; the object is built fresh on each call, so no other caller
        // sees the change.
        inheritConfig.setInheritanceLevel(Long.valueOf(3));

        return inheritConfig;
    }

}
