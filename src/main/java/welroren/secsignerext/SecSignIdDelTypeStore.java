/*
 * Binds the generic store base class to SecSignIdDelType entities by supplying a new, empty
 * instance through newEntity.
 */
package welroren.secsignerext;

import welroren.mobile.bo.SecSignIdDelType;

public class SecSignIdDelTypeStore extends AbstractDao<SecSignIdDelType> {
    public SecSignIdDelTypeStore( RequestContext ctx, DbSessionConfig session ) {
        super( ctx, session );
    }

    @Override
    protected SecSignIdDelType newEntity() {
        return new SecSignIdDelType();
    }
}
