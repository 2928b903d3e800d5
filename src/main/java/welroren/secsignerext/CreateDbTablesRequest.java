/*
 * SecPKI request naming, by connection ID, the databases whose tables should be created. The
 * request name selects the server-side operation, and a failure is answered with a
 * CreateDbTablesResponse carrying the code and description.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to create the tables of the databases with the given connection IDs.
 */
public class CreateDbTablesRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;
    private String[] connectionIds;

    public void setConnectionIds(String[] connectionIds) {
        this.connectionIds = connectionIds;
    }

    public String[] getConnectionIds() {
        return this.connectionIds;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbTables";
    }

    @Override
    public SecPKIResponse getErrorResponse(int retCode, String description) {
        return new CreateDbTablesResponse(retCode, description);
    }
}
