package welroren.secsignerext;

import welroren.secpki.bo.SigContextType;

/**
 * Access handler for the {@link SigContextType} business object.
 */

public class SigContextTypeRepository extends AbstractDao<SigContextType> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SigContextTypeRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the base class: returns a new, empty SigContextType on every call.
     */
    @Override
    protected SigContextType newEntity() {
        return new SigContextType();
    }
}
