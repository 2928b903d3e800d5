/*
 * External signer session with its own session type and cookie name. Its session id also serves as
 * its secret, and the server id goes where the base class expects an organisation id.
 */
package welroren.secsignerext;

import java.net.InetAddress;

public class ValidationSignerSession extends ExternalSignerSession {

    public ValidationSignerSession(String sessionId, InetAddress ipAddr, String remoteHost, Long serverId) throws WorkflowException {
        super(sessionId, sessionId, ipAddr, remoteHost, serverId);
    }

    @Override
    public int getSessionType() {
        return 10;
    }

    @Override
    protected String getSessionIdName() {
        return "secsign-server-spextval-session-id";
    }

}
