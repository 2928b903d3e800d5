package welroren.secsignerext;

import welroren.secpki.bo.SigDocOverSig;

/**
 * Access handler for the {@link SigDocOverSig} business object.
 */

public class SigDocOverSigRepository extends AbstractDao<SigDocOverSig> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SigDocOverSigRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Entity factory for the base class: returns a new, empty SigDocOverSig on every call.
     */
    @Override
    protected SigDocOverSig newEntity() {
        return new SigDocOverSig();
    }
}
