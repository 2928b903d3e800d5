package welroren.secsignerext;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Access handler for the RemoteSigProv business object.
 */

@UsedBy(value = RemoteSigProvService.class)
public class RemoteSigProvRepository extends AbstractDao<RemoteSigProv> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext global BL context
     */
    @UsedBy(value = RemoteSigProvService.class)
    public RemoteSigProvRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    /**
     * Supplies the base DAO with a fresh, empty RemoteSigProv; a new object is created on every
     * call.
     */
    @Override
    protected RemoteSigProv newEntity() {
        return new RemoteSigProv();
    }
}
