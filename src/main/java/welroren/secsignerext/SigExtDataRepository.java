package welroren.secsignerext;

import welroren.bo.SigExtData;

/**
 * Access handler for the {@link SigExtData} business object.
 */

public class SigExtDataRepository extends AbstractDao<SigExtData> {

    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SigExtDataRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the base class: returns a new, empty SigExtData on every call.
     */
    @Override
    protected SigExtData newEntity() {
        return new SigExtData();
    }
}
