package welroren.secsignerext;

import welroren.secpki.bo.SigDocHashType;

/**
 * Access handler for the {@link SigDocHashType} business object.
 */

public class SigDocHashTypeRepository extends AbstractDao<SigDocHashType> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SigDocHashTypeRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the base class: returns a new, empty SigDocHashType on every call.
     */
    @Override
    protected SigDocHashType newEntity() {
        return new SigDocHashType();
    }
}
