/*
 * Binds the generic AbstractDao to EMailGroupUserGrps. The only behaviour added here is newEntity,
 * which gives the base class a fresh entity instance.
 */
package welroren.secsignerext;

import welroren.bo.EMailGroupUserGrps;

/**
 * Data access for EMailGroupUserGrps rows.
 */
@UsedBy(value = OrgThemeService.class)
public class EMailGroupUserGrpsDao extends AbstractDao<EMailGroupUserGrps> {
    public EMailGroupUserGrpsDao(RequestContext requestContext, DbSessionConfig dbConf) {
        super(requestContext, dbConf);
    }

    @Override
    protected EMailGroupUserGrps newEntity() {
        return new EMailGroupUserGrps();
    }


}
