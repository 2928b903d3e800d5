package welroren.secsignerext;

import welroren.secpki.bo.SecPKIAdmin;

/**
 * Access handler for the SecPKIAdmin business object.
 */

public class SecPKIAdminRepository extends AbstractDao<SecPKIAdmin> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SecPKIAdminRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the base class: returns a new, empty SecPKIAdmin on every call.
     */
    @Override
    protected SecPKIAdmin newEntity() {
        return new SecPKIAdmin();
    }
}
