package welroren.secsignerext;

import welroren.secpki.bo.TrustedCAURLType;

/**
 * Access handler for the {@link TrustedCAURLType} business object.
 */

public class TrustedCaUrlTypeRepository extends AbstractDao<TrustedCAURLType> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public TrustedCaUrlTypeRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Supplies the base DAO with a fresh, empty TrustedCAURLType; a new object is created on every
     * call.
     */
    @Override
    protected TrustedCAURLType newEntity() {
        return new TrustedCAURLType();
    }
}
