package welroren.secsignerext;

import welroren.bo.EMailGroupUserGrps;

/**
 * Extends AbstractAccessHandler rather than AbstractDao like the other DAOs here.
 */
@ServiceBinding(service = OrgThemeService.class)
public class EMailGroupUserGrpsDao extends AbstractAccessHandler<EMailGroupUserGrps> {
    public EMailGroupUserGrpsDao(RequestContext requestContext, DbSessionConfig dbConf) {
        super(requestContext, dbConf);
    }

    @Override
    protected EMailGroupUserGrps createEntity() {
        return new EMailGroupUserGrps();
    }


}
