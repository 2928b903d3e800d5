package welroren.secsignerext;

import welroren.secpki.bo.SecSigOcspResp;

/**
 * Access handler for the {@link SecSigOcspResp} business object.
 */

public class SecSigOcspRespRepository extends AbstractDao<SecSigOcspResp> {

    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext global BL context
     */
    public SecSigOcspRespRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the access handler base: returns a new, empty SecSigOcspResp each call.
     */
    @Override
    protected SecSigOcspResp newEntity() {
        return new SecSigOcspResp();
    }
}
