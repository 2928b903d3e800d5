/*
 * Publishes a description of the v1 SecSign ID REST API for dashboard sessions. GET builds it with
 * RestApiFactory from five resource class names under base path /rest/v1, POST and DELETE are
 * refused, and createPage supplies a SwaggerPage for rendering.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class SecSignIdRestApi
        extends LoginStepBase
{
    //~ Methods ------------------------------------------------------------------------------------

    @Override
    protected Set<Integer> getAllowedSessionTypes()
    {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet( RequestContext ctx, Connection con )
    {
        // A resource appears in the description only if its class name is in this array.
        responseData = RestApiFactory.create( this, ctx, "SecSign ID REST Api", null,
                                        "v1", "/rest/v1",
                                        new String[] {
                                                     "welroren.secsignid.rest.v1.SecSignId",
                                                     "welroren.secsignid.rest.v1.Device",
                                                     "welroren.secsignid.rest.v1.UserGroup",
                                                     "welroren.secsignid.rest.v1.IdServerInfo",
                                                     "welroren.secsignid.rest.v1.ServerSession" } );
    }

    @Override
    protected void doPost( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete( RequestContext ctx, Connection con )
          throws WorkflowException
    {
        throw methodNotAllowed();
    }

    @Override
    public PatternPage createPage( Connection con )
    {
        return new SwaggerPage( this );
    }
}
