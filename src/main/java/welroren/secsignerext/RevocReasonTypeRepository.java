package welroren.secsignerext;

import welroren.secpki.bo.RevocReasonType;

/**
 * Access handler for the RevocReasonType business object.
 */

public class RevocReasonTypeRepository extends AbstractDao<RevocReasonType> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext global BL context
     */
    public RevocReasonTypeRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the base class: returns a new, empty RevocReasonType on every call.
     */
    @Override
    protected RevocReasonType newEntity() {
        return new RevocReasonType();
    }
}
