package welroren.secsignerext;

import java.net.InetAddress;

/**
 * Behaves as a Type14Session but reports session type 18, the type createSession maps to this
 * class.
 */
public class WorkflowSession extends LoginSession {

    public WorkflowSession(final String s, final String s2, final InetAddress inetAddress, final String s3, final Long n) {
        super(s, s2, inetAddress, s3, n);
    }

    @Override
    public int getSessionType() {
        return 18;
    }
}
