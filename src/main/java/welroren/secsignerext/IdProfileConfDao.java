package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfileConf;

/**
 * Data access for the ID profile configurations of organisations.
 */
public class IdProfileConfDao extends AbstractDao<IdProfileConf> {

    public IdProfileConfDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    /**
     * @return a new config of the tenant with all fields at their defaults
     */
    @NotNull
    public static IdProfileConf getDefault(@NotNull Long tenantId) {
        IdProfileConf conf = new IdProfileConf();
        conf.setOrgId(tenantId);
        conf.setAllFieldsToDefaults();
        return conf;
    }

    @Override
    protected IdProfileConf newEntity() {
        return new IdProfileConf();
    }
}
