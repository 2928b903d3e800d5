package welroren.secsignerext;

import welroren.secpki.bo.SigDocOverHash;

/**
 * Access handler for the {@link SigDocOverHash} business object.
 */

public class SigDocOverHashRepository extends AbstractDao<SigDocOverHash> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SigDocOverHashRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the base class: returns a new, empty SigDocOverHash on every call.
     */
    @Override
    protected SigDocOverHash newEntity() {
        return new SigDocOverHash();
    }
}
