package welroren.secsignerext;

import welroren.secpki.bo.SecSigExtData;

/**
 * Access handler for the SecSigExtData business object, see {@link SecSigExtData}.
 */

public class SecSigExtDataRepository extends AbstractDao<SecSigExtData> {

    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SecSigExtDataRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the access handler base: returns a new, empty SecSigExtData on every
     * call.
     */
    @Override
    protected SecSigExtData newEntity() {
        return new SecSigExtData();
    }
}
