/*
 * A LoginSession whose only change is reporting session type 18, which createSession in
 * SecSignIdServer maps to this class.
 */
package welroren.secsignerext;

import java.net.InetAddress;

public class WorkflowSession extends LoginSession {

    public WorkflowSession(final String sessionKey, final String userName, final InetAddress inetAddress, final String userAgent, final Long orgId) {
        super(sessionKey, userName, inetAddress, userAgent, orgId);
    }

    @Override
    public int getSessionType() {
        return 18;
    }
}
