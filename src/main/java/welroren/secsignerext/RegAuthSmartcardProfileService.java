package welroren.secsignerext;

import welroren.ca.certmanage.bo.RegASmartCrdProf;

/**
 * Manages the smartcard profiles assigned to registration authorities (the RegASmartCrdProf
 * mapping table); all behaviour comes from AbstractDao.
 */
public class RegAuthSmartcardProfileService
    extends AbstractDao<RegASmartCrdProf> {

    /**
     * Creates a new RegAuthSmartcardProfileService.
     *
     * @param requestContext Request context.
     * @param dbSessionConfig Database session configuration.
     */
    public RegAuthSmartcardProfileService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected RegASmartCrdProf newEntity() {
        return new RegASmartCrdProf();
    }
}
